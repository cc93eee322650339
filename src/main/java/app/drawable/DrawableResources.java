/*
 * Maps each named drawable entry to a fixed int id, with no methods and no state beyond these
 * constants. Most fields get their value where they are declared, which makes them compile-time
 * constants that javac copies into any class that reads them. Thirty-eight fields are blank finals
 * that get their values in the static block at the end, so reads of those go to this class at run
 * time, and the first such read triggers its initialisation. Taken in declaration order, with each
 * blank final at the value the static block gives it, the ids strictly increase from 2131230726 to
 * 2131231350, and no two fields share one. Gaps in that sequence are values that no field here
 * takes.
 */
package app.drawable;

/**
 * Final, so no subclass can add or hide ids. With no constructor declared, the implicit public one
 * exists, but every member is static, so any field can be read through the class name and an
 * instance would hold nothing.
 */
public final class DrawableResources {
    /**
     * The lowest id in the class. From here through abc_vector_test the values run without a gap,
     * one per field: eighty-seven fields take 2131230726 to 2131230812, so abc_ic_star_black_16dp,
     * thirty-four fields further on, is 2131230726 + 34 = 2131230760.
     */
    public static final int ab_solid_dark_holo = 2131230726;

    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;

    public static final int abc_action_bar_item_background_material = 2131230728;

    public static final int abc_btn_borderless_material = 2131230729;

    public static final int abc_btn_check_material = 2131230730;

    public static final int abc_btn_check_material_anim = 2131230731;

    /**
     * The 000 and 015 suffixes differ by fifteen, but these two ids differ by one, so a frame
     * number in a name cannot be turned into an id by arithmetic; each id must be read from its
     * own field.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;

    public static final int abc_btn_colored_material = 2131230734;

    public static final int abc_btn_default_mtrl_shape = 2131230735;

    public static final int abc_btn_radio_material = 2131230736;

    public static final int abc_btn_radio_material_anim = 2131230737;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;

    /**
     * The same holds here: 00001 and 00012 sit on the adjacent ids 2131230740 and 2131230741.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;

    public static final int abc_cab_background_internal_bg = 2131230742;

    public static final int abc_cab_background_top_material = 2131230743;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230744;

    public static final int abc_control_background_material = 2131230745;

    public static final int abc_dialog_material_background = 2131230746;

    public static final int abc_edit_text_material = 2131230747;

    public static final int abc_ic_ab_back_material = 2131230748;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;

    public static final int abc_ic_clear_material = 2131230750;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;

    public static final int abc_ic_go_search_api_material = 2131230752;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;

    public static final int abc_ic_menu_overflow_material = 2131230755;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;

    public static final int abc_ic_search_api_material = 2131230759;

    public static final int abc_ic_star_black_16dp = 2131230760;

    public static final int abc_ic_star_black_36dp = 2131230761;

    public static final int abc_ic_star_black_48dp = 2131230762;

    public static final int abc_ic_star_half_black_16dp = 2131230763;

    public static final int abc_ic_star_half_black_36dp = 2131230764;

    public static final int abc_ic_star_half_black_48dp = 2131230765;

    public static final int abc_ic_voice_search_api_material = 2131230766;

    public static final int abc_item_background_holo_dark = 2131230767;

    public static final int abc_item_background_holo_light = 2131230768;

    public static final int abc_list_divider_material = 2131230769;

    public static final int abc_list_divider_mtrl_alpha = 2131230770;

    public static final int abc_list_focused_holo = 2131230771;

    public static final int abc_list_longpressed_holo = 2131230772;

    public static final int abc_list_pressed_holo_dark = 2131230773;

    public static final int abc_list_pressed_holo_light = 2131230774;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230775;

    public static final int abc_list_selector_background_transition_holo_light = 2131230776;

    public static final int abc_list_selector_disabled_holo_dark = 2131230777;

    public static final int abc_list_selector_disabled_holo_light = 2131230778;

    public static final int abc_list_selector_holo_dark = 2131230779;

    public static final int abc_list_selector_holo_light = 2131230780;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230781;

    public static final int abc_popup_background_mtrl_mult = 2131230782;

    public static final int abc_ratingbar_indicator_material = 2131230783;

    public static final int abc_ratingbar_material = 2131230784;

    public static final int abc_ratingbar_small_material = 2131230785;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230786;

    /**
     * Likewise 000 and 005 map to the consecutive ids 2131230787 and 2131230788.
     */
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230789;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230790;

    public static final int abc_seekbar_thumb_material = 2131230791;

    public static final int abc_seekbar_tick_mark_material = 2131230792;

    public static final int abc_seekbar_track_material = 2131230793;

