/*
 * Maps string names to fixed int ids, one public static final int per name, with no methods and no
 * instance state. Most fields get their value inline and so are compile-time constants, which
 * javac copies into every class that reads them. The rest are blank finals whose values come from
 * the static block when the class is initialized, so readers fetch them when their code runs. All
 * the values are distinct and rise strictly in declaration order, from 2131755009 at BikeExplain
 * to 2131755334 at wind_caption1.
 */
package app.drawable;

/** String resource ids. */
@SuppressWarnings("all")
public final class StringIds {
    /**
     * Inline constant: a class that uses StringIds.BikeExplain compiles 2131755009 into its own
     * bytecode. Changing the number here has no effect on that class until it is recompiled too.
     * Fields like this may also serve as switch case labels and annotation values.
     */
    public static final int BikeExplain=2131755009;
    /**
     * Explain and Title fields come in pairs, and in most pairs, as here, the Explain id is
     * exactly one below the Title id (2131755009, 2131755010).
     */
    public static final int BikeTitle=2131755010;
    /**
     * No field in this class holds 2131755011, the value between BikeTitle and CamExplain. Ids
     * here are therefore not contiguous and cannot be reached by adding an offset to a neighbour.
     */
    public static final int CamExplain=2131755012;
    public static final int CamTitle=2131755013;
    /**
     * With a Summer variant the four Conditions ids interleave: Explain 2131755014, ExplainSummer
     * 2131755015, Title 2131755016, TitleSummer 2131755017, so Explain and Title differ by two
     * here, not one.
     */
    public static final int ConditionsExplain=2131755014;
    public static final int ConditionsExplainSummer=2131755015;
    public static final int ConditionsTitle=2131755016;
    public static final int ConditionsTitleSummer=2131755017;
    public static final int ContactsExplain=2131755018;
    public static final int ContactsTitle=2131755019;
    public static final int DealsExplain=2131755020;
    public static final int DealsTitle=2131755021;
    public static final int DiningExplain=2131755022;
    public static final int DiningTitle=2131755023;
    public static final int DirectionsExplain=2131755024;
    public static final int DirectionsTitle=2131755025;
    public static final int EventsExplain=2131755026;
    public static final int EventsTitle=2131755027;
    public static final int FBExplain=2131755028;
    public static final int FBTitle=2131755029;
    /**
     * The sequence skips 2131755030 between FBTitle and HikeExplain.
     */
    public static final int HikeExplain=2131755031;
    public static final int HikeTitle=2131755032;
    public static final int HomeExplain=2131755033;
    public static final int HomeTitle=2131755034;
    public static final int InstagramExplain=2131755035;
    public static final int InstagramTitle=2131755036;
    /**
     * The L-prefixed fields from LCableCar to LTow take ten consecutive ids, 2131755037 through
     * 2131755046, and have no Explain or Title partner.
     */
    public static final int LCableCar=2131755037;
    public static final int LCarpet=2131755038;
    public static final int LChair=2131755039;
    public static final int LConveyor=2131755040;
    public static final int LGondola=2131755041;
    public static final int LPlatter=2131755042;
    public static final int LPoma=2131755043;
    public static final int LRope=2131755044;
    public static final int LTBar=2131755045;
    public static final int LTow=2131755046;
    public static final int LiftsExplain=2131755047;
    public static final int LiftsTitle=2131755048;
    /**
     * 2131755049, between LiftsTitle and LodgingExplain, belongs to no field here.
     */
    public static final int LodgingExplain=2131755050;
    public static final int LodgingTitle=2131755051;
    public static final int MapExplain=2131755052;
    public static final int MapTitle=2131755053;
    /**
     * Four values, 2131755054 to 2131755057, are skipped after MapTitle. The School fields then
     * interleave like the Conditions ones: Explain 2131755058, ExplainSummer 2131755059, Title
     * 2131755060, TitleSummer 2131755061.
     */
    public static final int SchoolExplain=2131755058;
    public static final int SchoolExplainSummer=2131755059;
    public static final int SchoolTitle=2131755060;
    public static final int SchoolTitleSummer=2131755061;
    public static final int SocialMediaExplain=2131755062;
    public static final int SocialMediaTitle=2131755063;
    public static final int StatisticsExplain=2131755064;
    public static final int StatisticsTitle=2131755065;
    public static final int StoreExplain=2131755066;
    public static final int StoreTitle=2131755067;
    public static final int TrackExplain=2131755068;
    public static final int TrackTitle=2131755069;
    public static final int TrailExplain=2131755070;
    /**
     * TrailExplain is 2131755070 but TrailTitle is 2131755072, and no field here holds 2131755071,
     * so the one-apart spacing of the other plain pairs does not hold for Trail.
     */
    public static final int TrailTitle=2131755072;
    public static final int TransportExplain=2131755073;
    public static final int TransportTitle=2131755074;
    public static final int TwitterExplain=2131755075;
    public static final int TwitterTitle=2131755076;
    /**
     * 2131755077 is skipped between TwitterTitle and VillageMapExplain.
     */
    public static final int VillageMapExplain=2131755078;
    public static final int VillageMapTitle=2131755079;
    public static final int YouTubeExplain=2131755080;
    public static final int YouTubeTitle=2131755081;
    /**
     * The abc_ fields run without a break from 2131755082 to 2131755108, twenty-seven ids in all.
     */
    public static final int abc_action_bar_home_description=2131755082;
    public static final int abc_action_bar_up_description=2131755083;
    public static final int abc_action_menu_overflow_description=2131755084;
    public static final int abc_action_mode_done=2131755085;
    public static final int abc_activity_chooser_view_see_all=2131755086;
    public static final int abc_activitychooserview_choose_application=2131755087;
    public static final int abc_capital_off=2131755088;
    public static final int abc_capital_on=2131755089;
    public static final int abc_menu_alt_shortcut_label=2131755090;
    public static final int abc_menu_ctrl_shortcut_label=2131755091;
    public static final int abc_menu_delete_shortcut_label=2131755092;
    public static final int abc_menu_enter_shortcut_label=2131755093;
    public static final int abc_menu_function_shortcut_label=2131755094;
    public static final int abc_menu_meta_shortcut_label=2131755095;
    public static final int abc_menu_shift_shortcut_label=2131755096;
    public static final int abc_menu_space_shortcut_label=2131755097;
    public static final int abc_menu_sym_shortcut_label=2131755098;
    public static final int abc_prepend_shortcut_label=2131755099;
    public static final int abc_search_hint=2131755100;
    public static final int abc_searchview_description_clear=2131755101;
    public static final int abc_searchview_description_query=2131755102;
    public static final int abc_searchview_description_search=2131755103;
    public static final int abc_searchview_description_submit=2131755104;
    public static final int abc_searchview_description_voice=2131755105;
    public static final int abc_shareactionprovider_share_with=2131755106;
    public static final int abc_shareactionprovider_share_with_application=2131755107;
    public static final int abc_toolbar_collapse_description=2131755108;
    /**
     * This is the first blank final: it is declared without a value and gets 2131755109 in the
     * static block, which keeps it out of the compile-time constants. Other classes therefore read
     * it when their code runs rather than inlining it, and it cannot be a switch case label or an
     * annotation element value.
     */
    public static final int app_enum;
    /**
     * app_name is also a blank final, set to 2131755110 in the static block, so declaration order
     * and id order still agree: abc_toolbar_collapse_description 2131755108, app_enum 2131755109,
     * app_name 2131755110, app_packageName 2131755111.
     */
    public static final int app_name;
    public static final int app_packageName=2131755111;
    /**
     * app_urlScheme takes 2131755112 from the static block, the only value between the inline
     * app_packageName and appbar_scrolling_view_behavior.
     */
    public static final int app_urlScheme;
    public static final int appbar_scrolling_view_behavior=2131755113;
    public static final int arrived_at_destination=2131755114;
    public static final int auth_fileName=2131755115;
    public static final int auth_mimeType=2131755116;
    public static final int biking_name=2131755117;
    public static final int bottom_sheet_behavior=2131755118;
    /**
     * The five blank finals from c_temp_caption to cfile take the run 2131755119 through
     * 2131755123 in the static block. This fills the space between bottom_sheet_behavior at
     * 2131755118 and character_counter_content_description at 2131755124.
     */
    public static final int c_temp_caption;
    public static final int c_visibility_caption;
    public static final int c_weather_caption;
    public static final int c_wind_caption;
    public static final int cfile;
    public static final int character_counter_content_description=2131755124;
    public static final int character_counter_pattern=2131755125;
    public static final int click_to_expire=2131755126;
    public static final int click_to_reply=2131755127;
    public static final int click_to_view=2131755128;
    /**
     * The common_ fields cover 2131755129 through 2131755146 without a break, eighteen ids.
     */
    public static final int common_google_play_services_enable_button=2131755129;
    public static final int common_google_play_services_enable_text=2131755130;
    public static final int common_google_play_services_enable_title=2131755131;
    public static final int common_google_play_services_install_button=2131755132;
    public static final int common_google_play_services_install_text=2131755133;
    public static final int common_google_play_services_install_title=2131755134;
    public static final int common_google_play_services_notification_channel_name=2131755135;
    public static final int common_google_play_services_notification_ticker=2131755136;
    public static final int common_google_play_services_unknown_issue=2131755137;
    public static final int common_google_play_services_unsupported_text=2131755138;
    public static final int common_google_play_services_update_button=2131755139;
    public static final int common_google_play_services_update_text=2131755140;
    public static final int common_google_play_services_update_title=2131755141;
    public static final int common_google_play_services_updating_text=2131755142;
    public static final int common_google_play_services_wear_update_text=2131755143;
    public static final int common_open_on_phone=2131755144;
    public static final int common_signin_button_text=2131755145;
    public static final int common_signin_button_text_long=2131755146;
    public static final int copy=2131755147;
    public static final int default_unit=2131755148;
    public static final int default_web_client_id=2131755149;
    public static final int drawer_close=2131755150;
    public static final int drawer_open=2131755151;
    public static final int expand_button_title=2131755152;
    public static final int fab_transformation_scrim_behavior=2131755153;
    public static final int fab_transformation_sheet_behavior=2131755154;
    public static final int facebook_application_id=2131755155;
    public static final int facebook_login_protocol_scheme=2131755156;
    public static final int fcm_fallback_notification_channel_label=2131755157;
    /**
     * firebase_web_host is 2131755159. No field here holds 2131755158, which follows
     * fcm_fallback_notification_channel_label.
     */
    public static final int firebase_web_host=2131755159;
    /**
     * The fui_ fields form one unbroken run from 2131755160 to 2131755249, ninety ids in
     * declaration order.
     */
    public static final int fui_accessibility_logo=2131755160;
    public static final int fui_auto_verified=2131755161;
    public static final int fui_button_text_save=2131755162;
    public static final int fui_button_text_send=2131755163;
    public static final int fui_cancel=2131755164;
    public static final int fui_confirm_recovery_body=2131755165;
    public static final int fui_continue=2131755166;
    public static final int fui_continue_phone_login=2131755167;
    public static final int fui_default_toolbar_title=2131755168;
    public static final int fui_email_account_creation_error=2131755169;
    public static final int fui_email_field_name=2131755170;
    public static final int fui_email_hint=2131755171;
    public static final int fui_email_link_confirm_email_header=2131755172;
    public static final int fui_email_link_confirm_email_message=2131755173;
    public static final int fui_email_link_cross_device_linking_text=2131755174;
    public static final int fui_email_link_cross_device_sign_in_button_text=2131755175;
    public static final int fui_email_link_different_anonymous_user_header=2131755176;
    public static final int fui_email_link_different_anonymous_user_message=2131755177;
    public static final int fui_email_link_dismiss_button=2131755178;
    public static final int fui_email_link_email_sent=2131755179;
    public static final int fui_email_link_header=2131755180;
    public static final int fui_email_link_invalid_link_header=2131755181;
    public static final int fui_email_link_invalid_link_message=2131755182;
    public static final int fui_email_link_resend=2131755183;
    public static final int fui_email_link_trouble_getting_email_header=2131755184;
    public static final int fui_email_link_trouble_getting_email_resend_solution=2131755185;
    public static final int fui_email_link_trouble_getting_possible_fixes=2131755186;
    public static final int fui_email_link_wrong_device_header=2131755187;
    public static final int fui_email_link_wrong_device_message=2131755188;
    public static final int fui_enter_confirmation_code=2131755189;
    public static final int fui_error_email_does_not_exist=2131755190;
    public static final int fui_error_invalid_password=2131755191;
    public static final int fui_error_quota_exceeded=2131755192;
    public static final int fui_error_session_expired=2131755193;
    public static final int fui_error_too_many_attempts=2131755194;
    public static final int fui_error_unknown=2131755195;
    public static final int fui_idp_name_email=2131755196;
    public static final int fui_idp_name_facebook=2131755197;
    public static final int fui_idp_name_github=2131755198;
    public static final int fui_idp_name_google=2131755199;
    public static final int fui_idp_name_phone=2131755200;
    public static final int fui_idp_name_twitter=2131755201;
    public static final int fui_incorrect_code_dialog_body=2131755202;
    public static final int fui_invalid_email_address=2131755203;
    public static final int fui_invalid_phone_number=2131755204;
    public static final int fui_missing_email_address=2131755205;
    public static final int fui_name_hint=2131755206;
    public static final int fui_next_default=2131755207;
    public static final int fui_password_hint=2131755208;
    public static final int fui_password_recovery_body=2131755209;
    public static final int fui_phone_hint=2131755210;
    public static final int fui_privacy_policy=2131755211;
    public static final int fui_progress_dialog_checking_accounts=2131755212;
    public static final int fui_progress_dialog_loading=2131755213;
    public static final int fui_progress_dialog_sending=2131755214;
    public static final int fui_progress_dialog_signing_in=2131755215;
    public static final int fui_progress_dialog_signing_up=2131755216;
    public static final int fui_required_field=2131755217;
    public static final int fui_resend_code=2131755218;
    public static final int fui_resend_code_in=2131755219;
    public static final int fui_sign_in_anonymously=2131755220;
    public static final int fui_sign_in_default=2131755221;
    public static final int fui_sign_in_with_email=2131755222;
    public static final int fui_sign_in_with_facebook=2131755223;
    public static final int fui_sign_in_with_github=2131755224;
    public static final int fui_sign_in_with_google=2131755225;
    public static final int fui_sign_in_with_phone=2131755226;
    public static final int fui_sign_in_with_phone_number=2131755227;
    public static final int fui_sign_in_with_twitter=2131755228;
    public static final int fui_sms_terms_of_service=2131755229;
    public static final int fui_sms_terms_of_service_and_privacy_policy_extended=2131755230;
    public static final int fui_terms_of_service=2131755231;
    public static final int fui_title_confirm_recover_password=2131755232;
    public static final int fui_title_recover_password_activity=2131755233;
    public static final int fui_title_register_email=2131755234;
    public static final int fui_title_welcome_back_idp_prompt=2131755235;
    public static final int fui_title_welcome_back_password_prompt=2131755236;
    public static final int fui_tos_and_pp=2131755237;
    public static final int fui_tos_and_pp_footer=2131755238;
    public static final int fui_trouble_signing_in=2131755239;
    public static final int fui_verify_phone_number=2131755240;
    public static final int fui_verify_phone_number_title=2131755241;
    public static final int fui_verify_your_phone_title=2131755242;
    public static final int fui_verifying=2131755243;
    public static final int fui_welcome_back_email_header=2131755244;
    public static final int fui_welcome_back_email_link_header=2131755245;
    public static final int fui_welcome_back_email_link_prompt_body=2131755246;
    public static final int fui_welcome_back_idp_header=2131755247;
    public static final int fui_welcome_back_idp_prompt=2131755248;
    public static final int fui_welcome_back_password_prompt_body=2131755249;
    /**
     * Two values, 2131755250 and 2131755251, are skipped before github_client_id.
     */
    public static final int github_client_id=2131755252;
    public static final int github_client_secret=2131755253;
    /**
     * The thirteen briroto_ fields span 2131755254 to 2131755266 without a break.
     */
    public static final int briroto_gdpr_accept=2131755254;
    /**
     * briroto_gdpr_message is assigned 2131755255 in the static block, between the inline
     * briroto_gdpr_accept and briroto_time_picker_button.
     */
    public static final int briroto_gdpr_message;
    public static final int briroto_time_picker_button=2131755256;
    public static final int briroto_time_picker_expires_at=2131755257;
    public static final int briroto_time_picker_no_expire_time=2131755258;
    public static final int briroto_timer_check_in=2131755259;
    public static final int briroto_timer_expire_now=2131755260;
    public static final int briroto_timer_hour=2131755261;
    public static final int briroto_timer_hours=2131755262;
    public static final int briroto_timer_minute=2131755263;
    public static final int briroto_timer_minutes=2131755264;
    public static final int briroto_timer_slide_to_set=2131755265;
    public static final int briroto_was_received=2131755266;
    /**
     * google_projectNumber is a blank final set to 2131755270 in the static block. The three
     * values before it, 2131755267 to 2131755269, and the one after it, 2131755271, belong to no
     * field here.
     */
    public static final int google_projectNumber;
    public static final int group_invitation_was_received=2131755272;
    public static final int hide_bottom_view_on_scroll_behavior=2131755273;
    public static final int hiking_name=2131755274;
    public static final int liabilityRelease=2131755275;
    public static final int low_battey_warning=2131755276;
    public static final int meterUnit=2131755277;
    public static final int mtrl_chip_close_icon_content_description=2131755278;
    public static final int no_active_glympses=2131755279;
    public static final int no_network_connection=2131755280;
    public static final int not_set=2131755281;
    public static final int outsideArea=2131755282;
    /**
     * outsideMapArea gets 2131755283 from the static block, one above the inline outsideArea, so
     * the pair keeps the one-apart spacing even though only one of them is a compile-time
     * constant.
     */
    public static final int outsideMapArea;
    public static final int password_toggle_content_description=2131755284;
    public static final int path_password_eye=2131755285;
    public static final int path_password_eye_mask_strike_through=2131755286;
    public static final int path_password_eye_mask_visible=2131755287;
    public static final int path_password_strike_through=2131755288;
    /**
     * From here to prefUnitTitle the pref fields come in Summary-then-title pairs, and the second
     * id of each pair is one above the first. Every Summary is inline. The second field of each
     * pair is a blank final assigned in the static block, except prefFeedRefreshTitle and
     * prefSystemSettingsTitle, which are inline.
     */
    public static final int prefAnalyticsSummary=2131755289;
    public static final int prefAnalyticsTitle;
    public static final int prefFeedRefreshSummary=2131755291;
    public static final int prefFeedRefreshTitle=2131755292;
    public static final int prefLogBatterySummary=2131755293;
    public static final int prefLogBatteryTtitle;
    public static final int prefLogSuspendSummary=2131755295;
    public static final int prefLogSuspendTtile;
    public static final int prefNotificationSummary=2131755297;
    public static final int prefNotificationsTitle;
    public static final int prefSeasonSummary=2131755299;
    public static final int prefSeasonTitle;
    public static final int prefStorageSummary=2131755301;
    public static final int prefStorageTitle;
    public static final int prefSystemSettingsSummary=2131755303;
    public static final int prefSystemSettingsTitle=2131755304;
    public static final int prefUnitSummary=2131755305;
    public static final int prefUnitTitle;
    public static final int preference_copied=2131755307;
    /**
     * push_channelID is 2131755309. No field here holds 2131755308, which follows
     * preference_copied.
     */
    public static final int push_channelID=2131755309;
    public static final int rate_limited=2131755310;
    public static final int remaining_details=2131755311;
    public static final int remaining_title=2131755312;
    public static final int remaining_title_briroto=2131755313;
    /**
     * replayRate is a blank final (2131755314), so callers outside this class read it when their
     * code runs. A change here reaches them without recompiling, unlike the inline neighbours
     * remaining_title_briroto and reply_with_a_briroto.
     */
    public static final int replayRate;
    public static final int reply_with_a_briroto=2131755315;
    public static final int request_was_received=2131755316;
    public static final int search_menu_title=2131755317;
    /**
     * season, set to 2131755318 in the static block, lies between the inline search_menu_title at
     * 2131755317 and set_preferences at 2131755319.
     */
    public static final int season;
    public static final int set_preferences=2131755319;
    /**
     * snow_location0 and snow_location1 get the consecutive ids 2131755320 and 2131755321 from the
     * static block.
     */
    public static final int snow_location0;
    public static final int snow_location1;
    public static final int status_bar_notification_info_overflow=2131755322;
    public static final int summary_collapsed_preference_list=2131755323;
    public static final int summerOutsideArea=2131755324;
    /**
     * summerOutsideMapArea, set to 2131755325 in the static block, is one above the inline
     * summerOutsideArea, matching the spacing of outsideArea and outsideMapArea.
     */
    public static final int summerOutsideMapArea;
    /**
     * The three temp_caption fields take 2131755326, 2131755327 and 2131755328 in the static
     * block, in suffix order.
     */
    public static final int temp_caption0;
    public static final int temp_caption1;
    public static final int temp_caption2;
    public static final int trails_name=2131755329;
    public static final int twitter_consumer_key=2131755330;
    public static final int twitter_consumer_secret=2131755331;
    public static final int v7_preference_off=2131755332;
    public static final int v7_preference_on=2131755333;
    /**
     * wind_caption1 holds the highest id in the class, 2131755334.
     */
    public static final int wind_caption1;

