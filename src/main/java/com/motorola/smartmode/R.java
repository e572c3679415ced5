package com.motorola.smartmode;

public final class R {

	/**
	 * Attributes that can be used with a ShortCut.
	 */
	public static final class styleable {
		public static final int[] ShortCut = { 0x7f010000, 0x7f010001,
				0x7f010002 };
	};
}
