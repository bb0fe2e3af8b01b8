package com.squareup.a;

/**
 * Stand-in for the leak watcher the app keeps a reference to (not rebuilt): the disabled watcher
 * {@link #a}, which watches nothing. No served package provides it under this name.
 */
public final class a {
	public static final a a = new a();

	private a() {
	}
}
