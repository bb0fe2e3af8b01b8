/*
 * Groups fixed integer resource identifiers into nested holder classes, one class per kind of
 * resource, so other code can refer to them by field name instead of by raw number. Every member
 * is a public static final constant, so the classes hold no changing state and need no call order.
 * The class h pairs two int arrays with index constants, and each index constant names a slot in
 * one of those arrays, so values can be read by position.
 */
package android.support.a;

/**
 * Final, so it cannot be subclassed; it holds only nested constant classes.
 */
public final class a {
	/**
	 * Each FontFamilyFont_ index picks a slot in the FontFamilyFont array, and each FontFamily_
	 * index picks a slot in FontFamily; within each group the indexes cover 0 to 5 exactly once,
	 * matching the six entries of each array.
	 */
	public static final class h {
		public static final int FontFamilyFont_android_font = 0;
		/**
		 * Indexes are not listed in slot order: FontFamilyFont_android_fontStyle is 2 and
		 * FontFamilyFont_android_fontWeight is 1, so the weight entry 16844083 sits before the
		 * style entry 16844095 in the array.
		 */
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_font = 4;
		public static final int FontFamilyFont_fontStyle = 3;
		public static final int FontFamilyFont_fontWeight = 5;
		/**
		 * FontFamily_fontProviderAuthority at 0 selects 2130772315, the first entry, while
		 * FontFamily_fontProviderCerts at 3 selects 2130772318.
		 */
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 3;
		public static final int FontFamily_fontProviderFetchStrategy = 4;
		public static final int FontFamily_fontProviderFetchTimeout = 5;
		public static final int FontFamily_fontProviderPackage = 1;
		public static final int FontFamily_fontProviderQuery = 2;
		/**
		 * The order of values must stay in step with the index constants above; reordering one
		 * without the other makes lookups read the wrong slot.
		 */
		public static final int[] FontFamily = new int[]{2130772315, 2130772316, 2130772317, 2130772318, 2130772319, 2130772320};
		/**
		 * The first three entries lie in a lower range than the last three, and the android_ index
		 * constants 0 to 2 point at exactly those three.
		 */
		public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772321, 2130772322, 2130772323};
	}

	public static final class g {

		public static final int status_bar_notification_info_overflow = 2131230761;
	}

	public static final class f {

		public static final int notification_action = 2130903119;
		public static final int notification_action_tombstone = 2130903120;
		public static final int notification_template_custom_big = 2130903127;
		public static final int notification_template_icon_group = 2130903128;
		public static final int notification_template_part_chronometer = 2130903132;
		public static final int notification_template_part_time = 2130903133;
	}

	public static final class e {
		public static final int status_bar_notification_info_maxnum = 2131558410;
	}

	/**
	 * Not sorted by value, but every name here maps to a distinct number, so no two fields share
	 * an identifier.
	 */
	public static final class d {

		public static final int action_container = 2131689763;
		public static final int action_divider = 2131689770;
		public static final int action_image = 2131689764;
		public static final int action_text = 2131689765;
		public static final int actions = 2131689779;
		public static final int async = 2131689618;
		public static final int blocking = 2131689619;
		public static final int chronometer = 2131689775;
		public static final int forever = 2131689620;
		public static final int icon = 2131689656;
		public static final int icon_group = 2131689780;
		public static final int info = 2131689776;
		public static final int italic = 2131689621;
		public static final int line1 = 2131689504;
		public static final int line3 = 2131689505;
		public static final int normal = 2131689590;
		public static final int notification_background = 2131689778;
		public static final int notification_main_column = 2131689772;
		public static final int notification_main_column_container = 2131689771;
		public static final int right_icon = 2131689777;
		public static final int right_side = 2131689773;
		public static final int tag_transition_group = 2131689527;
		public static final int text = 2131689528;
		public static final int text2 = 2131689529;
		public static final int time = 2131689774;
		public static final int title = 2131689535;
	}

	public static final class c {

		/**
		 * notification_template_icon_bg and notification_template_icon_low_bg lie outside the
		 * consecutive run of values used by the other entries.
		 */
		public static final int notification_action_background = 2130837691;
		public static final int notification_bg = 2130837692;
		public static final int notification_bg_low = 2130837693;
		public static final int notification_bg_low_normal = 2130837694;
		public static final int notification_bg_low_pressed = 2130837695;
		public static final int notification_bg_normal = 2130837696;
		public static final int notification_bg_normal_pressed = 2130837697;
		public static final int notification_icon_background = 2130837698;
		public static final int notification_template_icon_bg = 2130837717;
		public static final int notification_template_icon_low_bg = 2130837718;
		public static final int notification_tile_bg = 2130837699;
		public static final int notify_panel_notification_icon_bg = 2130837700;
	}

	public static final class b {

		/**
		 * The compat_ entries form one consecutive run, most notification_ entries another, and
		 * four notification_ entries sit at lower values.
		 */
		public static final int compat_button_inset_horizontal_material = 2131361899;
		public static final int compat_button_inset_vertical_material = 2131361900;
		public static final int compat_button_padding_horizontal_material = 2131361901;
		public static final int compat_button_padding_vertical_material = 2131361902;
		public static final int compat_control_corner_material = 2131361903;
		public static final int notification_action_icon_size = 2131361968;
		public static final int notification_action_text_size = 2131361969;
		public static final int notification_big_circle_margin = 2131361970;
		public static final int notification_content_margin_start = 2131361820;
		public static final int notification_large_icon_height = 2131361971;
		public static final int notification_large_icon_width = 2131361972;
		public static final int notification_main_column_padding_top = 2131361821;
		public static final int notification_media_narrow_margin = 2131361822;
		public static final int notification_right_icon_size = 2131361973;
		public static final int notification_right_side_padding_top = 2131361818;
		public static final int notification_small_icon_background_padding = 2131361974;
		public static final int notification_small_icon_size_as_large = 2131361975;
		public static final int notification_subtext_size = 2131361976;
		public static final int notification_top_pad = 2131361977;
		public static final int notification_top_pad_large_text = 2131361978;
	}

	/**
	 * Holds only identifier numbers for four colour-named resources, not the colour values
	 * themselves.
	 */
	public static final class a_2 {
		public static final int notification_action_color_filter = 2131623936;
		public static final int notification_icon_bg_color = 2131624172;
		public static final int ripple_material_light = 2131624241;
		public static final int secondary_text_default_material_light = 2131624243;
	}
}
