/*
 * Groups integer color resource identifiers as named compile-time constants for code in this
 * package. Each field is public static final int, so the compiler copies the value into every
 * class that reads it. If the resource table is regenerated with other identifiers, these values
 * must change to match and every reader must be recompiled, or lookups fetch the wrong resource or
 * fail. The class holds nothing besides these constants.
 */
package com.tutk.tutkpush;

public final class ColorResIds {
    public static final int androidx_core_ripple_material_light = 2131099660;

    public static final int androidx_core_secondary_text_default_material_light = 2131099661;

    public static final int common_google_signin_btn_text_dark = 2131099723;

    public static final int common_google_signin_btn_text_dark_default = 2131099724;

    public static final int common_google_signin_btn_text_dark_disabled = 2131099725;

    public static final int common_google_signin_btn_text_dark_focused = 2131099726;

    public static final int common_google_signin_btn_text_dark_pressed = 2131099727;

    public static final int common_google_signin_btn_text_light = 2131099728;

    public static final int common_google_signin_btn_text_light_default = 2131099729;

    public static final int common_google_signin_btn_text_light_disabled = 2131099730;

    public static final int common_google_signin_btn_text_light_focused = 2131099731;

    public static final int common_google_signin_btn_text_light_pressed = 2131099732;

    public static final int common_google_signin_btn_tint = 2131099733;

    public static final int notification_action_color_filter = 2131099748;

    public static final int notification_icon_bg_color = 2131099749;

    public static final int primary_text_default_material_dark = 2131099753;

    public static final int secondary_text_default_material_dark = 2131099763;
}