    public static final int abc_spinner_mtrl_am_alpha = 2131230794;

    public static final int abc_spinner_textfield_background_material = 2131230795;

    public static final int abc_switch_thumb_material = 2131230796;

    public static final int abc_switch_track_mtrl_alpha = 2131230797;

    public static final int abc_tab_indicator_material = 2131230798;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230799;

    public static final int abc_text_cursor_material = 2131230800;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131230801;

    public static final int abc_text_select_handle_left_mtrl_light = 2131230802;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230803;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131230804;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131230805;

    public static final int abc_text_select_handle_right_mtrl_light = 2131230806;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230807;

    public static final int abc_textfield_default_mtrl_alpha = 2131230808;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230809;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230810;

    public static final int abc_textfield_search_material = 2131230811;

    public static final int abc_vector_test = 2131230812;

    /**
     * No field takes 2131230813 or 2131230814, so the run breaks here: abc_vector_test ends at
     * 2131230812 and this field starts at 2131230815.
     */
    public static final int avd_hide_password = 2131230815;

    public static final int avd_show_password = 2131230816;

    public static final int background_listview = 2131230817;

    public static final int background_storebutton = 2131230818;

    /**
     * A blank final with no initializer; it is assigned 2131230819 in the static block at the end.
     * Because it is not a constant variable, javac does not copy its value into other classes, and
     * it cannot serve as a switch case label or an annotation value.
     */
    public static final int bg_conditions;

    /**
     * bg_panel gets 2131230820 in the static block, so bg_conditions, bg_panel and bg_wru hold
     * 2131230819, 2131230820 and 2131230821, a consecutive run even though two of them lack
     * initializers here.
     */
    public static final int bg_panel;

    public static final int bg_wru = 2131230821;

    public static final int bike = 2131230822;

    /**
     * Assigned 2131230851 in the static block. The ids 2131230823 to 2131230850 after bike belong
     * to no field in this class.
     */
    public static final int black;

    /**
     * Every name ending in _s sits one above its base name: black 2131230851 gives black_s
     * 2131230852, and the same holds for blue, the three double_ colours, green, park,
     * triple_black and yellow. In each of these nine pairs the base is a blank final set in the
     * static block and the _s field is a literal constant, so moving a base id breaks the pairing
     * unless its _s id moves with it.
     */
    public static final int black_s = 2131230852;

    /**
     * blog fills 2131230853, the single id between black_s and blue, which keeps black, blog and
     * blue in ascending order.
     */
    public static final int blog = 2131230853;

    public static final int blue;

    public static final int blue_s = 2131230855;

    /**
     * Eight consecutive ids, 2131230856 to 2131230863, in which each checked/unchecked or off/on
     * state is followed in name order by its transition animation. Ids 2131230864 and 2131230865
     * are unused before camera_movie.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230856;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230857;

    public static final int btn_checkbox_unchecked_mtrl = 2131230858;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230859;

    public static final int btn_radio_off_mtrl = 2131230860;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230861;

    public static final int btn_radio_on_mtrl = 2131230862;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230863;

    /**
     * camera_movie and camera_still are blank finals set to 2131230866 and 2131230867, directly
     * ahead of camimage at 2131230868.
     */
    public static final int camera_movie;

    public static final int camera_still;

    public static final int camimage = 2131230868;

    public static final int carpet = 2131230869;

    public static final int chair2 = 2131230870;

    public static final int chair3 = 2131230871;

    public static final int chair4 = 2131230872;

    public static final int chair6 = 2131230873;

    public static final int chair8 = 2131230874;

    public static final int chevron = 2131230875;

    /**
     * Nineteen common_ entries fill 2131230876 to 2131230894 without a gap. After them the ids
     * jump to 2131230903 for cross, so 2131230895 to 2131230902 belong to no field.
     */
    public static final int common_full_open_on_phone = 2131230876;

    public static final int common_google_signin_btn_icon_dark = 2131230877;

    public static final int common_google_signin_btn_icon_dark_focused = 2131230878;

    public static final int common_google_signin_btn_icon_dark_normal = 2131230879;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230880;

    public static final int common_google_signin_btn_icon_disabled = 2131230881;

    public static final int common_google_signin_btn_icon_light = 2131230882;

    public static final int common_google_signin_btn_icon_light_focused = 2131230883;

    public static final int common_google_signin_btn_icon_light_normal = 2131230884;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131230885;

    public static final int common_google_signin_btn_text_dark = 2131230886;

    public static final int common_google_signin_btn_text_dark_focused = 2131230887;

    public static final int common_google_signin_btn_text_dark_normal = 2131230888;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131230889;

    public static final int common_google_signin_btn_text_disabled = 2131230890;

