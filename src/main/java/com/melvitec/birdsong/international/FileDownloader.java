package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * An {@link IntentService} that downloads FROM_URI to the file TO_PATH, one request at a time, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). An answer of one
 * of the UNACCEPTABLE_MIME_TYPES (e.g. an HTML error page) is refused. Without OVERWRITE a file
 * already at TO_PATH is kept and reported as downloaded.
 */
public class FileDownloader extends IntentService {

	/** The URL whose download is to stop, set by a CANCEL request on the main thread. */
	private volatile String cancelledUri;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL is handled here, at once on the main thread, because onHandleIntent would queue it
	 * behind the download it has to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.melvitec.birdsong.international.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelledUri = intent.getStringExtra("com.melvitec.birdsong.international.extra.FROM_URI");
		}
		else if (intent != null && cancelledUri != null
				&& cancelledUri.equals(intent.getStringExtra("com.melvitec.birdsong.international.extra.FROM_URI")))
		{
			cancelledUri = null;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ("com.melvitec.birdsong.international.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// handled in onStartCommand
			return;
		}
		final String fromUri = intent.getStringExtra("com.melvitec.birdsong.international.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.melvitec.birdsong.international.extra.TO_PATH");
		final boolean autoplay = intent.getBooleanExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
		final File file = new File(toPath);
		if (intent.getBooleanExtra("com.melvitec.birdsong.international.extra.OVERWRITE", false) || ! file.exists())
		{
			// the file is written under a temporary name, so a part-done download is never taken
			// for the file
			final File partFile = new File(toPath + ".part");
			try
			{
				final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
				try
				{
					final String accept = intent.getStringExtra("com.melvitec.birdsong.international.extra.ACCEPT_HEADER");
					if (accept != null)
					{
						connection.setRequestProperty("Accept", accept);
					}
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
					}
					final String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
					final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
							"com.melvitec.birdsong.international.extra.UNACCEPTABLE_MIME_TYPES");
					if (unacceptable != null && unacceptable.contains(mimeType))
					{
						throw new IOException(fromUri + ": unacceptable content type " + mimeType);
					}
					final Intent downloading = broadcastIntent("com.melvitec.birdsong.international.FileDownloader.broadcast.DOWNLOADING", fromUri);
					downloading.putExtra("com.melvitec.birdsong.international.extra.TO_PATH", toPath);
					sendBroadcast(downloading);
					if ( ! copy(connection.getInputStream(), partFile, fromUri))
					{
						partFile.delete();
						cancelledUri = null;
						sendBroadcast(broadcastIntent("com.melvitec.birdsong.international.FileDownloader.broadcast.CANCELLED", fromUri));
						return;
					}
				} finally
				{
					connection.disconnect();
				}
				file.delete();
				if ( ! partFile.renameTo(file))
				{
					throw new IOException("Unable to write " + toPath);
				}
			} catch (IOException e)
			{
				partFile.delete();
				final Intent error = broadcastIntent("com.melvitec.birdsong.international.FileDownloader.broadcast.ERROR", fromUri);
				error.putExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
				sendBroadcast(error);
				return;
			}
		}
		final Intent downloaded = broadcastIntent("com.melvitec.birdsong.international.FileDownloader.broadcast.DOWNLOADED", fromUri);
		downloaded.putExtra("com.melvitec.birdsong.international.extra.TO_PATH", toPath);
		downloaded.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded);
	}

	private static Intent broadcastIntent(String action, String fromUri)
	{
		final Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", fromUri);
		return broadcastIntent;
	}

	/**
	 * Copy the stream into the file, stopping when the URL's download is cancelled.
	 * 
	 * @return false if it was cancelled
	 */
	private boolean copy(InputStream in, File file, String fromUri) throws IOException
	{
		final OutputStream out = new FileOutputStream(file);
		try
		{
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) >= 0;)
			{
				if (fromUri.equals(cancelledUri))
				{
					return false;
				}
				out.write(buffer, 0, n);
			}
			return true;
		} finally
		{
			out.close();
			in.close();
		}
	}
}