    static {
        // This block runs once, when the JVM initializes StringIds, for example on another class's
        // first read of a blank final. Reading an inline constant does not trigger it, because
        // javac has already copied that value. Each of the 27 blank finals above must be assigned
        // here exactly once, or the class does not compile. The assignments run top to bottom in
        // rising id order and end with wind_caption1.
        app_enum=2131755109;
        app_name=2131755110;
        app_urlScheme=2131755112;
        c_temp_caption=2131755119;
        c_visibility_caption=2131755120;
        c_weather_caption=2131755121;
        c_wind_caption=2131755122;
        cfile=2131755123;
        briroto_gdpr_message=2131755255;
        google_projectNumber=2131755270;
        outsideMapArea=2131755283;
        prefAnalyticsTitle=2131755290;
        prefLogBatteryTtitle=2131755294;
        prefLogSuspendTtile=2131755296;
        prefNotificationsTitle=2131755298;
        prefSeasonTitle=2131755300;
        prefStorageTitle=2131755302;
        prefUnitTitle=2131755306;
        replayRate=2131755314;
        season=2131755318;
        snow_location0=2131755320;
        snow_location1=2131755321;
        summerOutsideMapArea=2131755325;
        temp_caption0=2131755326;
        temp_caption1=2131755327;
        temp_caption2=2131755328;
        wind_caption1=2131755334;
    }
}