    public static final int common_google_signin_btn_text_light = 2131230891;

    public static final int common_google_signin_btn_text_light_focused = 2131230892;

    public static final int common_google_signin_btn_text_light_normal = 2131230893;

    public static final int common_google_signin_btn_text_light_normal_background = 2131230894;

    public static final int cross = 2131230903;

    public static final int cross_w = 2131230904;

    /**
     * The design_ entries run from 2131230907 to 2131230912; 2131230905 and 2131230906 after
     * cross_w are unused here.
     */
    public static final int design_bottom_navigation_item_background = 2131230907;

    public static final int design_fab_background = 2131230908;

    public static final int design_ic_visibility = 2131230909;

    public static final int design_ic_visibility_off = 2131230910;

    public static final int design_password_eye = 2131230911;

    public static final int design_snackbar_background = 2131230912;

    public static final int dialog_divider_horizontal_light = 2131230913;

    /**
     * divider starts at 2131230916 after a two-id gap. The fields after it, ending with the
     * blank-final divider_listrow, continue through 2131230919.
     */
    public static final int divider = 2131230916;

    public static final int divider_layout_horizontal = 2131230917;

    public static final int divider_layout_vertical = 2131230918;

    public static final int divider_listrow;

    /**
     * The three double_ bases and their _s forms alternate, blank final then literal, across
     * 2131230920 to 2131230925, ending just before empty_placeholder at 2131230926.
     */
    public static final int double_black;

    public static final int double_black_s = 2131230921;

    public static final int double_blue;

    public static final int double_blue_s = 2131230923;

    public static final int double_green;

    public static final int double_green_s = 2131230925;

    public static final int empty_placeholder;

    /**
     * Ids follow the text order of the names, not the numbers in them. event10_w to event19_w take
     * 2131230927 to 2131230936, followed by event1_w, event20_w to event29_w, event2_w, event30_w,
     * event31_w, event3_w, and finally event4_w to event9_w. So eventN_w cannot be found by adding
     * N to a base id.
     */
    public static final int event10_w = 2131230927;

    public static final int event11_w = 2131230928;

    public static final int event12_w = 2131230929;

    public static final int event13_w = 2131230930;

    public static final int event14_w = 2131230931;

    public static final int event15_w = 2131230932;

    public static final int event16_w = 2131230933;

    public static final int event17_w = 2131230934;

    public static final int event18_w = 2131230935;

    public static final int event19_w = 2131230936;

    /**
     * Worked case: event1_w is 2131230937, ten above event10_w, because the ten names event10_w to
     * event19_w come before it.
     */
    public static final int event1_w = 2131230937;

    public static final int event20_w = 2131230938;

    public static final int event21_w = 2131230939;

    public static final int event22_w = 2131230940;

    public static final int event23_w = 2131230941;

    public static final int event24_w = 2131230942;

    public static final int event25_w = 2131230943;

    public static final int event26_w = 2131230944;

    public static final int event27_w = 2131230945;

    public static final int event28_w = 2131230946;

    public static final int event29_w = 2131230947;

    public static final int event2_w = 2131230948;

    public static final int event30_w = 2131230949;

    public static final int event31_w = 2131230950;

    /**
     * event3_w lands at 2131230951, right after event31_w at 2131230950. event4_w to event9_w then
     * take 2131230952 to 2131230957 in order.
     */
    public static final int event3_w = 2131230951;

    public static final int event4_w = 2131230952;

    public static final int event5_w = 2131230953;

    public static final int event6_w = 2131230954;

    public static final int event7_w = 2131230955;

    public static final int event8_w = 2131230956;

    public static final int event9_w = 2131230957;

    /**
     * Four ids, 2131230958 to 2131230961, lie between event9_w and this field.
     */
    public static final int facebook = 2131230962;

    public static final int facebook_m = 2131230963;

    /**
     * filledindicator is at 2131230967, three past the previous field, and the next field at
     * 2131230970 follows another two-id gap.
     */
    public static final int filledindicator = 2131230967;

    public static final int foursquare_m = 2131230970;

    /**
     * The four free_ fields are consecutive, 2131230971 to 2131230974, and the blank final
     * friendindicator continues the run at 2131230975.
     */
    public static final int free_black = 2131230971;

    public static final int free_blue = 2131230972;

    public static final int free_double_black = 2131230973;

    public static final int free_green = 2131230974;

    public static final int friendindicator;

    /**
     * Fifteen fui_ fields, eight icons and then seven button backgrounds, fill 2131230976 to
     * 2131230990. generic and glogo_v2 take the next two ids.
     */
    public static final int fui_ic_anonymous_white_24dp = 2131230976;

