/*
 * Declares one flat table of named int constants, each a fixed literal, so other code can refer to
 * a number by name instead of writing it out. The values form one unbroken run: the first is
 * 2131361792, each later constant is exactly one larger, and the last is 2131362624, so the 833
 * names map to 833 distinct numbers. Names are laid out in case-sensitive character order, and the
 * numbers follow that layout rather than any count spelled in a name. There is no mutable state
 * and no method; reading a field is the only way the class is used.
 */
package com.tutk.kalay;

/**
 * Declared final, so it cannot be subclassed, and it has no instance fields or methods, so its
 * whole content is the static constants below. Each field is static final with a literal
 * initializer, which makes it a constant variable in Java: the compiler copies its value into
 * every class that reads it, so changing a number here does not reach already-compiled callers
 * until they are rebuilt. Constant variables can also be case labels in a switch, and since no two
 * fields share a value, such a switch never gets clashing labels.
 */
public final class ResourceIds {
    /**
     * Start of the run. Each later constant equals this value plus its zero-based position in the
     * list; for example abs__up, the 39th entry, is 2131361792 + 38 = 2131361830. In hexadecimal
     * this value is 0x7F0A0000, and all 833 values share the upper sixteen bits, so masking any
     * constant here with 0xFFFF yields its position: 0 for this one and 0x340 = 832 for the last.
     */
    public static final int abs__action_bar = 2131361792;
    public static final int abs__action_bar_container = 2131361793;
    public static final int abs__action_bar_subtitle = 2131361794;
    public static final int abs__action_bar_title = 2131361795;
    public static final int abs__action_context_bar = 2131361796;
    public static final int abs__action_menu_divider = 2131361797;
    public static final int abs__action_menu_presenter = 2131361798;
    public static final int abs__action_mode_bar = 2131361799;
    public static final int abs__action_mode_bar_stub = 2131361800;
    public static final int abs__action_mode_close_button = 2131361801;
    public static final int abs__activity_chooser_view_content = 2131361802;
    public static final int abs__checkbox = 2131361803;
    public static final int abs__content = 2131361804;
    public static final int abs__default_activity_button = 2131361805;
    public static final int abs__expand_activities_button = 2131361806;
    public static final int abs__home = 2131361807;
    public static final int abs__icon = 2131361808;
    public static final int abs__image = 2131361809;
    public static final int abs__imageButton = 2131361810;
    public static final int abs__list_item = 2131361811;
    public static final int abs__progress_circular = 2131361812;
    public static final int abs__progress_horizontal = 2131361813;
    public static final int abs__radio = 2131361814;
    public static final int abs__search_badge = 2131361815;
    public static final int abs__search_bar = 2131361816;
    public static final int abs__search_button = 2131361817;
    public static final int abs__search_close_btn = 2131361818;
    public static final int abs__search_edit_frame = 2131361819;
    public static final int abs__search_go_btn = 2131361820;
    public static final int abs__search_mag_icon = 2131361821;
    public static final int abs__search_plate = 2131361822;
    public static final int abs__search_src_text = 2131361823;
    public static final int abs__search_voice_btn = 2131361824;
    public static final int abs__shortcut = 2131361825;
    public static final int abs__split_action_bar = 2131361826;
    public static final int abs__submit_area = 2131361827;
    public static final int abs__textButton = 2131361828;
    public static final int abs__title = 2131361829;
    public static final int abs__up = 2131361830;
    /**
     * The accessibility names start right after the last double-underscore abs__ entry because
     * "ab" sorts before "ac"; accessibility_action_clickable_span takes 2131361831, one past
     * abs__up.
     */
    public static final int accessibility_action_clickable_span = 2131361831;
    /**
     * The 32 custom-action constants fill 2131361832 to 2131361863, ordered by the text of the
     * suffix, not its number: after _0 and _1 come _10 through _19, then _2, _20 through _29, _3,
     * _30, _31, and only then _4 to _9. So accessibility_custom_action_2 is 2131361844, twelve
     * above _1. Adding an index to accessibility_custom_action_0 reaches the matching constant
     * only for indices 0 and 1; index 2 lands on _10. A lookup by index needs an explicit table of
     * these names.
     */
    public static final int accessibility_custom_action_0 = 2131361832;
    public static final int accessibility_custom_action_1 = 2131361833;
    public static final int accessibility_custom_action_10 = 2131361834;
    public static final int accessibility_custom_action_11 = 2131361835;
    public static final int accessibility_custom_action_12 = 2131361836;
    public static final int accessibility_custom_action_13 = 2131361837;
    public static final int accessibility_custom_action_14 = 2131361838;
    public static final int accessibility_custom_action_15 = 2131361839;
    public static final int accessibility_custom_action_16 = 2131361840;
    public static final int accessibility_custom_action_17 = 2131361841;
    public static final int accessibility_custom_action_18 = 2131361842;
    public static final int accessibility_custom_action_19 = 2131361843;
    public static final int accessibility_custom_action_2 = 2131361844;
    public static final int accessibility_custom_action_20 = 2131361845;
    public static final int accessibility_custom_action_21 = 2131361846;
    public static final int accessibility_custom_action_22 = 2131361847;
    public static final int accessibility_custom_action_23 = 2131361848;
    public static final int accessibility_custom_action_24 = 2131361849;
    public static final int accessibility_custom_action_25 = 2131361850;
    public static final int accessibility_custom_action_26 = 2131361851;
    public static final int accessibility_custom_action_27 = 2131361852;
    public static final int accessibility_custom_action_28 = 2131361853;
    public static final int accessibility_custom_action_29 = 2131361854;
    public static final int accessibility_custom_action_3 = 2131361855;
    public static final int accessibility_custom_action_30 = 2131361856;
    public static final int accessibility_custom_action_31 = 2131361857;
    public static final int accessibility_custom_action_4 = 2131361858;
    public static final int accessibility_custom_action_5 = 2131361859;
    public static final int accessibility_custom_action_6 = 2131361860;
    public static final int accessibility_custom_action_7 = 2131361861;
    public static final int accessibility_custom_action_8 = 2131361862;
    public static final int accessibility_custom_action_9 = 2131361863;
    /**
     * action0 precedes action_container because the digit 0 sorts before the underscore, and
     * actions comes after action_text because the underscore sorts before the letter s.
     */
    public static final int action0 = 2131361864;
    public static final int action_container = 2131361865;
    public static final int action_divider = 2131361866;
    public static final int action_image = 2131361867;
    public static final int action_text = 2131361868;
    public static final int actions = 2131361869;
    public static final int activity_main = 2131361870;
    public static final int adjust_height = 2131361871;
    public static final int adjust_width = 2131361872;
    /**
     * Short general words such as all, auto, bottom, center, end, left and none sit among the
     * other names purely by spelling. They are ints like every other entry and take their slot in
     * the same numbering run.
     */
    public static final int all = 2131361873;
    public static final int animationIV = 2131361874;
    public static final int async = 2131361875;
    public static final int auto = 2131361876;
    /**
     * bar_btn through bar_text come before barrier because the underscore in bar_ sorts ahead of
     * the r in barrier.
     */
    public static final int bar_btn = 2131361877;
    public static final int bar_gallery = 2131361878;
    public static final int bar_left_btn = 2131361879;
    public static final int bar_right_btn = 2131361880;
    public static final int bar_right_imgBtn = 2131361881;
    public static final int bar_text = 2131361882;
    public static final int barrier = 2131361883;
    public static final int bg_callimage = 2131361884;
    public static final int bg_image = 2131361885;
    public static final int blocking = 2131361886;
    public static final int bottom = 2131361887;
    /**
     * Every btn name followed by an uppercase letter (btnAbout to btnTerms) comes before every
     * btn_ name, because uppercase letters sort below the underscore. btnTerms is 2131361944, and
     * btn_Bcttr follows at 2131361945.
     */
    public static final int btnAbout = 2131361888;
    /**
     * btnCH1 to btnCH32 fill 2131361890 through 2131361921 in text order, so btnCH10 (2131361891)
     * sits directly after btnCH1, and btnCH2 lands at 2131361901. Arithmetic on btnCH1 maps a
     * channel number to its constant only for channel 1. For example, btnCH1 + 4 is 2131361894,
     * which is btnCH13, while btnCH5 is 2131361917.
     */
    public static final int btnCH = 2131361889;
    public static final int btnCH1 = 2131361890;
    public static final int btnCH10 = 2131361891;
    public static final int btnCH11 = 2131361892;
    public static final int btnCH12 = 2131361893;
    public static final int btnCH13 = 2131361894;
    public static final int btnCH14 = 2131361895;
    public static final int btnCH15 = 2131361896;
    public static final int btnCH16 = 2131361897;
    public static final int btnCH17 = 2131361898;
    public static final int btnCH18 = 2131361899;
    public static final int btnCH19 = 2131361900;
    public static final int btnCH2 = 2131361901;
    public static final int btnCH20 = 2131361902;
    public static final int btnCH21 = 2131361903;
    public static final int btnCH22 = 2131361904;
    public static final int btnCH23 = 2131361905;
    public static final int btnCH24 = 2131361906;
    public static final int btnCH25 = 2131361907;
    public static final int btnCH26 = 2131361908;
    public static final int btnCH27 = 2131361909;
    public static final int btnCH28 = 2131361910;
    public static final int btnCH29 = 2131361911;
    public static final int btnCH3 = 2131361912;
    public static final int btnCH30 = 2131361913;
    public static final int btnCH31 = 2131361914;
    public static final int btnCH32 = 2131361915;
    public static final int btnCH4 = 2131361916;
    public static final int btnCH5 = 2131361917;
    public static final int btnCH6 = 2131361918;
    public static final int btnCH7 = 2131361919;
    public static final int btnCH8 = 2131361920;
    public static final int btnCH9 = 2131361921;
    /**
     * btnCHCancel and btnCHOK follow btnCH9 because digits sort before uppercase letters.
     * btnCancel comes after them because the uppercase H in btnCH sorts before the lowercase a.
     */
    public static final int btnCHCancel = 2131361922;
    public static final int btnCHOK = 2131361923;
    public static final int btnCancel = 2131361924;
    public static final int btnEmp = 2131361925;
    public static final int btnFullScreen = 2131361926;
    /**
     * btnMAX, btnMID and btnMIN here, and btn_MAX, btn_MID and btn_MIN further down, are separate
     * constants with different values: 2131361927 against 2131361951 for MAX, a gap of 24. Code
     * has to compare against the exact spelling it means, because the two forms never hold the
     * same number.
     */
    public static final int btnMAX = 2131361927;
    public static final int btnMID = 2131361928;
    public static final int btnMIN = 2131361929;
    public static final int btnMagicZoom = 2131361930;
    public static final int btnOK = 2131361931;
    public static final int btnScreen = 2131361932;
    public static final int btnSearchCancel = 2131361933;
    public static final int btnSearchOK = 2131361934;
    public static final int btnSeePW = 2131361935;
    public static final int btnSetSeePW = 2131361936;
    public static final int btnSingle = 2131361937;
    /**
     * In the same way, btnSound and btnSpeaker (2131361938, 2131361939) differ from btn_sound and
     * btn_speaker (2131362021, 2131362022), and btnFullScreen differs from btn_FullScreen. Only
     * the exact spelling selects the value.
     */
    public static final int btnSound = 2131361938;
    public static final int btnSpeaker = 2131361939;
    public static final int btnStartDate = 2131361940;
    public static final int btnStartTime = 2131361941;
    public static final int btnStopDate = 2131361942;
    public static final int btnStopTime = 2131361943;
    public static final int btnTerms = 2131361944;
    /**
     * btn_ names with an uppercase letter after the underscore (btn_Bcttr to btn_Wlan) all come
     * before the lowercase btn_ names, which begin with btn_account at 2131361961.
     */
    public static final int btn_Bcttr = 2131361945;
    public static final int btn_ConnectionStatus = 2131361946;
    public static final int btn_DewarpMode = 2131361947;
    public static final int btn_FullScreen = 2131361948;
    public static final int btn_FullScreen_Hard = 2131361949;
    public static final int btn_LDCSet = 2131361950;
    public static final int btn_MAX = 2131361951;
    public static final int btn_MID = 2131361952;
    public static final int btn_MIN = 2131361953;
    public static final int btn_Nbcttr = 2131361954;
    public static final int btn_QRCode = 2131361955;
    public static final int btn_SetUpNext = 2131361956;
    public static final int btn_SmartLink = 2131361957;
    public static final int btn_WifiCon = 2131361958;
    public static final int btn_Wifitoolbar = 2131361959;
    public static final int btn_Wlan = 2131361960;
    public static final int btn_account = 2131361961;
    public static final int btn_addSetSeePW = 2131361962;
    public static final int btn_addtoolbar = 2131361963;
    public static final int btn_back = 2131361964;
    public static final int btn_cancel = 2131361965;
    public static final int btn_cancel_motion = 2131361966;
    public static final int btn_cancel_timed = 2131361967;
    public static final int btn_change = 2131361968;
    public static final int btn_channel = 2131361969;
    /**
     * The five btn_devicetype_ constants are consecutive, 2131361970 to 2131361974, in the order
     * bell, cancel, dvr, fisheye, ipc. Because that order is alphabetical, cancel sits between
     * device kinds, so a range test from btn_devicetype_bell to btn_devicetype_ipc also matches
     * btn_devicetype_cancel (2131361971).
     */
    public static final int btn_devicetype_bell = 2131361970;
    public static final int btn_devicetype_cancel = 2131361971;
    public static final int btn_devicetype_dvr = 2131361972;
    public static final int btn_devicetype_fisheye = 2131361973;
    public static final int btn_devicetype_ipc = 2131361974;
    public static final int btn_dialog_cancel = 2131361975;
    public static final int btn_dialog_ok = 2131361976;
    public static final int btn_done = 2131361977;
    public static final int btn_edit_channel = 2131361978;
    public static final int btn_enter = 2131361979;
    public static final int btn_errPW = 2131361980;
    public static final int btn_event_select_image = 2131361981;
    public static final int btn_event_select_text = 2131361982;
    public static final int btn_eventlist = 2131361983;
    public static final int btn_exit = 2131361984;
    public static final int btn_format = 2131361985;
    public static final int btn_left = 2131361986;
    public static final int btn_live = 2131361987;
    public static final int btn_lv_ptz = 2131361988;
    public static final int btn_manual = 2131361989;
    /**
     * btn_monitor_place is 2131361990, and btn_monitor_place_1 through _9 are 2131361991 to
     * 2131361999, one step each. With single-digit suffixes the text order matches the digit, so
     * btn_monitor_place + n gives place n for n from 1 to 9. The next value, 2131362000, belongs
     * to btn_more_delete, not to a tenth place.
     */
    public static final int btn_monitor_place = 2131361990;
    public static final int btn_monitor_place_1 = 2131361991;
    public static final int btn_monitor_place_2 = 2131361992;
    public static final int btn_monitor_place_3 = 2131361993;
    public static final int btn_monitor_place_4 = 2131361994;
    public static final int btn_monitor_place_5 = 2131361995;
    public static final int btn_monitor_place_6 = 2131361996;
    public static final int btn_monitor_place_7 = 2131361997;
    public static final int btn_monitor_place_8 = 2131361998;
    public static final int btn_monitor_place_9 = 2131361999;
    public static final int btn_more_delete = 2131362000;
    public static final int btn_more_event = 2131362001;
    public static final int btn_more_photo = 2131362002;
    public static final int btn_more_set = 2131362003;
    public static final int btn_no_network = 2131362004;
    /**
     * The _l and _p pairs for play, record and shot each hold two consecutive values with _l
     * first, since l sorts before p: btn_play_l is 2131362005 and btn_play_p is 2131362006. The
     * pairs are not evenly spaced: btn_record_l is 6 above btn_play_l, and btn_shot_l is 8 above
     * btn_record_l, so no fixed offset moves from one pair to the next.
     */
    public static final int btn_play_l = 2131362005;
    public static final int btn_play_p = 2131362006;
    public static final int btn_playpause = 2131362007;
    public static final int btn_plus = 2131362008;
    public static final int btn_privacy = 2131362009;
    public static final int btn_ptz = 2131362010;
    public static final int btn_record_l = 2131362011;
    public static final int btn_record_p = 2131362012;
    public static final int btn_refresh = 2131362013;
    public static final int btn_refreshWifi = 2131362014;
    public static final int btn_retry = 2131362015;
    public static final int btn_right_imgBtn = 2131362016;
    public static final int btn_save = 2131362017;
    public static final int btn_select = 2131362018;
    public static final int btn_shot_l = 2131362019;
    public static final int btn_shot_p = 2131362020;
    public static final int btn_sound = 2131362021;
    public static final int btn_speaker = 2131362022;
    public static final int btn_view_lyt = 2131362023;
    /**
     * buttonHorizontal to buttonVertical (2131362024 to 2131362029) and button_QVGA to
     * button_vertical (2131362030 to 2131362034) are two distinct sets. The camelCase set has six
     * members, including buttonUpgrade, and the underscore set has five. Within the underscore
     * set, button_QVGA comes first because its uppercase Q sorts before every lowercase letter.
     */
    public static final int buttonHorizontal = 2131362024;
    public static final int buttonQVGA = 2131362025;
    public static final int buttonRecording = 2131362026;
    public static final int buttonSnapshot = 2131362027;
    public static final int buttonUpgrade = 2131362028;
    public static final int buttonVertical = 2131362029;
    public static final int button_QVGA = 2131362030;
    public static final int button_horizontal = 2131362031;
    public static final int button_recording = 2131362032;
    public static final int button_snapshot = 2131362033;
    public static final int button_vertical = 2131362034;
    public static final int call_layout = 2131362035;
    public static final int calligraphy_tag_id = 2131362036;
    public static final int cancel_action = 2131362037;
    public static final int center = 2131362038;
    public static final int center_horizontal = 2131362039;
    public static final int center_vertical = 2131362040;
    public static final int chains = 2131362041;
    public static final int channel_lyt = 2131362042;
    /**
     * channel_name itself sits at 2131362043, directly before its numbered run.
     */
    public static final int channel_name = 2131362043;
    /**
     * channel_name0 to channel_name8 are nine consecutive values, 2131362044 to 2131362052, and
     * their single-digit suffixes keep text order equal to numeric order, so channel_name0 + i
     * selects entry i for i from 0 to 8. i = 9 gives 2131362053, which is channel_nickname, not a
     * tenth name.
     */
    public static final int channel_name0 = 2131362044;
    public static final int channel_name1 = 2131362045;
    public static final int channel_name2 = 2131362046;
    public static final int channel_name3 = 2131362047;
    public static final int channel_name4 = 2131362048;
    public static final int channel_name5 = 2131362049;
    public static final int channel_name6 = 2131362050;
    public static final int channel_name7 = 2131362051;
    public static final int channel_name8 = 2131362052;
    public static final int channel_nickname = 2131362053;
    public static final int channel_select = 2131362054;
    public static final int channelviewpager = 2131362055;
    public static final int chronometer = 2131362056;
    public static final int cl_auto = 2131362057;
    public static final int cl_manual = 2131362058;
    public static final int clip_horizontal = 2131362059;
    public static final int clip_vertical = 2131362060;
    public static final int container = 2131362061;
    public static final int dark = 2131362062;
    public static final int dewarpview = 2131362063;
    public static final int dialogSeekTime = 2131362064;
    public static final int dialog_button = 2131362065;
    public static final int dimensions = 2131362066;
    public static final int direct = 2131362067;
    public static final int disableHome = 2131362068;
    public static final int divider_middle = 2131362069;
    public static final int divider_top = 2131362070;
    public static final int dl_rmv = 2131362071;
    public static final int drawer_layout = 2131362072;
    public static final int edit_authkey = 2131362073;
    public static final int edit_nickname = 2131362074;
    public static final int edit_query = 2131362075;
    /**
     * The edt names with an uppercase letter next run from edtConfirmPassword to edtUID.
     * Near-twins such as edtConfirmPassword and edtConfirmPwd, or edtOldPassword and edtOldPwd,
     * are separate constants one apart, so each must be matched by its exact spelling.
     */
    public static final int edtConfirmPassword = 2131362076;
    public static final int edtConfirmPwd = 2131362077;
    public static final int edtDevPwd = 2131362078;
    public static final int edtNewPassword = 2131362079;
    public static final int edtNewPwd = 2131362080;
    public static final int edtNickName = 2131362081;
    public static final int edtOldPassword = 2131362082;
    public static final int edtOldPwd = 2131362083;
    public static final int edtPW = 2131362084;
    public static final int edtSSID = 2131362085;
    public static final int edtSecurityCode = 2131362086;
    public static final int edtText = 2131362087;
    public static final int edtUID = 2131362088;
    /**
     * end (2131362089) and end_padder (2131362090) are adjacent only because one name extends the
     * other.
     */
    public static final int end = 2131362089;
    public static final int end_padder = 2131362090;
    public static final int event = 2131362091;
    public static final int eventLayout = 2131362092;
    public static final int event_recycler_view = 2131362093;
    public static final int event_type_line = 2131362094;
    public static final int fill = 2131362095;
    public static final int fill_horizontal = 2131362096;
    public static final int fill_vertical = 2131362097;
    /**
     * Number words are placed by spelling, not by value: five (2131362098) comes before four
     * (2131362100), and further down one, three and two fall at 2131362368, 2131362464 and
     * 2131362554. The numbers carry no relation to the counts these names spell, so a count cannot
     * be derived from one of these constants or the reverse.
     */
    public static final int five = 2131362098;
    public static final int forever = 2131362099;
    public static final int four = 2131362100;
    public static final int fragment_container_view_tag = 2131362101;
    public static final int fullscreen = 2131362102;
    public static final int gone = 2131362103;
    public static final int group_manual_brightness = 2131362104;
    public static final int groups = 2131362105;
    public static final int hardMonitor = 2131362106;
    public static final int hardMonitorLayout = 2131362107;
    public static final int homeAsUp = 2131362108;
    public static final int horizontal = 2131362109;
    public static final int ibt_ringoff = 2131362110;
    public static final int ibt_ringon = 2131362111;
    public static final int ic_logo = 2131362112;
    public static final int icon = 2131362113;
    public static final int iconEvent = 2131362114;
    public static final int iconInfo = 2131362115;
    public static final int iconRecon = 2131362116;
    public static final int icon_group = 2131362117;
    public static final int icon_only = 2131362118;
    public static final int icon_speech = 2131362119;
    public static final int image = 2131362120;
    /**
     * image_0 through image_8 run consecutively from 2131362121 to 2131362129, so image_0 + i
     * reaches image_i for i from 0 to 8. i = 9 gives image_eventtype.
     */
    public static final int image_0 = 2131362121;
    public static final int image_1 = 2131362122;
    public static final int image_2 = 2131362123;
    public static final int image_3 = 2131362124;
    public static final int image_4 = 2131362125;
    public static final int image_5 = 2131362126;
    public static final int image_6 = 2131362127;
    public static final int image_7 = 2131362128;
    public static final int image_8 = 2131362129;
    public static final int image_eventtype = 2131362130;
    public static final int imageview_2 = 2131362131;
    public static final int img = 2131362132;
    public static final int imgDev = 2131362133;
    public static final int imgLeft = 2131362134;
    public static final int imgRight = 2131362135;
    public static final int imgView = 2131362136;
    public static final int img_dev_share = 2131362137;
    public static final int img_devtype = 2131362138;
    /**
     * img_new_0 through img_new_8 also step by one, 2131362139 to 2131362147. The value after
     * img_new_8 belongs to img_next.
     */
    public static final int img_new_0 = 2131362139;
    public static final int img_new_1 = 2131362140;
    public static final int img_new_2 = 2131362141;
    public static final int img_new_3 = 2131362142;
    public static final int img_new_4 = 2131362143;
    public static final int img_new_5 = 2131362144;
    public static final int img_new_6 = 2131362145;
    public static final int img_new_7 = 2131362146;
    public static final int img_new_8 = 2131362147;
    public static final int img_next = 2131362148;
    public static final int img_tips = 2131362149;
    public static final int img_tips_retry = 2131362150;
    public static final int imgtime = 2131362151;
    public static final int indicator = 2131362152;
    public static final int info = 2131362153;
    public static final int invisible = 2131362154;
    public static final int ip = 2131362155;
    public static final int italic = 2131362156;
    public static final int item_bg_image = 2131362157;
    public static final int item_event_image_view = 2131362158;
    public static final int item_first_image = 2131362159;
    public static final int item_image = 2131362160;
    public static final int item_iv_event_type = 2131362161;
    public static final int item_iv_full = 2131362162;
    public static final int item_iv_full_select = 2131362163;
    public static final int item_iv_motion = 2131362164;
    public static final int item_iv_motion_select = 2131362165;
    public static final int item_iv_smart = 2131362166;
    public static final int item_iv_smart_select = 2131362167;
    public static final int item_layout_event = 2131362168;
    public static final int item_layout_event_info = 2131362169;
    public static final int item_layout_image_view = 2131362170;
    public static final int item_touch_helper_previous_elevation = 2131362171;
    public static final int item_tv_event_time = 2131362172;
    public static final int item_tv_event_type = 2131362173;
    public static final int item_tv_full = 2131362174;
    public static final int item_tv_motion = 2131362175;
    public static final int item_tv_smart = 2131362176;
    public static final int item_wifi_enctype = 2131362177;
    public static final int item_wifi_name = 2131362178;
    public static final int item_wifi_signal = 2131362179;
    public static final int iv_channel = 2131362180;
    public static final int iv_device_icon = 2131362181;
    public static final int iv_device_text = 2131362182;
    public static final int iv_dialog = 2131362183;
    public static final int iv_end_date = 2131362184;
    public static final int iv_has_info = 2131362185;
    public static final int iv_line = 2131362186;
    public static final int iv_line1 = 2131362187;
    public static final int iv_loading = 2131362188;
    public static final int iv_loading_play = 2131362189;
    /**
     * The four iv_lv_ptz_ constants are consecutive in alphabetical order down, left, right, up
     * (2131362190 to 2131362193), not in any directional sequence. Code that maps a direction
     * index to them has to list each one explicitly.
     */
    public static final int iv_lv_ptz_down = 2131362190;
    public static final int iv_lv_ptz_left = 2131362191;
    public static final int iv_lv_ptz_right = 2131362192;
    public static final int iv_lv_ptz_up = 2131362193;
    public static final int iv_motion = 2131362194;
    public static final int iv_selected = 2131362195;
    public static final int iv_selected_pwd = 2131362196;
    public static final int iv_selected_wifi = 2131362197;
    public static final int iv_show_search = 2131362198;
    public static final int iv_start_date = 2131362199;
    public static final int iv_switch_quality = 2131362200;
    public static final int iv_timed = 2131362201;
    public static final int iv_type = 2131362202;
    public static final int layout = 2131362203;
    public static final int layoutBar = 2131362204;
    /**
     * layoutCH and layoutCH1 to layoutCH32 use the same text ordering as btnCH: layoutCH is
     * 2131362205, layoutCH1 is 2131362206, layoutCH10 is 2131362207 and layoutCH2 is 2131362217.
     * Both runs list the same 33 names in the same order, so each layoutCH constant is exactly 316
     * above the btnCH constant with the same suffix. For example, btnCH5 2131361917 + 316 =
     * 2131362233 = layoutCH5.
     */
    public static final int layoutCH = 2131362205;
    public static final int layoutCH1 = 2131362206;
    public static final int layoutCH10 = 2131362207;
    public static final int layoutCH11 = 2131362208;
    public static final int layoutCH12 = 2131362209;
    public static final int layoutCH13 = 2131362210;
    public static final int layoutCH14 = 2131362211;
    public static final int layoutCH15 = 2131362212;
    public static final int layoutCH16 = 2131362213;
    public static final int layoutCH17 = 2131362214;
    public static final int layoutCH18 = 2131362215;
    public static final int layoutCH19 = 2131362216;
    public static final int layoutCH2 = 2131362217;
    public static final int layoutCH20 = 2131362218;
    public static final int layoutCH21 = 2131362219;
    public static final int layoutCH22 = 2131362220;
    public static final int layoutCH23 = 2131362221;
    public static final int layoutCH24 = 2131362222;
    public static final int layoutCH25 = 2131362223;
    public static final int layoutCH26 = 2131362224;
    public static final int layoutCH27 = 2131362225;
    public static final int layoutCH28 = 2131362226;
    public static final int layoutCH29 = 2131362227;
    public static final int layoutCH3 = 2131362228;
    public static final int layoutCH30 = 2131362229;
    public static final int layoutCH31 = 2131362230;
    public static final int layoutCH32 = 2131362231;
    public static final int layoutCH4 = 2131362232;
    public static final int layoutCH5 = 2131362233;
    public static final int layoutCH6 = 2131362234;
    public static final int layoutCH7 = 2131362235;
    public static final int layoutCH8 = 2131362236;
    public static final int layoutCH9 = 2131362237;
    /**
     * After layoutCH9 come layoutCameraInfo and the other layout names with an uppercase letter
     * next, ending with layoutWiFiPw at 2131362263. Every layout_ name follows them, starting with
     * layout_account_title at 2131362264.
     */
    public static final int layoutCameraInfo = 2131362238;
    public static final int layoutChange = 2131362239;
    public static final int layoutCombo = 2131362240;
    public static final int layoutContainer = 2131362241;
    public static final int layoutDebug = 2131362242;
    public static final int layoutEvent = 2131362243;
    public static final int layoutHardMonitor = 2131362244;
    public static final int layoutInfo = 2131362245;
    public static final int layoutLatestVersion = 2131362246;
    public static final int layoutMasking = 2131362247;
    public static final int layoutNotification = 2131362248;
    public static final int layoutProduc = 2131362249;
    public static final int layoutPwd = 2131362250;
    public static final int layoutReconnect = 2131362251;
    public static final int layoutRecording = 2131362252;
    public static final int layoutRefresh = 2131362253;
    public static final int layoutRemove = 2131362254;
    public static final int layoutRingtone = 2131362255;
    public static final int layoutSearch = 2131362256;
    public static final int layoutSens = 2131362257;
    public static final int layoutSoftMonitor = 2131362258;
    public static final int layoutTitleBar = 2131362259;
    public static final int layoutView = 2131362260;
    public static final int layoutWiFi = 2131362261;
    public static final int layoutWiFiLv = 2131362262;
    public static final int layoutWiFiPw = 2131362263;
    public static final int layout_account_title = 2131362264;
    public static final int layout_add_device_success = 2131362265;
    public static final int layout_bar = 2131362266;
    public static final int layout_change_password = 2131362267;
    public static final int layout_control_l = 2131362268;
    public static final int layout_control_p = 2131362269;
    public static final int layout_edit_device = 2131362270;
    public static final int layout_end_date = 2131362271;
    public static final int layout_err = 2131362272;
    public static final int layout_errPW = 2131362273;
    public static final int layout_event = 2131362274;
    public static final int layout_event_title = 2131362275;
    public static final int layout_event_type = 2131362276;
    public static final int layout_event_type_full = 2131362277;
    public static final int layout_event_type_motion = 2131362278;
    public static final int layout_event_type_select = 2131362279;
    public static final int layout_event_type_smart = 2131362280;
    public static final int layout_format = 2131362281;
    public static final int layout_format_sdcard = 2131362282;
    public static final int layout_has_device = 2131362283;
    public static final int layout_horizontal = 2131362284;
    public static final int layout_info = 2131362285;
    public static final int layout_item_channel = 2131362286;
    public static final int layout_light = 2131362287;
    public static final int layout_loading = 2131362288;
    public static final int layout_login_title = 2131362289;
    public static final int layout_motion = 2131362290;
    public static final int layout_no_device = 2131362291;
    public static final int layout_ota = 2131362292;
    public static final int layout_privacy_title = 2131362293;
    public static final int layout_progress = 2131362294;
    public static final int layout_ptz = 2131362295;
    public static final int layout_refresh = 2131362296;
    public static final int layout_retry = 2131362297;
    public static final int layout_sdcard_loading = 2131362298;
    public static final int layout_search = 2131362299;
    public static final int layout_seek_progress = 2131362300;
    public static final int layout_seek_progress_l = 2131362301;
    public static final int layout_selected = 2131362302;
    public static final int layout_set_wifi = 2131362303;
    public static final int layout_show_result = 2131362304;
    public static final int layout_single_dialog = 2131362305;
    public static final int layout_sound = 2131362306;
    public static final int layout_speak = 2131362307;
    public static final int layout_speech = 2131362308;
    public static final int layout_start_date = 2131362309;
    public static final int layout_switch_quality = 2131362310;
    public static final int layout_sync = 2131362311;
    public static final int layout_talk_speek = 2131362312;
    public static final int layout_terms_title = 2131362313;
    public static final int layout_timed = 2131362314;
    public static final int layout_tips = 2131362315;
    public static final int layout_tips_retyr = 2131362316;
    public static final int layout_title = 2131362317;
    public static final int layout_to_do = 2131362318;
    public static final int layout_update_ota = 2131362319;
    public static final int layout_upgrade_loading = 2131362320;
    public static final int layout_vertical = 2131362321;
    public static final int layout_wakeup = 2131362322;
    /**
     * left (2131362323) and right (2131362409) follow spelling order, which here happens to put
     * left below right.
     */
    public static final int left = 2131362323;
    public static final int left_text = 2131362324;
    public static final int light = 2131362325;
    public static final int line = 2131362326;
    public static final int line1 = 2131362327;
    public static final int line3 = 2131362328;
    public static final int lineImage = 2131362329;
    public static final int line_1 = 2131362330;
    public static final int linearlayout_text = 2131362331;
    public static final int listMode = 2131362332;
    public static final int ll1 = 2131362333;
    public static final int ll2 = 2131362334;
    public static final int ll_layout = 2131362335;
    public static final int ll_loading = 2131362336;
    public static final int ll_wired = 2131362337;
    public static final int lstEventList = 2131362338;
    public static final int lstNickname = 2131362339;
    public static final int lv = 2131362340;
    /**
     * lv, lvTimeZone, lvWiFi and lv_wifi are four separate values (2131362340 to 2131362343);
     * lvWiFi and lv_wifi differ in case and underscore and are never equal.
     */
    public static final int lvTimeZone = 2131362341;
    public static final int lvWiFi = 2131362342;
    public static final int lv_wifi = 2131362343;
    public static final int mChannelList = 2131362344;
    public static final int mVideoMonitor = 2131362345;
    public static final int main_move = 2131362346;
    public static final int main_select = 2131362347;
    public static final int margin = 2131362348;
    public static final int media_actions = 2131362349;
    public static final int midline = 2131362350;
    public static final int monitorLayout = 2131362351;
    public static final int more_lyt = 2131362352;
    /**
     * mv_monitor_0 to mv_monitor_8 are nine consecutive values, 2131362353 to 2131362361, ordered
     * by digit, so mv_monitor_0 + i is entry i for i from 0 to 8. The next value, 2131362362, is
     * none.
     */
    public static final int mv_monitor_0 = 2131362353;
    public static final int mv_monitor_1 = 2131362354;
    public static final int mv_monitor_2 = 2131362355;
    public static final int mv_monitor_3 = 2131362356;
    public static final int mv_monitor_4 = 2131362357;
    public static final int mv_monitor_5 = 2131362358;
    public static final int mv_monitor_6 = 2131362359;
    public static final int mv_monitor_7 = 2131362360;
    public static final int mv_monitor_8 = 2131362361;
    public static final int none = 2131362362;
    public static final int normal = 2131362363;
    public static final int notification_background = 2131362364;
    public static final int notification_main_column = 2131362365;
    public static final int notification_main_column_container = 2131362366;
    public static final int null_layout = 2131362367;
    public static final int one = 2131362368;
    public static final int packed = 2131362369;
    public static final int panelDeviceInfo = 2131362370;
    public static final int parent = 2131362371;
    public static final int pb_email = 2131362372;
    public static final int pb_name = 2131362373;
    public static final int percent = 2131362374;
    public static final int play_img = 2131362375;
    public static final int playback_info = 2131362376;
    public static final int pnlCameraInfo = 2131362377;
    public static final int preview_view = 2131362378;
    public static final int progressBar = 2131362379;
    public static final int progressBar2 = 2131362380;
    public static final int progress_bar = 2131362381;
    public static final int progress_bar_auto = 2131362382;
    public static final int progress_bar_sdcard = 2131362383;
    public static final int progress_txt = 2131362384;
    public static final int progress_txt_auto = 2131362385;
    /**
     * The twelve qrcode_id_ constants are consecutive, 2131362386 to 2131362397, in the text order
     * of their suffixes: auto_focus, decode, decode_failed, decode_succeeded, and so on. Because
     * they are distinct constant ints, all twelve can serve as case labels in one switch without
     * collision.
     */
    public static final int qrcode_id_auto_focus = 2131362386;
    public static final int qrcode_id_decode = 2131362387;
    public static final int qrcode_id_decode_failed = 2131362388;
    public static final int qrcode_id_decode_succeeded = 2131362389;
    public static final int qrcode_id_encode_failed = 2131362390;
    public static final int qrcode_id_encode_succeeded = 2131362391;
    public static final int qrcode_id_launch_product_query = 2131362392;
    public static final int qrcode_id_quit = 2131362393;
    public static final int qrcode_id_restart_preview = 2131362394;
    public static final int qrcode_id_return_scan_result = 2131362395;
    public static final int qrcode_id_search_book_contents_failed = 2131362396;
    public static final int qrcode_id_search_book_contents_succeeded = 2131362397;
    public static final int recodingprogressBar = 2131362398;
    public static final int recording_tip = 2131362399;
    public static final int rect = 2131362400;
    public static final int recyclerView = 2131362401;
    public static final int recycler_view = 2131362402;
    public static final int recycler_view_channel = 2131362403;
    public static final int refresh_img = 2131362404;
    public static final int refreshable_view = 2131362405;
    public static final int relative = 2131362406;
    /**
     * relayoutContainler and relayout_containler differ only by case and underscore, yet hold
     * different values, 2131362407 and 2131362408. The same holds for speakerLayout and
     * speaker_layout, toolbarLayout and toolbar_layout, and videoQualityLayout and
     * video_quality_Layout.
     */
    public static final int relayoutContainler = 2131362407;
    public static final int relayout_containler = 2131362408;
    public static final int right = 2131362409;
    public static final int right_icon = 2131362410;
    public static final int right_side = 2131362411;
    public static final int rl_notline = 2131362412;
    public static final int rl_online = 2131362413;
    public static final int rlayout = 2131362414;
    public static final int s_progressBar = 2131362415;
    public static final int scrollView = 2131362416;
    public static final int seek_bar_manual_brightness = 2131362417;
    public static final int seek_progress = 2131362418;
    public static final int seek_progress_l = 2131362419;
    public static final int selected_view = 2131362420;
    public static final int showCustom = 2131362421;
    public static final int showHome = 2131362422;
    public static final int showTitle = 2131362423;
    public static final int show_eventlayout = 2131362424;
    public static final int show_time = 2131362425;
    public static final int slidingmenumain = 2131362426;
    public static final int softMonitor = 2131362427;
    public static final int softMonitorLayout = 2131362428;
    public static final int soft_progressBar = 2131362429;
    public static final int speakerLayout = 2131362430;
    public static final int speaker_layout = 2131362431;
    public static final int speech_cancel = 2131362432;
    public static final int split = 2131362433;
    public static final int splitComboFirst = 2131362434;
    public static final int splitComboSecond = 2131362435;
    public static final int spread = 2131362436;
    public static final int spread_inside = 2131362437;
    public static final int standard = 2131362438;
    /**
     * start is 2131362439 and end is 2131362089, so start is the larger number purely because s
     * sorts after e. Comparisons that assume start is below end do not hold for these constants.
     */
    public static final int start = 2131362439;
    public static final int status_bar_latest_event_content = 2131362440;
    public static final int swDebugMode = 2131362441;
    public static final int swMain = 2131362442;
    public static final int swNotificationMode = 2131362443;
    public static final int switch_auto = 2131362444;
    public static final int switch_manual = 2131362445;
    public static final int switch_use_authkey = 2131362446;
    public static final int switch_use_token = 2131362447;
    public static final int tabMode = 2131362448;
    /**
     * The eight tag_ names are consecutive, 2131362449 to 2131362456. Like every constant here
     * they are plain ints, and the class gives them no meaning beyond the number.
     */
    public static final int tag_accessibility_actions = 2131362449;
    public static final int tag_accessibility_clickable_spans = 2131362450;
    public static final int tag_accessibility_heading = 2131362451;
    public static final int tag_accessibility_pane_title = 2131362452;
    public static final int tag_screen_reader_focusable = 2131362453;
    public static final int tag_transition_group = 2131362454;
    public static final int tag_unhandled_key_event_manager = 2131362455;
    public static final int tag_unhandled_key_listeners = 2131362456;
    public static final int text = 2131362457;
    public static final int text2 = 2131362458;
    public static final int textUpgradeHint = 2131362459;
    public static final int text_privacy_title = 2131362460;
    public static final int text_seek = 2131362461;
    public static final int text_speech = 2131362462;
    public static final int text_title = 2131362463;
    public static final int three = 2131362464;
    public static final int time = 2131362465;
    public static final int title = 2131362466;
    public static final int title_bar_layout = 2131362467;
    public static final int title_layout = 2131362468;
    public static final int toolbar = 2131362469;
    public static final int toolbarLayout = 2131362470;
    public static final int toolbar_layout = 2131362471;
    /**
     * top (2131362472) is larger than bottom (2131361887), again purely by spelling order.
     */
    public static final int top = 2131362472;
    public static final int touch_layout = 2131362473;
    public static final int tutk_notification_icon = 2131362474;
    /**
     * tv1, tv2 and tv3 are consecutive and come before tvAV because digits sort below uppercase
     * letters. The tv names with an uppercase letter next end at tvVersion, 2131362493, and the
     * tv_ names begin at 2131362494.
     */
    public static final int tv1 = 2131362475;
    public static final int tv2 = 2131362476;
    public static final int tv3 = 2131362477;
    public static final int tvAV = 2131362478;
    public static final int tvChangePw = 2131362479;
    public static final int tvDebugTitle = 2131362480;
    public static final int tvEvent = 2131362481;
    public static final int tvIOTC = 2131362482;
    public static final int tvInfoTitle = 2131362483;
    public static final int tvNotificationTitle = 2131362484;
    public static final int tvRecording = 2131362485;
    public static final int tvRecordingMode = 2131362486;
    public static final int tvRingtoneTitle = 2131362487;
    public static final int tvScale = 2131362488;
    public static final int tvSens = 2131362489;
    public static final int tvSens_left = 2131362490;
    public static final int tvText = 2131362491;
    public static final int tvTitle = 2131362492;
    public static final int tvVersion = 2131362493;
    public static final int tv_add_by_enter = 2131362494;
    public static final int tv_add_by_scan = 2131362495;
    public static final int tv_album = 2131362496;
    public static final int tv_apply = 2131362497;
    public static final int tv_auto_sub = 2131362498;
    public static final int tv_auto_title = 2131362499;
    public static final int tv_channel = 2131362500;
    public static final int tv_countdown = 2131362501;
    public static final int tv_dialog_text = 2131362502;
    public static final int tv_email = 2131362503;
    public static final int tv_end_date = 2131362504;
    public static final int tv_end_date_tips = 2131362505;
    public static final int tv_end_time = 2131362506;
    public static final int tv_end_time_l = 2131362507;
    public static final int tv_event_all = 2131362508;
    public static final int tv_event_configure = 2131362509;
    public static final int tv_event_fulltime = 2131362510;
    public static final int tv_event_info = 2131362511;
    public static final int tv_event_motiondetect = 2131362512;
    public static final int tv_event_title = 2131362513;
    public static final int tv_event_type = 2131362514;
    public static final int tv_format = 2131362515;
    public static final int tv_format_sdcard = 2131362516;
    public static final int tv_format_tips = 2131362517;
    public static final int tv_light = 2131362518;
    public static final int tv_loading = 2131362519;
    public static final int tv_logout = 2131362520;
    public static final int tv_manual_brightness_title = 2131362521;
    public static final int tv_manual_brightness_value = 2131362522;
    public static final int tv_manual_sub = 2131362523;
    public static final int tv_manual_title = 2131362524;
    public static final int tv_motion = 2131362525;
    public static final int tv_name = 2131362526;
    public static final int tv_network = 2131362527;
    public static final int tv_no_device_1 = 2131362528;
    public static final int tv_no_device_2 = 2131362529;
    public static final int tv_no_result = 2131362530;
    public static final int tv_note = 2131362531;
    public static final int tv_offline = 2131362532;
    public static final int tv_privacy_tips = 2131362533;
    public static final int tv_pwd = 2131362534;
    public static final int tv_record_l = 2131362535;
    public static final int tv_record_p = 2131362536;
    public static final int tv_reset = 2131362537;
    public static final int tv_selected = 2131362538;
    public static final int tv_set_wifi = 2131362539;
    public static final int tv_start_date = 2131362540;
    public static final int tv_start_date_tips = 2131362541;
    public static final int tv_start_time = 2131362542;
    public static final int tv_start_time_l = 2131362543;
    public static final int tv_status = 2131362544;
    public static final int tv_sync = 2131362545;
    public static final int tv_time_type = 2131362546;
    public static final int tv_timed = 2131362547;
    public static final int tv_title = 2131362548;
    public static final int tv_todo = 2131362549;
    public static final int tv_type = 2131362550;
    public static final int tv_update = 2131362551;
    public static final int tv_update_msg = 2131362552;
    public static final int tv_user = 2131362553;
    public static final int two = 2131362554;
    /**
     * tx_event_all, tx_event_fulltime and tx_event_motiondetect (2131362555 to 2131362557) are
     * separate from tv_event_all, tv_event_fulltime and tv_event_motiondetect (2131362508,
     * 2131362510, 2131362512). A one-letter difference in the prefix selects a different value.
     */
    public static final int tx_event_all = 2131362555;
    public static final int tx_event_fulltime = 2131362556;
    public static final int tx_event_motiondetect = 2131362557;
    /**
     * The txt names with an uppercase letter next run from txtBitRate (2131362558) to
     * txtVenderName (2131362588), and the txt_ names follow. txtResolution and txtResolution1 are
     * one apart, and so are txtFrameCount and txtFrameCountSlash.
     */
    public static final int txtBitRate = 2131362558;
    public static final int txtCMD = 2131362559;
    public static final int txtCodec = 2131362560;
    public static final int txtConnectionMode = 2131362561;
    public static final int txtDevVersion = 2131362562;
    public static final int txtDeviceLatestVersion = 2131362563;
    public static final int txtDeviceModel = 2131362564;
    public static final int txtDeviceNowVersion = 2131362565;
    public static final int txtDeviceVersion = 2131362566;
    public static final int txtEventTime = 2131362567;
    public static final int txtEventType = 2131362568;
    public static final int txtFormatSDCard = 2131362569;
    public static final int txtFrameCount = 2131362570;
    public static final int txtFrameCountSlash = 2131362571;
    public static final int txtFrameRate = 2131362572;
    public static final int txtFree = 2131362573;
    public static final int txtIncompleteFrameCount = 2131362574;
    public static final int txtName = 2131362575;
    public static final int txtOnlineNumber = 2131362576;
    public static final int txtProductName = 2131362577;
    public static final int txtResolution = 2131362578;
    public static final int txtResolution1 = 2131362579;
    public static final int txtSID = 2131362580;
    public static final int txtShowBPS = 2131362581;
    public static final int txtShowCMD = 2131362582;
    public static final int txtShowFPS = 2131362583;
    public static final int txtShowFrameRatio = 2131362584;
    public static final int txtShowOnlineNumber = 2131362585;
    public static final int txtShowSID = 2131362586;
    public static final int txtTotalCapacity = 2131362587;
    public static final int txtVenderName = 2131362588;
    public static final int txt_SetUp = 2131362589;
    public static final int txt_SetUp_selce = 2131362590;
    public static final int txt_call = 2131362591;
    public static final int txt_errPW = 2131362592;
    public static final int txt_reflect_name = 2131362593;
    public static final int txt_ssid = 2131362594;
    public static final int txt_tips = 2131362595;
    public static final int txt_titiletip = 2131362596;
    public static final int txt_wheel_item = 2131362597;
    public static final int uid = 2131362598;
    public static final int useLogo = 2131362599;
    public static final int vertical = 2131362600;
    public static final int videoQualityLayout = 2131362601;
    public static final int video_quality_Layout = 2131362602;
    /**
     * view2_btn, view4_btn, view6_btn and view9_btn take four consecutive values, 2131362603 to
     * 2131362606, so the digit in each name is not an offset: view9_btn is only three above
     * view2_btn. Code that picks one of them from a count has to map each count to its constant
     * explicitly.
     */
    public static final int view2_btn = 2131362603;
    public static final int view4_btn = 2131362604;
    public static final int view6_btn = 2131362605;
    public static final int view9_btn = 2131362606;
    /**
     * view_0 to view_3 step by one from 2131362607, and view_line_01 to view_line_03 follow at
     * 2131362611 to 2131362613, so view_0 + i is valid only for i from 0 to 3.
     */
    public static final int view_0 = 2131362607;
    public static final int view_1 = 2131362608;
    public static final int view_2 = 2131362609;
    public static final int view_3 = 2131362610;
    public static final int view_line_01 = 2131362611;
    public static final int view_line_02 = 2131362612;
    public static final int view_line_03 = 2131362613;
    public static final int viewfinder_view = 2131362614;
    public static final int viewpump_tag_id = 2131362615;
    public static final int viewtoolbar = 2131362616;
    public static final int visible_removing_fragment_view_tag = 2131362617;
    public static final int web_view = 2131362618;
    public static final int web_view_container = 2131362619;
    public static final int wheelCH = 2131362620;
    public static final int wheelSearch = 2131362621;
    public static final int wide = 2131362622;
    public static final int wrap = 2131362623;
    /**
     * Last and largest value, 832 above the first, which matches the 833 constants. It is 16121023
     * below Integer.MAX_VALUE, so every value here is a positive int. The difference between any
     * two constants lies between -832 and 832 and cannot overflow.
     */
    public static final int wrap_content = 2131362624;
}
