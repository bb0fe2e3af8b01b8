package com.melvitec.birdsong.international;

/** Created once, when AndromoApplication.onCreate first reads {@link Holder#INSTANCE}. */
public final class EarlySingleton {

	public static final class Holder {
		public static final EarlySingleton INSTANCE = new EarlySingleton();
	}

	private EarlySingleton() {
	}
}