    public static final int fui_ic_check_circle_black_128dp = 2131230977;

    public static final int fui_ic_facebook_white_22dp = 2131230978;

    public static final int fui_ic_github_white_24dp = 2131230979;

    public static final int fui_ic_googleg_color_24dp = 2131230980;

    public static final int fui_ic_mail_white_24dp = 2131230981;

    public static final int fui_ic_phone_white_24dp = 2131230982;

    public static final int fui_ic_twitter_bird_white_24dp = 2131230983;

    public static final int fui_idp_button_background_anonymous = 2131230984;

    public static final int fui_idp_button_background_email = 2131230985;

    public static final int fui_idp_button_background_facebook = 2131230986;

    public static final int fui_idp_button_background_github = 2131230987;

    public static final int fui_idp_button_background_google = 2131230988;

    public static final int fui_idp_button_background_phone = 2131230989;

    public static final int fui_idp_button_background_twitter = 2131230990;

    public static final int generic = 2131230991;

    public static final int glogo_v2 = 2131230992;

    /**
     * Declaration order here is not alphabetical: briroto follows glogo_v2, and gondola follows
     * the whole briroto block. The ids still ascend from 2131230993 onward, so ordering
     * declarations by id rather than by name keeps the ascending order the whole class follows.
     */
    public static final int briroto = 2131230993;

    public static final int briroto_actionbar_bg = 2131230994;

    public static final int briroto_bar_blue_bg = 2131230995;

    public static final int briroto_bar_blue_fill = 2131230996;

    public static final int briroto_bar_orange_bg = 2131230997;

    public static final int briroto_bar_orange_fill = 2131230998;

    /**
     * Fifty-nine frames, 010001 to 010059, take consecutive ids from 2131230999, so frame k is
     * 2131230999 + (k - 1) for k from 1 to 59.
     */
    public static final int briroto_broadcasting_anim_g_010001 = 2131230999;

    public static final int briroto_broadcasting_anim_g_010002 = 2131231000;

    public static final int briroto_broadcasting_anim_g_010003 = 2131231001;

    public static final int briroto_broadcasting_anim_g_010004 = 2131231002;

    public static final int briroto_broadcasting_anim_g_010005 = 2131231003;

    public static final int briroto_broadcasting_anim_g_010006 = 2131231004;

    public static final int briroto_broadcasting_anim_g_010007 = 2131231005;

    public static final int briroto_broadcasting_anim_g_010008 = 2131231006;

    public static final int briroto_broadcasting_anim_g_010009 = 2131231007;

    public static final int briroto_broadcasting_anim_g_010010 = 2131231008;

    public static final int briroto_broadcasting_anim_g_010011 = 2131231009;

    public static final int briroto_broadcasting_anim_g_010012 = 2131231010;

    public static final int briroto_broadcasting_anim_g_010013 = 2131231011;

    public static final int briroto_broadcasting_anim_g_010014 = 2131231012;

    public static final int briroto_broadcasting_anim_g_010015 = 2131231013;

    public static final int briroto_broadcasting_anim_g_010016 = 2131231014;

    public static final int briroto_broadcasting_anim_g_010017 = 2131231015;

    public static final int briroto_broadcasting_anim_g_010018 = 2131231016;

    public static final int briroto_broadcasting_anim_g_010019 = 2131231017;

    public static final int briroto_broadcasting_anim_g_010020 = 2131231018;

    public static final int briroto_broadcasting_anim_g_010021 = 2131231019;

    public static final int briroto_broadcasting_anim_g_010022 = 2131231020;

    public static final int briroto_broadcasting_anim_g_010023 = 2131231021;

    public static final int briroto_broadcasting_anim_g_010024 = 2131231022;

    public static final int briroto_broadcasting_anim_g_010025 = 2131231023;

    public static final int briroto_broadcasting_anim_g_010026 = 2131231024;

    public static final int briroto_broadcasting_anim_g_010027 = 2131231025;

    public static final int briroto_broadcasting_anim_g_010028 = 2131231026;

    public static final int briroto_broadcasting_anim_g_010029 = 2131231027;

    /**
     * Checking the rule: frame 010030 gives 2131230999 + 29 = 2131231028, the value on the next
     * line.
     */
    public static final int briroto_broadcasting_anim_g_010030 = 2131231028;

    public static final int briroto_broadcasting_anim_g_010031 = 2131231029;

    public static final int briroto_broadcasting_anim_g_010032 = 2131231030;

    public static final int briroto_broadcasting_anim_g_010033 = 2131231031;

    public static final int briroto_broadcasting_anim_g_010034 = 2131231032;

    public static final int briroto_broadcasting_anim_g_010035 = 2131231033;

