/*
 * Holds int constants, one per color resource id, with no methods, declared in ascending order of
 * value. A long contiguous briroto run comes first, followed by a short group of notification,
 * text and ripple colors with gaps between them. As compile-time constants, the values are built
 * into any class that reads them, so that class must be rebuilt to see a changed value.
 */
package app.resources2;

/**
 *  Color resource ids.
 */
public final class ColorIds
{
    /**
     * Each value must equal the id assigned to that color in the packaged resources; a mismatched
     * value resolves to a different color or none. The briroto entries run without gaps from
     * 2131099746 in name order, so the nth is 2131099746 + n - 1; briroto_window_text, the 75th,
     * is 2131099820.
     */
    public static final int briroto_auto_active = 2131099746;
    public static final int briroto_auto_button_text = 2131099747;
    public static final int briroto_auto_disabled = 2131099748;
    public static final int briroto_auto_normal = 2131099749;
    /**
     * Each button text family has six ids in a fixed order: base, _disabled, _enabled, _shadow,
     * _shadow_disabled, _shadow_enabled. The blue family spans 2131099750 to 2131099755, and the
     * plain blue text color follows at 2131099756.
     */
    public static final int briroto_blue_button_text = 2131099750;
    public static final int briroto_blue_button_text_disabled = 2131099751;
    public static final int briroto_blue_button_text_enabled = 2131099752;
    public static final int briroto_blue_button_text_shadow = 2131099753;
    public static final int briroto_blue_button_text_shadow_disabled = 2131099754;
    public static final int briroto_blue_button_text_shadow_enabled = 2131099755;
    public static final int briroto_blue_text = 2131099756;
    public static final int briroto_configurator_prompt = 2131099757;
    public static final int briroto_configurator_value = 2131099758;
    public static final int briroto_contacts_tray_empty_text = 2131099759;
    public static final int briroto_contacts_tray_populated_text = 2131099760;
    /**
     * The grey names sort as text, not as numbers, so grey_35 comes after grey_242 because the
     * character 3 sorts after 2. That makes grey_35 the tenth grey, 2131099770, not the first.
     */
    public static final int briroto_grey_102 = 2131099761;
    public static final int briroto_grey_128 = 2131099762;
    public static final int briroto_grey_148 = 2131099763;
    public static final int briroto_grey_153 = 2131099764;
    public static final int briroto_grey_179 = 2131099765;
    public static final int briroto_grey_188 = 2131099766;
    public static final int briroto_grey_204 = 2131099767;
    public static final int briroto_grey_237 = 2131099768;
    public static final int briroto_grey_242 = 2131099769;
    public static final int briroto_grey_35 = 2131099770;
    public static final int briroto_grey_51 = 2131099771;
    public static final int briroto_grey_77 = 2131099772;
    public static final int briroto_heading_text = 2131099773;
    public static final int briroto_history_add_15_button_text = 2131099774;
    public static final int briroto_history_duration_text = 2131099775;
    public static final int briroto_history_expire_delete_button_text = 2131099776;
    public static final int briroto_history_expired_text = 2131099777;
    public static final int briroto_history_modify_resend_button_text = 2131099778;
    public static final int briroto_history_recipient_text = 2131099779;
    public static final int briroto_history_remaining_text = 2131099780;
    public static final int briroto_history_status_text = 2131099781;
    public static final int briroto_horizontal_rule = 2131099782;
    public static final int briroto_list_pressed_holo_dark = 2131099783;
    public static final int briroto_magenta_text = 2131099784;
    public static final int briroto_map_group_banner_bg = 2131099785;
    public static final int briroto_map_group_banner_text = 2131099786;
    public static final int briroto_map_group_banner_text_shadow = 2131099787;
    /**
     * The twelve map_user colors fill 2131099788 to 2131099799 in name order, which groups them by
     * state: active ids first, then eta, then expired.
     */
    public static final int briroto_map_user_active_sent_label = 2131099788;
    public static final int briroto_map_user_active_sent_text = 2131099789;
    public static final int briroto_map_user_active_speed_text = 2131099790;
    public static final int briroto_map_user_eta_label = 2131099791;
    public static final int briroto_map_user_eta_text = 2131099792;
    public static final int briroto_map_user_expired_sent_label = 2131099793;
    public static final int briroto_map_user_expired_sent_text = 2131099794;
    public static final int briroto_map_user_expired_speed_text = 2131099795;
    public static final int briroto_map_user_horizontal_divider = 2131099796;
    public static final int briroto_map_user_leading_zeros = 2131099797;
    public static final int briroto_map_user_name_text = 2131099798;
    public static final int briroto_map_user_speed_label = 2131099799;
    public static final int briroto_menuitem_text = 2131099800;
    /**
     * The orange family repeats the six-id button text pattern at 2131099801 to 2131099806 and is
     * again followed by its plain text color, at 2131099807.
     */
    public static final int briroto_orange_button_text = 2131099801;
    public static final int briroto_orange_button_text_disabled = 2131099802;
    public static final int briroto_orange_button_text_enabled = 2131099803;
    public static final int briroto_orange_button_text_shadow = 2131099804;
    public static final int briroto_orange_button_text_shadow_disabled = 2131099805;
    public static final int briroto_orange_button_text_shadow_enabled = 2131099806;
    public static final int briroto_orange_text = 2131099807;
    /**
     * Each row color has an _expired twin one id above it: row_even is 2131099808 and
     * row_even_expired is 2131099809, and the odd pair follows at 2131099810 and 2131099811.
     */
    public static final int briroto_row_even = 2131099808;
    public static final int briroto_row_even_expired = 2131099809;
    public static final int briroto_row_odd = 2131099810;
    public static final int briroto_row_odd_expired = 2131099811;
    public static final int briroto_tick_color_primary = 2131099812;
    public static final int briroto_tick_color_secondary = 2131099813;
    /**
     * The white family uses the same six-id pattern at 2131099814 to 2131099819 but has no plain
     * white text color after it, so the next id, 2131099820, belongs to window_text.
     */
    public static final int briroto_white_button_text = 2131099814;
    public static final int briroto_white_button_text_disabled = 2131099815;
    public static final int briroto_white_button_text_enabled = 2131099816;
    public static final int briroto_white_button_text_shadow = 2131099817;
    public static final int briroto_white_button_text_shadow_disabled = 2131099818;
    public static final int briroto_white_button_text_shadow_enabled = 2131099819;
    public static final int briroto_window_text = 2131099820;
    /**
     * The run continues through the fifteen x entries to 2131099835, 90 ids in all. Name order
     * here compares character codes, so uppercase letters sort before the underscore and the
     * underscore before lowercase letters: editText and every editText-prefixed name come before
     * edit_text.
     */
    public static final int briroto_x_blueBadge = 2131099821;
    public static final int briroto_x_blueText = 2131099822;
    public static final int briroto_x_contact_picker_header_bg = 2131099823;
    public static final int briroto_x_contact_picker_header_text = 2131099824;
    public static final int briroto_x_darkGrey = 2131099825;
    public static final int briroto_x_editDisabledText = 2131099826;
    public static final int briroto_x_editText = 2131099827;
    public static final int briroto_x_editTextHighlight = 2131099828;
    public static final int briroto_x_editTextHint = 2131099829;
    public static final int briroto_x_editTextLink = 2131099830;
    public static final int briroto_x_edit_text = 2131099831;
    public static final int briroto_x_lightGrey = 2131099832;
    public static final int briroto_x_popupBackground = 2131099833;
    public static final int briroto_x_redBadge = 2131099834;
    public static final int briroto_x_windowBackground = 2131099835;
    /**
     * Past the briroto run the values jump from 2131099835 to 2131099882, so none of the entries
     * below can be derived from that run. Of these, only the three notification colors, 2131099882
     * to 2131099884, sit next to each other.
     */
    public static final int notification_action_color_filter = 2131099882;
    public static final int notification_icon_bg_color = 2131099883;
    public static final int notification_material_background_media_default_color = 2131099884;
    /**
     * The remaining four colors are spaced out, at 2131099890, 2131099895, 2131099896 and
     * 2131099897, so each value has to be checked on its own.
     */
    public static final int primary_text_default_material_dark = 2131099890;
    public static final int ripple_material_light = 2131099895;
    public static final int secondary_text_default_material_dark = 2131099896;
    public static final int secondary_text_default_material_light = 2131099897;
}
