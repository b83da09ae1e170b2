/*
 * Groups integer drawable resource identifiers as named compile-time constants, laid out the same
 * way as the color constants beside it. Callers read them statically and pass them wherever a
 * drawable resource id is expected. Because each value is inlined at every use site, editing a
 * value here has no effect on already compiled readers. The values must also stay equal to the
 * identifiers in the generated resource table, or the wrong drawable is loaded or the lookup
 * fails.
 */
package com.tutk.tutkpush;

/**
 * Final and without instance members or methods, so an instance carries nothing; only the static
 * constants matter.
 */
public final class DrawableResIds {
    public static final int common_full_open_on_phone = 2131231120;

    public static final int common_google_signin_btn_icon_dark = 2131231121;

    public static final int common_google_signin_btn_icon_dark_focused = 2131231122;

    public static final int common_google_signin_btn_icon_dark_normal = 2131231123;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131231124;

    public static final int common_google_signin_btn_icon_disabled = 2131231125;

    public static final int common_google_signin_btn_icon_light = 2131231126;

    public static final int common_google_signin_btn_icon_light_focused = 2131231127;

    public static final int common_google_signin_btn_icon_light_normal = 2131231128;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131231129;

    public static final int common_google_signin_btn_text_dark = 2131231130;

    public static final int common_google_signin_btn_text_dark_focused = 2131231131;

    public static final int common_google_signin_btn_text_dark_normal = 2131231132;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131231133;

    public static final int common_google_signin_btn_text_disabled = 2131231134;

    public static final int common_google_signin_btn_text_light = 2131231135;

    public static final int common_google_signin_btn_text_light_focused = 2131231136;

    public static final int common_google_signin_btn_text_light_normal = 2131231137;

    public static final int common_google_signin_btn_text_light_normal_background = 2131231138;

    public static final int googleg_disabled_color_18 = 2131231184;

    public static final int googleg_standard_color_18 = 2131231185;

    public static final int notification_action_background = 2131231241;

    public static final int notification_bg = 2131231242;

    public static final int notification_bg_low = 2131231243;

    public static final int notification_bg_low_normal = 2131231244;

    public static final int notification_bg_low_pressed = 2131231245;

    public static final int notification_bg_normal = 2131231246;

    public static final int notification_bg_normal_pressed = 2131231247;

    public static final int notification_icon_background = 2131231248;

    public static final int notification_template_icon_bg = 2131231249;

    public static final int notification_template_icon_low_bg = 2131231250;

    public static final int notification_tile_bg = 2131231251;

    public static final int notify_panel_notification_icon_bg = 2131231252;
}