    public static final int briroto_broadcasting_anim_g_010036 = 2131231034;

    public static final int briroto_broadcasting_anim_g_010037 = 2131231035;

    public static final int briroto_broadcasting_anim_g_010038 = 2131231036;

    public static final int briroto_broadcasting_anim_g_010039 = 2131231037;

    public static final int briroto_broadcasting_anim_g_010040 = 2131231038;

    public static final int briroto_broadcasting_anim_g_010041 = 2131231039;

    public static final int briroto_broadcasting_anim_g_010042 = 2131231040;

    public static final int briroto_broadcasting_anim_g_010043 = 2131231041;

    public static final int briroto_broadcasting_anim_g_010044 = 2131231042;

    public static final int briroto_broadcasting_anim_g_010045 = 2131231043;

    public static final int briroto_broadcasting_anim_g_010046 = 2131231044;

    public static final int briroto_broadcasting_anim_g_010047 = 2131231045;

    public static final int briroto_broadcasting_anim_g_010048 = 2131231046;

    public static final int briroto_broadcasting_anim_g_010049 = 2131231047;

    public static final int briroto_broadcasting_anim_g_010050 = 2131231048;

    public static final int briroto_broadcasting_anim_g_010051 = 2131231049;

    public static final int briroto_broadcasting_anim_g_010052 = 2131231050;

    public static final int briroto_broadcasting_anim_g_010053 = 2131231051;

    public static final int briroto_broadcasting_anim_g_010054 = 2131231052;

    public static final int briroto_broadcasting_anim_g_010055 = 2131231053;

    public static final int briroto_broadcasting_anim_g_010056 = 2131231054;

    public static final int briroto_broadcasting_anim_g_010057 = 2131231055;

    public static final int briroto_broadcasting_anim_g_010058 = 2131231056;

    /**
     * The last frame gives 2131230999 + 58 = 2131231057, and the button runs begin at the very
     * next id.
     */
    public static final int briroto_broadcasting_anim_g_010059 = 2131231057;

    /**
     * Each briroto_button_* base name is followed by its four _pX_fY names, which take the next
     * four values. Here that is 2131231058, then 2131231059 to 2131231062. The five-entry run
     * repeats for middle, right and each colour/size pair.
     */
    public static final int briroto_button_bar_left = 2131231058;

    public static final int briroto_button_bar_left_p0_f0 = 2131231059;

    public static final int briroto_button_bar_left_p0_f1 = 2131231060;

    public static final int briroto_button_bar_left_p1_f0 = 2131231061;

    public static final int briroto_button_bar_left_p1_f1 = 2131231062;

    public static final int briroto_button_bar_middle = 2131231063;

    public static final int briroto_button_bar_middle_p0_f0 = 2131231064;

    public static final int briroto_button_bar_middle_p0_f1 = 2131231065;

    public static final int briroto_button_bar_middle_p1_f0 = 2131231066;

    public static final int briroto_button_bar_middle_p1_f1 = 2131231067;

    public static final int briroto_button_bar_right = 2131231068;

    public static final int briroto_button_bar_right_p0_f0 = 2131231069;

    public static final int briroto_button_bar_right_p0_f1 = 2131231070;

    public static final int briroto_button_bar_right_p1_f0 = 2131231071;

    public static final int briroto_button_bar_right_p1_f1 = 2131231072;

    public static final int briroto_button_blue_large = 2131231073;

    public static final int briroto_button_blue_large_p0_f0 = 2131231074;

    public static final int briroto_button_blue_large_p0_f1 = 2131231075;

    public static final int briroto_button_blue_large_p1_f0 = 2131231076;

    public static final int briroto_button_blue_large_p1_f1 = 2131231077;

    public static final int briroto_button_blue_small = 2131231078;

    public static final int briroto_button_blue_small_p0_f0 = 2131231079;

    public static final int briroto_button_blue_small_p0_f1 = 2131231080;

    public static final int briroto_button_blue_small_p1_f0 = 2131231081;

    public static final int briroto_button_blue_small_p1_f1 = 2131231082;

    /**
     * These two single fields break the five-id stride of the button runs. blue_small starts at
     * 2131231078, so the next run would begin at 2131231083, but that id and 2131231084 go here,
     * and orange_large starts at 2131231085.
     */
    public static final int briroto_button_broadcasting_anim = 2131231083;

    public static final int briroto_button_normal = 2131231084;

    public static final int briroto_button_orange_large = 2131231085;

    public static final int briroto_button_orange_large_p0_f0 = 2131231086;

    public static final int briroto_button_orange_large_p0_f1 = 2131231087;

    public static final int briroto_button_orange_large_p1_f0 = 2131231088;

