/*
 * Holds int constants, one per drawable resource id, with no methods, declared in ascending order
 * of value. Most of the file is one contiguous briroto run whose layout follows from the names:
 * animation frames, five-id button groups, toggle variants and single drawables. The notification
 * drawables after it are spaced with gaps. Like any compile-time constant, each value is built
 * into the classes that read it, and those classes must be rebuilt after a change here.
 */
package app.resources2;

/**
 *  Drawable resource ids.
 */
public final class DrawableIds
{
    /**
     * Each value must equal the id assigned to that drawable in the packaged resources. The
     * briroto entries run without gaps from 2131230994 to 2131231120, 127 ids in name order.
     */
    public static final int briroto_actionbar_bg = 2131230994;
    /**
     * The bar drawables come in bg and fill pairs: blue at 2131230995 and 2131230996, orange at
     * 2131230997 and 2131230998.
     */
    public static final int briroto_bar_blue_bg = 2131230995;
    public static final int briroto_bar_blue_fill = 2131230996;
    public static final int briroto_bar_orange_bg = 2131230997;
    public static final int briroto_bar_orange_fill = 2131230998;
    /**
     * The 59 broadcasting frames are numbered 010001 to 010059 and occupy 2131230999 to
     * 2131231057, so frame n has id 2131230998 + n. Frame 010030, for example, is 2131231028.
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
    /**
     * Because the frame suffix is zero-padded to a fixed width, name order matches frame order.
     * The ids therefore climb by one from frame to frame, without the reordering that unpadded
     * numbers cause in the grey color names.
     */
    public static final int briroto_broadcasting_anim_g_010021 = 2131231019;
    public static final int briroto_broadcasting_anim_g_010022 = 2131231020;
    public static final int briroto_broadcasting_anim_g_010023 = 2131231021;
    public static final int briroto_broadcasting_anim_g_010024 = 2131231022;
    public static final int briroto_broadcasting_anim_g_010025 = 2131231023;
    public static final int briroto_broadcasting_anim_g_010026 = 2131231024;
    public static final int briroto_broadcasting_anim_g_010027 = 2131231025;
    public static final int briroto_broadcasting_anim_g_010028 = 2131231026;
    public static final int briroto_broadcasting_anim_g_010029 = 2131231027;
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
     * The last frame, 010059, is 2131231057, one below the first button id, so the animation and
     * button blocks touch with no gap.
     */
    public static final int briroto_broadcasting_anim_g_010059 = 2131231057;
    /**
     * Each button drawable is followed by its _p0_f0, _p0_f1, _p1_f0 and _p1_f1 variants in that
     * order, at the base id plus 1 to 4. For example, briroto_button_blue_large is 2131231073 and
     * its _p1_f1 is 2131231077.
     */
    public static final int briroto_button_bar_left = 2131231058;
    /**
     * The p0 variants come before p1, and within each the f0 form precedes f1, so for a group with
     * base b the id for p and f is b + 1 + 2p + f. For bar_left p1_f0 that gives 2131231058 + 1 +
     * 2 + 0 = 2131231061.
     */
    public static final int briroto_button_bar_left_p0_f0 = 2131231059;
    public static final int briroto_button_bar_left_p0_f1 = 2131231060;
    public static final int briroto_button_bar_left_p1_f0 = 2131231061;
    public static final int briroto_button_bar_left_p1_f1 = 2131231062;
    public static final int briroto_button_bar_middle = 2131231063;
    public static final int briroto_button_bar_middle_p0_f0 = 2131231064;
    public static final int briroto_button_bar_middle_p0_f1 = 2131231065;
    public static final int briroto_button_bar_middle_p1_f0 = 2131231066;
    public static final int briroto_button_bar_middle_p1_f1 = 2131231067;
    /**
     * Within the first five button groups, the base id of the group at zero-based position k is
     * 2131231058 + 5k; bar_right, at k = 2, is 2131231068.
     */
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
     * These two have no suffixed variants, so the five-id pattern resumes at
     * briroto_button_orange_large, 2131231085.
     */
    public static final int briroto_button_broadcasting_anim = 2131231083;
    public static final int briroto_button_normal = 2131231084;
    /**
     * From here the five-id groups follow 2131231085 + 5k: orange_small at k = 1 is 2131231090,
     * white_large at k = 2 is 2131231095, and white_small at k = 3 is 2131231100.
     */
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
     * After the last button group ends at 2131231104, four single edit drawables with no variants
     * follow at 2131231105 to 2131231108.
     */
    public static final int briroto_edit_clear = 2131231105;
    public static final int briroto_edit_gray_bg = 2131231106;
    public static final int briroto_edit_search = 2131231107;
    public static final int briroto_edit_white_bg = 2131231108;
    /**
     * The thumb container and the five timer drawables take 2131231109 to 2131231114 in name
     * order, with the timer_g pair between timer_duration and timer_thumb.
     */
    public static final int briroto_thumb_container = 2131231109;
    public static final int briroto_timer_bg = 2131231110;
    public static final int briroto_timer_duration = 2131231111;
    public static final int briroto_timer_g_bg = 2131231112;
    public static final int briroto_timer_g_fill = 2131231113;
    public static final int briroto_timer_thumb = 2131231114;
    public static final int briroto_toggle_button = 2131231115;
    /**
     * The toggle variants use f0 and f1b suffixes, off before on, four consecutive ids after
     * briroto_toggle_button.
     */
    public static final int briroto_toggle_off_f0 = 2131231116;
    /**
     * Each toggle state has f0 then f1b, so a state's f0 id is 2131231116 for off and 2131231118
     * for on, with the f1b form one above it.
     */
    public static final int briroto_toggle_off_f1b = 2131231117;
    public static final int briroto_toggle_on_f0 = 2131231118;
    public static final int briroto_toggle_on_f1b = 2131231119;
    /**
     * x_icon_busy is the last id of the briroto run and sorts after every toggle name because x
     * follows t.
     */
    public static final int briroto_x_icon_busy = 2131231120;
    /**
     * The notification drawables start at 2131231224, 104 above the end of the briroto run, and
     * are not contiguous: 2131231225 is skipped before notification_bg.
     */
    public static final int notification_action_background = 2131231224;
    /**
     * notification_bg through notification_icon_background take seven consecutive ids, 2131231226
     * to 2131231232. Both bg_low and bg_normal come directly before their own _normal or _pressed
     * forms.
     */
    public static final int notification_bg = 2131231226;
    public static final int notification_bg_low = 2131231227;
    public static final int notification_bg_low_normal = 2131231228;
    public static final int notification_bg_low_pressed = 2131231229;
    public static final int notification_bg_normal = 2131231230;
    public static final int notification_bg_normal_pressed = 2131231231;
    public static final int notification_icon_background = 2131231232;
    /**
     * Two values are skipped after 2131231232, and then the three template and tile entries run
     * from 2131231235 to 2131231237.
     */
    public static final int notification_template_icon_bg = 2131231235;
    public static final int notification_template_icon_low_bg = 2131231236;
    public static final int notification_tile_bg = 2131231237;
    /**
     * The last entry, 2131231239, again skips one value, so no id in this group can be inferred
     * from its neighbor.
     */
    public static final int notify_panel_notification_icon_bg = 2131231239;
}
