package com.melvitec.birdsong.international;

/** Created once, when AndromoApplication.onCreate first reads {@link Holder#INSTANCE}. */
public final class LateSingleton {

	public static final class Holder {
		public static final LateSingleton INSTANCE = new LateSingleton();
	}

	private LateSingleton() {
	}
}