    public static final int briroto_button_orange_large_p1_f1 = 2131231089;

    public static final int briroto_button_orange_small = 2131231090;

    public static final int briroto_button_orange_small_p0_f0 = 2131231091;

    public static final int briroto_button_orange_small_p0_f1 = 2131231092;

    public static final int briroto_button_orange_small_p1_f0 = 2131231093;

    public static final int briroto_button_orange_small_p1_f1 = 2131231094;

    /**
     * white_large starts at 2131231085 + 10 = 2131231095, because orange_large and orange_small
     * each take five ids.
     */
    public static final int briroto_button_white_large = 2131231095;

    public static final int briroto_button_white_large_p0_f0 = 2131231096;

    public static final int briroto_button_white_large_p0_f1 = 2131231097;

    public static final int briroto_button_white_large_p1_f0 = 2131231098;

    public static final int briroto_button_white_large_p1_f1 = 2131231099;

    public static final int briroto_button_white_small = 2131231100;

    public static final int briroto_button_white_small_p0_f0 = 2131231101;

    public static final int briroto_button_white_small_p0_f1 = 2131231102;

    public static final int briroto_button_white_small_p1_f0 = 2131231103;

    public static final int briroto_button_white_small_p1_f1 = 2131231104;

    /**
     * The four briroto_edit_ fields take 2131231105 to 2131231108, directly after
     * white_small_p1_f1 at 2131231104.
     */
    public static final int briroto_edit_clear = 2131231105;

    public static final int briroto_edit_gray_bg = 2131231106;

    public static final int briroto_edit_search = 2131231107;

    public static final int briroto_edit_white_bg = 2131231108;

    public static final int briroto_thumb_container = 2131231109;

    /**
     * The five timer fields run from 2131231110 to 2131231114, starting one past
     * briroto_thumb_container.
     */
    public static final int briroto_timer_bg = 2131231110;

    public static final int briroto_timer_duration = 2131231111;

    public static final int briroto_timer_g_bg = 2131231112;

    public static final int briroto_timer_g_fill = 2131231113;

    public static final int briroto_timer_thumb = 2131231114;

    /**
     * The toggle keeps the base-then-states layout of the buttons. Its four states are named
     * off_f0, off_f1b, on_f0 and on_f1b and fill 2131231116 to 2131231119, after the base at
     * 2131231115.
     */
    public static final int briroto_toggle_button = 2131231115;

    public static final int briroto_toggle_off_f0 = 2131231116;

    public static final int briroto_toggle_off_f1b = 2131231117;

    public static final int briroto_toggle_on_f0 = 2131231118;

    public static final int briroto_toggle_on_f1b = 2131231119;

    public static final int briroto_x_icon_busy = 2131231120;

    /**
     * Values jump from 2131231120 to 2131231141 here. No id in this class lies between
     * briroto_x_icon_busy and gondola.
     */
    public static final int gondola = 2131231141;

    public static final int google_plus_m = 2131231142;

    public static final int googleg_disabled_color_18 = 2131231143;

    public static final int googleg_standard_color_18 = 2131231144;

    /**
     * green, groomed and groomed1 are blank finals set to 2131231145, 2131231147 and 2131231148.
     * green_s sits between them at 2131231146, which keeps the one-above-base pairing.
     */
    public static final int green;

    public static final int green_s = 2131231146;

    public static final int groomed;

    public static final int groomed1;

    public static final int hamburger = 2131231149;

    /**
     * headindicator gets 2131231150 in the static block, placing it between hamburger at
     * 2131231149 and home at 2131231151.
     */
    public static final int headindicator;

    public static final int home = 2131231151;

    public static final int homecelltransparent = 2131231152;

    /**
     * In the ic_ group every 36dp black icon sits one below its white twin: ic_delete_black_36dp
     * is 2131231154 and ic_delete_white_36dp is 2131231155, and the same holds for gps, help,
     * info, play, refresh, settings and share.
     */
    public static final int ic_arrow_down_24dp = 2131231153;

    public static final int ic_delete_black_36dp = 2131231154;

    public static final int ic_delete_white_36dp = 2131231155;

    /**
     * The blank finals in this group are ic_dialog_alert 2131231156, ic_launcher 2131231163,
     * ic_note 2131231167 and ic_popup_pointer 2131231170. Each falls between the black and white
     * pairs without splitting any of them.
     */
    public static final int ic_dialog_alert;

    public static final int ic_gps_not_fixed_black_36dp = 2131231157;

    public static final int ic_gps_not_fixed_white_36dp = 2131231158;

    public static final int ic_help_outline_black_36dp = 2131231159;

