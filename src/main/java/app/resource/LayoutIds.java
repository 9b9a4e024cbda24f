/*
 * Maps layout resource names to fixed int ids, laid out like the drawable table: no state or
 * methods, only public static final int fields set by literals and ascending in declaration order.
 * Every value here is 2131427328 or above, past the largest drawable id 2131165373, so no layout
 * id shown equals a drawable id.
 */
package app.resource;

/**
 * Resource ids of layouts.
 */
public final class LayoutIds {
    /**
     * First run of 28 abc_ fields, consecutive from 2131427328 to 2131427355.
     */
    public static final int abc_action_bar_title_item  = 2131427328;
    public static final int abc_action_bar_up_container  = 2131427329;
    public static final int abc_action_menu_item_layout  = 2131427330;
    public static final int abc_action_menu_layout  = 2131427331;
    public static final int abc_action_mode_bar  = 2131427332;
    public static final int abc_action_mode_close_item_material  = 2131427333;
    public static final int abc_activity_chooser_view  = 2131427334;
    public static final int abc_activity_chooser_view_list_item  = 2131427335;
    public static final int abc_alert_dialog_button_bar_material  = 2131427336;
    public static final int abc_alert_dialog_material  = 2131427337;
    public static final int abc_alert_dialog_title_material  = 2131427338;
    public static final int abc_cascading_menu_item_layout  = 2131427339;
    public static final int abc_dialog_title_material  = 2131427340;
    public static final int abc_expanded_menu_layout  = 2131427341;
    public static final int abc_list_menu_item_checkbox  = 2131427342;
    public static final int abc_list_menu_item_icon  = 2131427343;
    public static final int abc_list_menu_item_layout  = 2131427344;
    public static final int abc_list_menu_item_radio  = 2131427345;
    public static final int abc_popup_menu_header_item_layout  = 2131427346;
    public static final int abc_popup_menu_item_layout  = 2131427347;
    public static final int abc_screen_content_include  = 2131427348;
    public static final int abc_screen_simple  = 2131427349;
    public static final int abc_screen_simple_overlay_action_mode  = 2131427350;
    public static final int abc_screen_toolbar  = 2131427351;
    public static final int abc_search_dropdown_item_icons_2line  = 2131427352;
    public static final int abc_search_view  = 2131427353;
    public static final int abc_select_dialog_material  = 2131427354;
    public static final int abc_tooltip  = 2131427355;
    /**
     * Jumps from 2131427355 to 2131427361, so the five values between have no field in this class.
     */
    public static final int custom_dialog  = 2131427361;
    /**
     * Another jump skips 44 values, 2131427362 to 2131427405; from here the ten remaining fields
     * climb by one to 2131427415.
     */
    public static final int notification_action  = 2131427406;
    public static final int notification_action_tombstone  = 2131427407;
    public static final int notification_template_custom_big  = 2131427408;
    public static final int notification_template_icon_group  = 2131427409;
    public static final int notification_template_part_chronometer  = 2131427410;
    public static final int notification_template_part_time  = 2131427411;
    public static final int select_dialog_item_material  = 2131427412;
    public static final int select_dialog_multichoice_material  = 2131427413;
    public static final int select_dialog_singlechoice_material  = 2131427414;
    /**
     * Largest layout id declared; as with all these fields, the value is inlined into callers at
     * compile time, so renumbering needs them rebuilt.
     */
    public static final int support_simple_spinner_dropdown_item  = 2131427415;
}
