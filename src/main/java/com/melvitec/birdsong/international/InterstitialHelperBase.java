/*
 * Base for interstitial ad helpers that hold a caller's action and run it at the point the
 * subclass picks through getState: before showing, right after showing, on completion, or on
 * close, and at once if the ad fails to show. Subclasses supply tryShow and the timing, and call
 * onAdCompleted or onAdDismissed from their ad callbacks. The stored action is cleared after it
 * runs, so it runs at most once. Static fields hold one broadcast receiver shared by all helpers,
 * which records the current audio item on the first Paused state after awaitingItem is set.
 */
package com.melvitec.birdsong.international;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean enabled = true;

	private Runnable pendingAction;
	static boolean busy;
	static AudioItem currentItem;
	static boolean awaitingItem;
	
	static Context context;
	private static AudioServiceReceiver audioReceiver;

	protected void onActivityReady(Activity activity) {
	}

	protected abstract boolean tryShow(Activity activity);

	protected abstract int getState();

	protected abstract boolean hasAd();

	protected abstract boolean isReadyToShow(Activity activity);

	protected final void onAdCompleted() {
		if (getState() == ActionTiming.ON_COMPLETION) {
			runPendingAction();
		}
		AdManager.c();
	}

	/**
	 * ON_COMPLETION is accepted here too, so an ad closed before it completes still runs the
	 * action.
	 */
	protected final void onAdDismissed() {
		if (getState() == ActionTiming.ON_CLOSE
				|| getState() == ActionTiming.ON_COMPLETION) {
			runPendingAction();
		}
		AdManager.c();
	}

	public final boolean showInterstitial(Activity activity,
			Runnable pendingAction) {
		this.pendingAction = pendingAction;
		
		// The pending action runs before, right after, or once the ad closes, depending on the state
		if (getState() == ActionTiming.BEFORE_SHOW) {
			runPendingAction();
			AdManager.c();
		}
		boolean isShowing = tryShow(activity);
		// A failed show always runs the action here, so it is never dropped. With BEFORE_SHOW the
		// action was already cleared, so this call does nothing. With ON_CLOSE and a shown ad, the
		// action waits for onAdDismissed.
		if (!isShowing || getState() == ActionTiming.AFTER_SHOW) {
			runPendingAction();
			AdManager.c();
		}

		return isShowing;
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Clearing after the run makes later calls no-ops, so the action cannot run twice when
			// both completion and dismissal fire.
			pendingAction = null;
		}
	}
	
	static void registerReceiver(Context context) {
		// Registers at most once; unregisterReceiver resets the field so the receiver can be
		// registered again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			AudioCacheService.registerAppReceiver(context, audioReceiver, filter);				
		}
	}
	static void unregisterReceiver(Context context) {
		if (audioReceiver != null) {
			// Android throws IllegalArgumentException for a receiver not registered with this
			// context; it is caught so the field is still cleared.
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException ex) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
				ex.printStackTrace();
			}
			audioReceiver = null;
		}				
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		if (	intent != null && 
    			"com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(intent.getAction())) {
		    	final String stateStr = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
		    	// A missing or unknown STATE name is ignored.
		    	if (stateStr == null) {
		    		return;
		    	}
		    	AudioService.PlaybackState state;
		    	try {
		    		state = AudioService.PlaybackState.valueOf(stateStr);
		    	} catch (IllegalArgumentException ex) {
		    		return;
		    	}
		    	switch (state) {
		    	case Paused:
		    		// Only the first Paused broadcast after awaitingItem is set stores the item.
		    		// Later pauses leave it unchanged, and other states are ignored.
		    		if (awaitingItem) {
		    			currentItem = intent.getParcelableExtra("com.melvitec.birdsong.international.extra.CURRENT_ITEM");
		    			awaitingItem = false;
		    		}
		    		break;
		    	default:
		    		break;
		    	}
		    }
		}
	}
}