    public static final int ic_help_outline_white_36dp = 2131231160;

    public static final int ic_info_outline_black_36dp = 2131231161;

    public static final int ic_info_outline_white_36dp = 2131231162;

    public static final int ic_launcher;

    public static final int ic_mtrl_chip_checked_black = 2131231164;

    public static final int ic_mtrl_chip_checked_circle = 2131231165;

    public static final int ic_mtrl_chip_close_circle = 2131231166;

    public static final int ic_note;

    public static final int ic_play_circle_outline_black_36dp = 2131231168;

    public static final int ic_play_circle_outline_white_36dp = 2131231169;

    public static final int ic_popup_pointer;

    public static final int ic_refresh_black_36dp = 2131231171;

    public static final int ic_refresh_white_36dp = 2131231172;

    public static final int ic_settings_black_36dp = 2131231173;

    public static final int ic_settings_white_36dp = 2131231174;

    public static final int ic_share_black_36dp = 2131231175;

    public static final int ic_share_white_36dp = 2131231176;

    /**
     * indicator is set to 2131231179 in the static block; 2131231177 and 2131231178 after
     * ic_share_white_36dp belong to no field here.
     */
    public static final int indicator;

    public static final int instagram = 2131231180;

    public static final int instagram_m = 2131231181;

    /**
     * Three ids, 2131231182 to 2131231184, are skipped before internet, and kmldoc then takes
     * 2131231186 from the static block.
     */
    public static final int internet = 2131231185;

    public static final int kmldoc;

    public static final int launch_screen = 2131231187;

    public static final int launch_screen_dark = 2131231188;

    /**
     * location_w at 2131231195 follows a six-id gap after launch_screen_dark. logo, me and more
     * then sit at 2131231196, 2131231199 and 2131231206, with gaps between them as well.
     */
    public static final int location_w = 2131231195;

    public static final int logo;

    public static final int me = 2131231199;

    public static final int more;

    public static final int mtrl_snackbar_background = 2131231207;

    public static final int mtrl_tabs_default_indicator = 2131231208;

    public static final int navigation_empty_icon = 2131231209;

    public static final int news = 2131231210;

    /**
     * Ten consecutive frames: notification_0N is 2131231214 + N, so notification_05 is 2131231214
     * + 5 = 2131231219.
     */
    public static final int notification_00 = 2131231214;

    public static final int notification_01 = 2131231215;

    public static final int notification_02 = 2131231216;

    public static final int notification_03 = 2131231217;

    public static final int notification_04 = 2131231218;

    public static final int notification_05 = 2131231219;

    public static final int notification_06 = 2131231220;

    public static final int notification_07 = 2131231221;

    public static final int notification_08 = 2131231222;

    public static final int notification_09 = 2131231223;

    /**
     * The notification_ names after the numbered frames keep counting from 2131231224 without a
     * gap, through notify_panel_notification_icon_bg at 2131231239.
     */
    public static final int notification_action_background = 2131231224;

    public static final int notification_arrived = 2131231225;

    public static final int notification_bg = 2131231226;

    public static final int notification_bg_low = 2131231227;

    public static final int notification_bg_low_normal = 2131231228;

    public static final int notification_bg_low_pressed = 2131231229;

    public static final int notification_bg_normal = 2131231230;

    public static final int notification_bg_normal_pressed = 2131231231;

    public static final int notification_icon_background = 2131231232;

    public static final int notification_low_battery = 2131231233;

    public static final int notification_received = 2131231234;

    public static final int notification_template_icon_bg = 2131231235;

    public static final int notification_template_icon_low_bg = 2131231236;

    public static final int notification_tile_bg = 2131231237;

    public static final int notification_warning = 2131231238;

    public static final int notify_panel_notification_icon_bg = 2131231239;

    /**
     * openindicator at 2131231240 and the blank final park at 2131231241 lead into park_s at
     * 2131231242.
     */
    public static final int openindicator = 2131231240;

    public static final int park;

    public static final int park_s = 2131231242;

    public static final int picture_frame = 2131231243;

    public static final int pinterest_m = 2131231244;

    public static final int popupbackground = 2131231245;

    public static final int preference_list_divider_material = 2131231246;

    /**
     * pw_default_loading_view_background at 2131231247 is followed by a two-id gap before
     * right_chevron at 2131231250.
     */
    public static final int pw_default_loading_view_background = 2131231247;

    public static final int right_chevron = 2131231250;

    public static final int ropetow = 2131231251;

    /**
     * The four roundedbackground fields run from 2131231252 to 2131231255, ordered as text, so 20
     * comes before 5.
     */
    public static final int roundedbackground20 = 2131231252;

    public static final int roundedbackground5 = 2131231253;

