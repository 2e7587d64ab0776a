/*
 * Holds integer resource identifiers for dimension values, used to look up sizes and paddings for
 * browser action menus, compat buttons and notifications.
 */
package androidx.browser;

public final class R$dimen {
    /**
     * These two fields have no initializer and get their values in the static block, so unlike the
     * other fields they are not compile-time constants, and code that reads them loads the field
     * at run time instead of inlining the number.
     */
    public static final int browser_actions_context_menu_max_width;
    public static final int browser_actions_context_menu_min_padding;
    /**
     * Identifiers within a group are consecutive: the compat entries run from 2131165316 to
     * 2131165322 and the notification entries run from 2131165635 to 2131165649, one per field in
     * declaration order.
     */
    public static final int compat_button_inset_horizontal_material = 2131165316;
    public static final int compat_button_inset_vertical_material = 2131165317;
    public static final int compat_button_padding_horizontal_material = 2131165318;
    public static final int compat_button_padding_vertical_material = 2131165319;
    public static final int compat_control_corner_material = 2131165320;
    public static final int compat_notification_large_icon_max_height = 2131165321;
    public static final int compat_notification_large_icon_max_width = 2131165322;
    public static final int notification_action_icon_size = 2131165635;
    public static final int notification_action_text_size = 2131165636;
    public static final int notification_big_circle_margin = 2131165637;
    public static final int notification_content_margin_start = 2131165638;
    public static final int notification_large_icon_height = 2131165639;
    public static final int notification_large_icon_width = 2131165640;
    public static final int notification_main_column_padding_top = 2131165641;
    public static final int notification_media_narrow_margin = 2131165642;
    public static final int notification_right_icon_size = 2131165643;
    public static final int notification_right_side_padding_top = 2131165644;
    public static final int notification_small_icon_background_padding = 2131165645;
    public static final int notification_small_icon_size_as_large = 2131165646;
    public static final int notification_subtext_size = 2131165647;
    public static final int notification_top_pad = 2131165648;
    public static final int notification_top_pad_large_text = 2131165649;

    static {
        browser_actions_context_menu_max_width = 2131165270;
        browser_actions_context_menu_min_padding = 2131165271;
    }
}