    public static final int roundedbackground_callout = 2131231254;

    public static final int roundedbackground_cell = 2131231255;

    public static final int rtbanner_dark = 2131231256;

    public static final int rtbanner_white = 2131231257;

    /**
     * snowmaking and snowshoe are blank finals at 2131231258 and 2131231259, between
     * rtbanner_white and spinnerbackground.
     */
    public static final int snowmaking;

    public static final int snowshoe;

    public static final int spinnerbackground = 2131231260;

    public static final int splash = 2131231261;

    public static final int splash_background = 2131231262;

    /**
     * Seventeen ids, 2131231263 to 2131231279, lie between splash_background and storebutton.
     */
    public static final int storebutton = 2131231280;

    public static final int storebuttonselected = 2131231281;

    public static final int tbar = 2131231282;

    public static final int testicon = 2131231283;

    public static final int testicon_p = 2131231284;

    /**
     * theme_gps_icon_active takes 2131231285 from the static block, between testicon_p and
     * thinheader.
     */
    public static final int theme_gps_icon_active;

    public static final int thinheader = 2131231286;

    public static final int tooltip_frame_dark = 2131231287;

    public static final int tooltip_frame_light = 2131231288;

    public static final int tracking = 2131231289;

    /**
     * All seven trail fields are blank finals, and their ids are not contiguous. trailclosed is
     * 2131231290 and trailhold 2131231291, trailopen to trailpartopen take 2131231296 to
     * 2131231299, and trailunknown is 2131231302. So 2131231292 to 2131231295, 2131231300 and
     * 2131231301 go to no field here.
     */
    public static final int trailclosed;

    public static final int trailhold;

    public static final int trailopen;

    public static final int trailopenlower;

    public static final int trailopenupper;

    public static final int trailpartopen;

    public static final int trailunknown;

    public static final int tram = 2131231303;

    /**
     * transparent and triple_black, set in the static block to 2131231304 and 2131231305, sit
     * between tram at 2131231303 and triple_black_s at 2131231306.
     */
    public static final int transparent;

    public static final int triple_black;

    public static final int triple_black_s = 2131231306;

    public static final int tumblr_m = 2131231307;

    public static final int twitter = 2131231308;

    public static final int twitter_m = 2131231309;

    /**
     * The widest gap in the class: thirty-one ids, 2131231310 to 2131231340, are skipped before
     * this field.
     */
    public static final int vimeo_m = 2131231341;

    /**
     * yellow is the last blank final, at 2131231346, and yellow_s one above it completes the last
     * of the nine base and _s pairs.
     */
    public static final int yellow;

    public static final int yellow_s = 2131231347;

    /**
     * The final three fields hold the highest ids, ending at 2131231350.
     */
    public static final int yelp_m = 2131231348;

    public static final int youtube = 2131231349;

    public static final int youtube_m = 2131231350;

    static {
        // Runs once when the class is initialised, before any blank final can be read. Each field
        // here must be assigned exactly once or the class fails to compile, so adding or removing
        // a blank final needs a matching line here. The thirty-eight assignments follow
        // declaration order, and their values ascend as well.
        bg_conditions = 2131230819;
        bg_panel = 2131230820;
        black = 2131230851;
        blue = 2131230854;
        camera_movie = 2131230866;
        camera_still = 2131230867;
        divider_listrow = 2131230919;
        double_black = 2131230920;
        double_blue = 2131230922;
        double_green = 2131230924;
        empty_placeholder = 2131230926;
        friendindicator = 2131230975;
        green = 2131231145;
        groomed = 2131231147;
        groomed1 = 2131231148;
        headindicator = 2131231150;
        ic_dialog_alert = 2131231156;
        ic_launcher = 2131231163;
        ic_note = 2131231167;
        ic_popup_pointer = 2131231170;
        indicator = 2131231179;
        kmldoc = 2131231186;
        logo = 2131231196;
        more = 2131231206;
        park = 2131231241;
        snowmaking = 2131231258;
        snowshoe = 2131231259;
        theme_gps_icon_active = 2131231285;
        // The jumps in these values, from 2131231291 to 2131231296 and from 2131231299 to
        // 2131231302, are the gaps in the trail fields.
        trailclosed = 2131231290;
        trailhold = 2131231291;
        trailopen = 2131231296;
        trailopenlower = 2131231297;
        trailopenupper = 2131231298;
        trailpartopen = 2131231299;
        trailunknown = 2131231302;
        transparent = 2131231304;
        triple_black = 2131231305;
        // The last assignment and the highest blank-final id; yellow_s takes the next id,
        // 2131231347.
        yellow = 2131231346;
    }
}
