/*
 * Holds 442 named int constants whose values rise by exactly one, with no gaps or repeats, from
 * 0x7f080007 at the top to 0x7f0801c0 at the bottom. The fields are listed in character order of
 * their names, so a constant's place in the list and its value agree: the n-th name, counting from
 * 0, holds 0x7f080007 + n. Nothing here changes at run time. The class is final, has only static
 * finals, and its one constructor is private. Java copies constant values like these into each
 * class that reads them when that class is built, so a changed value reaches other classes only
 * once they are rebuilt.
 */
package family.locator.find.my.friends;

/**
 * Every member is a static final int with a literal value, so each counts as a compile-time
 * constant. That lets callers use these names in switch case labels. Because all 442 values are
 * distinct, such a switch cannot end up with two labels holding the same number.
 */
public final class R$drawable {
  /**
   * First and lowest value, at position 0. 0x7f080007 is 2131230727 in decimal. All later ids
   * share the high part 0x7f08 and differ only in the low hex digits, which step up by one per
   * field.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080007;

  public static final int abc_action_bar_item_background_material = 0x7f080008;

  public static final int abc_btn_borderless_material = 0x7f080009;

  public static final int abc_btn_check_material = 0x7f08000a;

  public static final int abc_btn_check_material_anim = 0x7f08000b;

  /**
   * Names are compared character by character, so numeric suffixes order as text. _000 sorts
   * before _015 and gets the smaller id: 0x7f08000c against 0x7f08000d.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000c;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000d;

  public static final int abc_btn_colored_material = 0x7f08000e;

  public static final int abc_btn_default_mtrl_shape = 0x7f08000f;

  public static final int abc_btn_radio_material = 0x7f080010;

  public static final int abc_btn_radio_material_anim = 0x7f080011;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080012;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080013;

  /**
   * Text order also governs these suffixes. Here 00001 precedes 00012 because '0' < '1' at the
   * fourth digit, giving 0x7f080014 and 0x7f080015.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080014;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080015;

  public static final int abc_cab_background_internal_bg = 0x7f080016;

  public static final int abc_cab_background_top_material = 0x7f080017;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080018;

  /**
   * Worked position: 0x7f080019 - 0x7f080007 = 0x12, so this is position 18, the nineteenth
   * constant.
   */
  public static final int abc_control_background_material = 0x7f080019;

  public static final int abc_dialog_material_background = 0x7f08001a;

  public static final int abc_edit_text_material = 0x7f08001b;

  public static final int abc_ic_ab_back_material = 0x7f08001c;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001d;

  public static final int abc_ic_clear_material = 0x7f08001e;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001f;

  public static final int abc_ic_go_search_api_material = 0x7f080020;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080021;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080022;

  public static final int abc_ic_menu_overflow_material = 0x7f080023;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080024;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080025;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080026;

  public static final int abc_ic_search_api_material = 0x7f080027;

  public static final int abc_ic_voice_search_api_material = 0x7f080028;

  /**
   * _dark sorts before _light ('d' < 'l'), so each dark/light pair takes two adjacent ids with
   * dark first, here 0x7f080029 then 0x7f08002a. The same holds for the list_pressed, transition,
   * disabled and selector pairs below.
   */
  public static final int abc_item_background_holo_dark = 0x7f080029;

  public static final int abc_item_background_holo_light = 0x7f08002a;

  public static final int abc_list_divider_material = 0x7f08002b;

  public static final int abc_list_divider_mtrl_alpha = 0x7f08002c;

  public static final int abc_list_focused_holo = 0x7f08002d;

  public static final int abc_list_longpressed_holo = 0x7f08002e;

  public static final int abc_list_pressed_holo_dark = 0x7f08002f;

  public static final int abc_list_pressed_holo_light = 0x7f080030;

  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080031;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f080032;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f080033;

  public static final int abc_list_selector_disabled_holo_light = 0x7f080034;

  public static final int abc_list_selector_holo_dark = 0x7f080035;

  public static final int abc_list_selector_holo_light = 0x7f080036;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080037;

  public static final int abc_popup_background_mtrl_mult = 0x7f080038;

  public static final int abc_ratingbar_indicator_material = 0x7f080039;

  public static final int abc_ratingbar_material = 0x7f08003a;

  public static final int abc_ratingbar_small_material = 0x7f08003b;

  /**
   * The five abc_scrubber_ names fill 0x7f08003c through 0x7f080040. control_off comes before
   * control_to_pressed because 'o' < 't', and those come before primary and track.
   */
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003c;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08003d;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08003e;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08003f;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080040;

  public static final int abc_seekbar_thumb_material = 0x7f080041;

  public static final int abc_seekbar_tick_mark_material = 0x7f080042;

  public static final int abc_seekbar_track_material = 0x7f080043;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f080044;

  public static final int abc_spinner_textfield_background_material = 0x7f080045;

  public static final int abc_star_black_48dp = 0x7f080046;

  public static final int abc_star_half_black_48dp = 0x7f080047;

  public static final int abc_switch_thumb_material = 0x7f080048;

  public static final int abc_switch_track_mtrl_alpha = 0x7f080049;

  public static final int abc_tab_indicator_material = 0x7f08004a;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004b;

  public static final int abc_text_cursor_material = 0x7f08004c;

  public static final int abc_text_select_handle_left_mtrl = 0x7f08004d;

  public static final int abc_text_select_handle_middle_mtrl = 0x7f08004e;

  public static final int abc_text_select_handle_right_mtrl = 0x7f08004f;

  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080050;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f080051;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080052;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080053;

  public static final int abc_textfield_search_material = 0x7f080054;

  /**
   * Last name starting abc_. That block spans 0x7f080007 to 0x7f080055, which is 0x55 - 0x07 + 1 =
   * 79 constants.
   */
  public static final int abc_vector_test = 0x7f080055;

  /**
   * The two amu_ names sit between abc_ and avd_ because 'm' falls between 'b' and 'v' as the
   * second letter. They take 0x7f080056 and 0x7f080057.
   */
  public static final int amu_bubble_mask = 0x7f080056;

  public static final int amu_bubble_shadow = 0x7f080057;

  /**
   * avd_hide_password and avd_show_password take 0x7f080058 and 0x7f080059, with hide first since
   * 'h' < 's'.
   */
  public static final int avd_hide_password = 0x7f080058;

  public static final int avd_show_password = 0x7f080059;

  /**
   * This lone name lands at 0x7f08005a. As a second letter, 'a' comes after the 'v' of avd_ only
   * because the first letters differ: 'b' > 'a'. Its second letter 'a' then sorts it ahead of
   * every bg_ name.
   */
  public static final int battery_optimization_clip = 0x7f08005a;

  /**
   * First of the bg_ block, which runs from 0x7f08005b to 0x7f08008b and holds 49 constants.
   */
  public static final int bg_ad_gray = 0x7f08005b;

  public static final int bg_bluetooth_signal = 0x7f08005c;

  public static final int bg_gray_line = 0x7f08005d;

  /**
   * Within the half_fillet names, radius14 precedes radius25 because '1' < '2'. bottom precedes
   * top because 'b' < 't'.
   */
  public static final int bg_half_fillet_bottom_rectangle_radius14_white = 0x7f08005e;

  public static final int bg_half_fillet_bottom_rectangle_radius25_white = 0x7f08005f;

  public static final int bg_half_fillet_top_rectangle_radius25_white = 0x7f080060;

  public static final int bg_rectangle_gray = 0x7f080061;

  public static final int bg_rectangle_line_blue = 0x7f080062;

  /**
   * The radiusNN names sort as text, not by the number. Digits (0x30 to 0x39) come before '_'
   * (0x5F), so radius10 through radius19 all precede radius1_. For example radius19_gray holds
   * 0x7f08006d and radius1_black holds 0x7f08006e.
   */
  public static final int bg_rectangle_radius10_gray = 0x7f080063;

  public static final int bg_rectangle_radius10_gray_no_border = 0x7f080064;

  public static final int bg_rectangle_radius10_white = 0x7f080065;

  public static final int bg_rectangle_radius12_stroke_gray = 0x7f080066;

  public static final int bg_rectangle_radius13_half_white = 0x7f080067;

  public static final int bg_rectangle_radius14_blue = 0x7f080068;

  public static final int bg_rectangle_radius14_gradual_change_green = 0x7f080069;

  public static final int bg_rectangle_radius14_white = 0x7f08006a;

  public static final int bg_rectangle_radius15_blue_half = 0x7f08006b;

  public static final int bg_rectangle_radius16_gray = 0x7f08006c;

  public static final int bg_rectangle_radius19_gray = 0x7f08006d;

  /**
   * The four radius1_ colours, black, green, red and white, take 0x7f08006e through 0x7f080071 in
   * alphabetical order.
   */
  public static final int bg_rectangle_radius1_black = 0x7f08006e;

  public static final int bg_rectangle_radius1_green = 0x7f08006f;

  public static final int bg_rectangle_radius1_red = 0x7f080070;

  public static final int bg_rectangle_radius1_white = 0x7f080071;

  public static final int bg_rectangle_radius20_gradual_change_green = 0x7f080072;

  public static final int bg_rectangle_radius20_white_stroke_blue = 0x7f080073;

  public static final int bg_rectangle_radius25_blue = 0x7f080074;

  /**
   * A name that is a prefix of another sorts first, so radius25_blue (0x7f080074) precedes
   * radius25_blue2 (0x7f080075).
   */
  public static final int bg_rectangle_radius25_blue2 = 0x7f080075;

  public static final int bg_rectangle_radius25_gradual_change_blue = 0x7f080076;

  public static final int bg_rectangle_radius25_gradual_change_green = 0x7f080077;

  public static final int bg_rectangle_radius25_gray = 0x7f080078;

  public static final int bg_rectangle_radius25_red = 0x7f080079;

  public static final int bg_rectangle_radius25_white = 0x7f08007a;

  /**
   * radius2_gray follows every radius25_ name because '_' sorts after the digit '5'. It takes
   * 0x7f08007b, right before radius30 at 0x7f08007c.
   */
  public static final int bg_rectangle_radius2_gray = 0x7f08007b;

  public static final int bg_rectangle_radius30_gradual_change_green = 0x7f08007c;

  public static final int bg_rectangle_radius3_gradual_change_green = 0x7f08007d;

  public static final int bg_rectangle_radius3_gray = 0x7f08007e;

  public static final int bg_rectangle_radius3_white = 0x7f08007f;

  public static final int bg_rectangle_radius4_blue = 0x7f080080;

  public static final int bg_rectangle_radius6_white = 0x7f080081;

  public static final int bg_rectangle_shadow_radius10_white = 0x7f080082;

  public static final int bg_rectangle_top_radius20_white = 0x7f080083;

  /**
   * The plain bg_rectangle_white comes after all bg_rectangle_radius, shadow and top names because
   * 'w' is later than 'r', 's' and 't'.
   */
  public static final int bg_rectangle_white = 0x7f080084;

  public static final int bg_round_gradual_change_green = 0x7f080085;

  public static final int bg_round_red = 0x7f080086;

  public static final int bg_select_member_bottom_sheet = 0x7f080087;

  public static final int bg_sign_in_google = 0x7f080088;

  public static final int bg_sign_in_phone = 0x7f080089;

  public static final int bg_tab_border_selector = 0x7f08008a;

  /**
   * Last bg_ name at 0x7f08008b: 0x8b - 0x5b + 1 = 49, which matches the block size.
   */
  public static final int bg_upgrade = 0x7f08008b;

  /**
   * The btn_ block holds nine constants, 0x7f08008c through 0x7f080094. Each checked/unchecked or
   * off/on pair keeps its plain state before its animation name, because '_m' of _mtrl sorts
   * before '_t' of _to.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f08008c;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08008d;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f08008e;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08008f;

  /**
   * btn_purple_changed sits between the checkbox and radio names because 'p' falls between 'c' and
   * 'r'.
   */
  public static final int btn_purple_changed = 0x7f080090;

  public static final int btn_radio_off_mtrl = 0x7f080091;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080092;

  public static final int btn_radio_on_mtrl = 0x7f080093;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080094;

  /**
   * button_ follows btn_ because the second letters compare 'u' > 't'. The four button_ names take
   * 0x7f080095 through 0x7f080098.
   */
  public static final int button_find_device_checked = 0x7f080095;

  public static final int button_find_device_time = 0x7f080096;

  public static final int button_find_device_unchecked = 0x7f080097;

  public static final int button_select_member_check_box = 0x7f080098;

  /**
   * common_full_open_on_phone precedes all common_google_ names since 'f' < 'g', and takes
   * 0x7f080099.
   */
  public static final int common_full_open_on_phone = 0x7f080099;

  /**
   * 18 common_google_signin_btn_ names fill 0x7f08009a through 0x7f0800ab. icon comes before text,
   * and within each the order is dark, disabled, light, because 'da' < 'di' < 'l'.
   */
  public static final int common_google_signin_btn_icon_dark = 0x7f08009a;

  public static final int common_google_signin_btn_icon_dark_focused = 0x7f08009b;

  public static final int common_google_signin_btn_icon_dark_normal = 0x7f08009c;

  /**
   * _normal precedes _normal_background by the prefix rule, so the two get consecutive ids
   * 0x7f08009c and 0x7f08009d.
   */
  public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f08009d;

  public static final int common_google_signin_btn_icon_disabled = 0x7f08009e;

  public static final int common_google_signin_btn_icon_light = 0x7f08009f;

  public static final int common_google_signin_btn_icon_light_focused = 0x7f0800a0;

  public static final int common_google_signin_btn_icon_light_normal = 0x7f0800a1;

  public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0800a2;

  public static final int common_google_signin_btn_text_dark = 0x7f0800a3;

  public static final int common_google_signin_btn_text_dark_focused = 0x7f0800a4;

  public static final int common_google_signin_btn_text_dark_normal = 0x7f0800a5;

  public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0800a6;

  public static final int common_google_signin_btn_text_disabled = 0x7f0800a7;

  public static final int common_google_signin_btn_text_light = 0x7f0800a8;

  public static final int common_google_signin_btn_text_light_focused = 0x7f0800a9;

  public static final int common_google_signin_btn_text_light_normal = 0x7f0800aa;

  public static final int common_google_signin_btn_text_light_normal_background = 0x7f0800ab;

  /**
   * The six design_ names span 0x7f0800ac through 0x7f0800b1.
   */
  public static final int design_bottom_navigation_item_background = 0x7f0800ac;

  public static final int design_fab_background = 0x7f0800ad;

  public static final int design_ic_visibility = 0x7f0800ae;

  public static final int design_ic_visibility_off = 0x7f0800af;

  public static final int design_password_eye = 0x7f0800b0;

  public static final int design_snackbar_background = 0x7f0800b1;

  /**
   * device_ follows design_ because the third letters compare 'v' > 's'. It takes 0x7f0800b2.
   */
  public static final int device_location_check_box = 0x7f0800b2;

  /**
   * Four divider_ names, 0x7f0800b3 through 0x7f0800b6.
   */
  public static final int divider_horizontal_1dp = 0x7f0800b3;

  public static final int divider_radio_group = 0x7f0800b4;

  public static final int divider_received_love = 0x7f0800b5;

  public static final int divider_selected_member = 0x7f0800b6;

  /**
   * 21 fui_ names fill 0x7f0800b7 through 0x7f0800cb. The eleven fui_ic_ names (up to 0x7f0800c1)
   * come before the ten fui_idp_ names because 'c' < 'd'.
   */
  public static final int fui_ic_anonymous_white_24dp = 0x7f0800b7;

  public static final int fui_ic_apple_white_24dp = 0x7f0800b8;

  public static final int fui_ic_check_circle_black_128dp = 0x7f0800b9;

  public static final int fui_ic_facebook_white_22dp = 0x7f0800ba;

  public static final int fui_ic_github_white_24dp = 0x7f0800bb;

  public static final int fui_ic_googleg_color_24dp = 0x7f0800bc;

  public static final int fui_ic_mail_white_24dp = 0x7f0800bd;

  public static final int fui_ic_microsoft_24dp = 0x7f0800be;

  public static final int fui_ic_phone_white_24dp = 0x7f0800bf;

  public static final int fui_ic_twitter_bird_white_24dp = 0x7f0800c0;

  public static final int fui_ic_yahoo_24dp = 0x7f0800c1;

  /**
   * The ten fui_idp_button_background_ names take 0x7f0800c2 through 0x7f0800cb in alphabetical
   * order of their suffixes.
   */
  public static final int fui_idp_button_background_anonymous = 0x7f0800c2;

  public static final int fui_idp_button_background_apple = 0x7f0800c3;

  public static final int fui_idp_button_background_email = 0x7f0800c4;

  public static final int fui_idp_button_background_facebook = 0x7f0800c5;

  public static final int fui_idp_button_background_github = 0x7f0800c6;

  public static final int fui_idp_button_background_google = 0x7f0800c7;

  public static final int fui_idp_button_background_microsoft = 0x7f0800c8;

  public static final int fui_idp_button_background_phone = 0x7f0800c9;

  public static final int fui_idp_button_background_twitter = 0x7f0800ca;

  public static final int fui_idp_button_background_yahoo = 0x7f0800cb;

  /**
   * googleg_disabled_color_18 and googleg_standard_color_18 take 0x7f0800cc and 0x7f0800cd, after
   * fui_ since 'g' > 'f'.
   */
  public static final int googleg_disabled_color_18 = 0x7f0800cc;

  public static final int googleg_standard_color_18 = 0x7f0800cd;

  /**
   * First of the ic_ block, the largest here with 156 constants from 0x7f0800ce to 0x7f080169.
   * Digits sort before letters, so ic_2d_map and ic_3d_map lead it. Worked: 0x7f0800ce -
   * 0x7f080007 = 0xc7 = 199, so this is position 199 and its decimal value is 2131230926.
   */
  public static final int ic_2d_map = 0x7f0800ce;

  public static final int ic_3d_map = 0x7f0800cf;

  public static final int ic_add_unlimited_circle = 0x7f0800d0;

  public static final int ic_arrow_circle = 0x7f0800d1;

  public static final int ic_arrow_left = 0x7f0800d2;

  /**
   * By the prefix rule, ic_arrow_left at 0x7f0800d2 precedes ic_arrow_left_white at 0x7f0800d3.
   */
  public static final int ic_arrow_left_white = 0x7f0800d3;

  public static final int ic_background_splash = 0x7f0800d4;

  public static final int ic_background_subscribe = 0x7f0800d5;

  public static final int ic_bg_find_devices = 0x7f0800d6;

  public static final int ic_bg_log = 0x7f0800d7;

  public static final int ic_black_round_close = 0x7f0800d8;

  public static final int ic_black_search = 0x7f0800d9;

  public static final int ic_black_spot = 0x7f0800da;

  public static final int ic_blue_add = 0x7f0800db;

  public static final int ic_blue_battery_fill = 0x7f0800dc;

  public static final int ic_blue_bell = 0x7f0800dd;

  public static final int ic_blue_bell_fill = 0x7f0800de;

  public static final int ic_blue_check_mark = 0x7f0800df;

  public static final int ic_blue_edit = 0x7f0800e0;

  public static final int ic_blue_menu = 0x7f0800e1;

  public static final int ic_camera_big = 0x7f0800e2;

  public static final int ic_check_family_location = 0x7f0800e3;

  /**
   * The three ic_checkin_circle_ colours, blue, gray and red, take 0x7f0800e4 through 0x7f0800e6.
   */
  public static final int ic_checkin_circle_blue = 0x7f0800e4;

  public static final int ic_checkin_circle_gray = 0x7f0800e5;

  public static final int ic_checkin_circle_red = 0x7f0800e6;

  /**
   * Seven ic_circle_ names span 0x7f0800e7 through 0x7f0800ed. places_purple precedes point
   * because 'l' < 'o'.
   */
  public static final int ic_circle_company = 0x7f0800e7;

  public static final int ic_circle_custom = 0x7f0800e8;

  public static final int ic_circle_home = 0x7f0800e9;

  public static final int ic_circle_move = 0x7f0800ea;

  public static final int ic_circle_places_purple = 0x7f0800eb;

  public static final int ic_circle_point = 0x7f0800ec;

  public static final int ic_circle_school = 0x7f0800ed;

  public static final int ic_close_grey = 0x7f0800ee;

  public static final int ic_contact_selector = 0x7f0800ef;

  public static final int ic_contacts_blue = 0x7f0800f0;

  public static final int ic_contacts_gray = 0x7f0800f1;

  public static final int ic_copy = 0x7f0800f2;

  public static final int ic_delete = 0x7f0800f3;

  public static final int ic_delete_red = 0x7f0800f4;

  public static final int ic_device = 0x7f0800f5;

  public static final int ic_device_particulars_showmap = 0x7f0800f6;

  public static final int ic_device_particulars_showradar = 0x7f0800f7;

  public static final int ic_device_share_location = 0x7f0800f8;

  /**
   * The four ic_device_signal_ names run green, problem_blue, red, yellow at 0x7f0800f9 through
   * 0x7f0800fc.
   */
  public static final int ic_device_signal_green = 0x7f0800f9;

  public static final int ic_device_signal_problem_blue = 0x7f0800fa;

  public static final int ic_device_signal_red = 0x7f0800fb;

  public static final int ic_device_signal_yellow = 0x7f0800fc;

  public static final int ic_disclosure_indicator = 0x7f0800fd;

  public static final int ic_dot_red = 0x7f0800fe;

  public static final int ic_dotted_line_grey = 0x7f0800ff;

  public static final int ic_drawer = 0x7f080100;

  public static final int ic_edit_gray = 0x7f080101;

  public static final int ic_edit_people = 0x7f080102;

  public static final int ic_emergency_alarm = 0x7f080103;

  public static final int ic_facebook_connect = 0x7f080104;

  /**
   * ic_fackbook follows ic_facebook_connect because 'e' < 'k' at the fourth letter of that word.
   */
  public static final int ic_fackbook = 0x7f080105;

  public static final int ic_finddevice = 0x7f080106;

  public static final int ic_found_airpods = 0x7f080107;

  public static final int ic_google = 0x7f080108;

  public static final int ic_google_connect = 0x7f080109;

  public static final int ic_green_address = 0x7f08010a;

  public static final int ic_green_location = 0x7f08010b;

  public static final int ic_green_phone_account = 0x7f08010c;

  public static final int ic_grey_add = 0x7f08010d;

  public static final int ic_grey_bell = 0x7f08010e;

  public static final int ic_grey_info = 0x7f08010f;

  public static final int ic_grey_lightning = 0x7f080110;

  public static final int ic_grey_people = 0x7f080111;

  public static final int ic_grey_two_people = 0x7f080112;

  public static final int ic_guide_head_pic = 0x7f080113;

  public static final int ic_info_ad = 0x7f080114;

  /**
   * ic_launch_foreground precedes both ic_launcher_ names because, after "launch", '_' (0x5F)
   * sorts before 'e' (0x65).
   */
  public static final int ic_launch_foreground = 0x7f080115;

  public static final int ic_launcher_background = 0x7f080116;

  public static final int ic_launcher_foreground = 0x7f080117;

  public static final int ic_loading_blue = 0x7f080118;

  public static final int ic_local = 0x7f080119;

  public static final int ic_locale_selector = 0x7f08011a;

  public static final int ic_location = 0x7f08011b;

  public static final int ic_location_black = 0x7f08011c;

  public static final int ic_location_histor = 0x7f08011d;

  public static final int ic_location_red = 0x7f08011e;

  public static final int ic_love = 0x7f08011f;

  public static final int ic_low_battery = 0x7f080120;

  public static final int ic_map_blue = 0x7f080121;

  public static final int ic_map_default_avatar = 0x7f080122;

  public static final int ic_map_gray = 0x7f080123;

  public static final int ic_map_location = 0x7f080124;

  public static final int ic_map_route = 0x7f080125;

  public static final int ic_map_selector = 0x7f080126;

  public static final int ic_map_walk = 0x7f080127;

  public static final int ic_map_white = 0x7f080128;

  public static final int ic_messages_blue = 0x7f080129;

  /**
   * Four ic_mtrl_ names, 0x7f08012a through 0x7f08012d. chip_checked_black precedes
   * chip_checked_circle ('b' < 'c').
   */
  public static final int ic_mtrl_checked_circle = 0x7f08012a;

  public static final int ic_mtrl_chip_checked_black = 0x7f08012b;

  public static final int ic_mtrl_chip_checked_circle = 0x7f08012c;

  public static final int ic_mtrl_chip_close_circle = 0x7f08012d;

  public static final int ic_nearby_devices_finder = 0x7f08012e;

  public static final int ic_no_ad_blue = 0x7f08012f;

  public static final int ic_outset_black = 0x7f080130;

  public static final int ic_outset_blue = 0x7f080131;

  public static final int ic_phone_connect = 0x7f080132;

  public static final int ic_phone_number = 0x7f080133;

  /**
   * Nine ic_pic_ names fill 0x7f080134 through 0x7f08013c.
   */
  public static final int ic_pic_allow_all_the_time = 0x7f080134;

  public static final int ic_pic_billing = 0x7f080135;

  public static final int ic_pic_blue = 0x7f080136;

  public static final int ic_pic_blue_bell = 0x7f080137;

  public static final int ic_pic_blue_ok = 0x7f080138;

  public static final int ic_pic_grey_round = 0x7f080139;

  public static final int ic_pic_house = 0x7f08013a;

  public static final int ic_pic_red_heart = 0x7f08013b;

  public static final int ic_pic_red_prompt = 0x7f08013c;

  /**
   * ic_place_alerts and ic_place_green_24dp come before ic_places_blue because '_' (0x5F) sorts
   * before 's' (0x73).
   */
  public static final int ic_place_alerts = 0x7f08013d;

  public static final int ic_place_green_24dp = 0x7f08013e;

  public static final int ic_places_blue = 0x7f08013f;

  public static final int ic_places_gray = 0x7f080140;

  public static final int ic_police = 0x7f080141;

  public static final int ic_power = 0x7f080142;

  /**
   * The same rule orders ic_pr_close, then ic_pr_close_black, then ic_pro_close, at 0x7f080143
   * through 0x7f080145.
   */
  public static final int ic_pr_close = 0x7f080143;

  public static final int ic_pr_close_black = 0x7f080144;

  public static final int ic_pro_close = 0x7f080145;

  public static final int ic_question_mark = 0x7f080146;

  public static final int ic_red_two_people = 0x7f080147;

  public static final int ic_refresh = 0x7f080148;

  public static final int ic_right_back = 0x7f080149;

  /**
   * Seven ic_round_ names span 0x7f08014a through 0x7f080150. green precedes green1 and red
   * precedes red1 by the prefix rule.
   */
  public static final int ic_round_blue = 0x7f08014a;

  public static final int ic_round_green = 0x7f08014b;

  public static final int ic_round_green1 = 0x7f08014c;

  public static final int ic_round_red = 0x7f08014d;

  public static final int ic_round_red1 = 0x7f08014e;

  public static final int ic_round_white = 0x7f08014f;

  public static final int ic_round_white_stroke = 0x7f080150;

  public static final int ic_search = 0x7f080151;

  public static final int ic_search_blue = 0x7f080152;

  public static final int ic_setting_create = 0x7f080153;

  public static final int ic_setting_join = 0x7f080154;

  public static final int ic_setting_selector = 0x7f080155;

  public static final int ic_settings_blue = 0x7f080156;

  public static final int ic_settings_gray = 0x7f080157;

  public static final int ic_share = 0x7f080158;

  public static final int ic_signal = 0x7f080159;

  public static final int ic_sos = 0x7f08015a;

  public static final int ic_star = 0x7f08015b;

  public static final int ic_star_normal = 0x7f08015c;

  /**
   * ic_star at 0x7f08015b precedes ic_star_normal and ic_star_selected by the prefix rule, and
   * normal precedes selected since 'n' < 's'.
   */
  public static final int ic_star_selected = 0x7f08015d;

  public static final int ic_sub_logo = 0x7f08015e;

  public static final int ic_unlimited_blue = 0x7f08015f;

  public static final int ic_update_blue = 0x7f080160;

  public static final int ic_upgrade_cancel_normal = 0x7f080161;

  public static final int ic_upgrade_cancel_pressed = 0x7f080162;

  public static final int ic_user_guide_list_arrow = 0x7f080163;

  public static final int ic_vip = 0x7f080164;

  public static final int ic_white_caution = 0x7f080165;

  public static final int ic_wifi = 0x7f080166;

  public static final int ic_yellow_caution = 0x7f080167;

  public static final int ic_zoom_in = 0x7f080168;

  /**
   * Last ic_ name at 0x7f080169. 0x169 - 0xce + 1 = 156, which matches the block size.
   */
  public static final int ic_zoom_out = 0x7f080169;

  /**
   * The img_ block holds 23 constants from 0x7f08016a to 0x7f080180.
   */
  public static final int img_airpods = 0x7f08016a;

  public static final int img_applewatch = 0x7f08016b;

  public static final int img_bg_add_circle_members = 0x7f08016c;

  public static final int img_bg_check_real_time = 0x7f08016d;

  public static final int img_bg_guide_popup = 0x7f08016e;

  public static final int img_bg_places_family = 0x7f08016f;

  public static final int img_device_bluetooth = 0x7f080170;

  public static final int img_device_compatible = 0x7f080171;

  public static final int img_device_default = 0x7f080172;

  public static final int img_device_headset = 0x7f080173;

  public static final int img_device_move = 0x7f080174;

  public static final int img_facebook = 0x7f080175;

  public static final int img_google = 0x7f080176;

  public static final int img_heart = 0x7f080177;

  public static final int img_ipad = 0x7f080178;

  public static final int img_iphone = 0x7f080179;

  public static final int img_light = 0x7f08017a;

  public static final int img_macbook = 0x7f08017b;

  public static final int img_map_gray = 0x7f08017c;

  public static final int img_save = 0x7f08017d;

  /**
   * img_setting, img_setting_ad_bg and img_settings_camera take 0x7f08017e through 0x7f080180: the
   * prefix first, then '_' before 's'.
   */
  public static final int img_setting = 0x7f08017e;

  public static final int img_setting_ad_bg = 0x7f08017f;

  public static final int img_settings_camera = 0x7f080180;

  /**
   * The seven material_ names, 0x7f080181 through 0x7f080187, sort before mtrl_ because the second
   * letters compare 'a' < 't'.
   */
  public static final int material_ic_calendar_black_24dp = 0x7f080181;

  public static final int material_ic_clear_black_24dp = 0x7f080182;

  public static final int material_ic_edit_black_24dp = 0x7f080183;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f080184;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080185;

  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080186;

  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080187;

  /**
   * Nine mtrl_ names span 0x7f080188 through 0x7f080190.
   */
  public static final int mtrl_dialog_background = 0x7f080188;

  public static final int mtrl_dropdown_arrow = 0x7f080189;

  public static final int mtrl_ic_arrow_drop_down = 0x7f08018a;

  public static final int mtrl_ic_arrow_drop_up = 0x7f08018b;

  public static final int mtrl_ic_cancel = 0x7f08018c;

  public static final int mtrl_ic_error = 0x7f08018d;

  public static final int mtrl_popupmenu_background = 0x7f08018e;

  public static final int mtrl_popupmenu_background_dark = 0x7f08018f;

  public static final int mtrl_tabs_default_indicator = 0x7f080190;

  /**
   * A lone name at 0x7f080191, between mtrl_ and notification_ since 'n' > 'm'.
   */
  public static final int navigation_empty_icon = 0x7f080191;

  /**
   * Eleven notification_ names take 0x7f080192 through 0x7f08019c. notify_ follows them because
   * "notifi" and "notify" differ at 'i' < 'y'.
   */
  public static final int notification_action_background = 0x7f080192;

  public static final int notification_bg = 0x7f080193;

  public static final int notification_bg_low = 0x7f080194;

  /**
   * _low_normal and _low_pressed come right after _low and before notification_bg_normal, because
   * every name sharing the _low prefix sorts as a group.
   */
  public static final int notification_bg_low_normal = 0x7f080195;

  public static final int notification_bg_low_pressed = 0x7f080196;

  public static final int notification_bg_normal = 0x7f080197;

  public static final int notification_bg_normal_pressed = 0x7f080198;

  public static final int notification_icon_background = 0x7f080199;

  public static final int notification_template_icon_bg = 0x7f08019a;

  public static final int notification_template_icon_low_bg = 0x7f08019b;

  public static final int notification_tile_bg = 0x7f08019c;

  /**
   * notify_panel_notification_icon_bg takes 0x7f08019d.
   */
  public static final int notify_panel_notification_icon_bg = 0x7f08019d;

  /**
   * Six permissionx_ names span 0x7f08019e through 0x7f0801a3.
   */
  public static final int permissionx_default_dialog_bg = 0x7f08019e;

  public static final int permissionx_ic_alert = 0x7f08019f;

  public static final int permissionx_ic_install = 0x7f0801a0;

  public static final int permissionx_ic_location = 0x7f0801a1;

  public static final int permissionx_ic_setting = 0x7f0801a2;

  public static final int permissionx_ic_storage = 0x7f0801a3;

  /**
   * push_, splash_ and test_ each contribute one name, at 0x7f0801a4, 0x7f0801a5 and 0x7f0801a6.
   */
  public static final int push_pop_cancel_selector = 0x7f0801a4;

  public static final int splash_bg = 0x7f0801a5;

  public static final int test_custom_background = 0x7f0801a6;

  /**
   * tooltip_frame_dark and tooltip_frame_light take 0x7f0801a7 and 0x7f0801a8.
   */
  public static final int tooltip_frame_dark = 0x7f0801a7;

  public static final int tooltip_frame_light = 0x7f0801a8;

  /**
   * triangular_bottom and triangular_top take 0x7f0801a9 and 0x7f0801aa. tv_tab_selector follows
   * at 0x7f0801ab since 'v' > 'r'.
   */
  public static final int triangular_bottom = 0x7f0801a9;

  public static final int triangular_top = 0x7f0801aa;

  public static final int tv_tab_selector = 0x7f0801ab;

  /**
   * The ucrop_ block holds 19 constants, 0x7f0801ac through 0x7f0801be. ucrop_crop leads because
   * 'c' < 'i' of ucrop_ic_.
   */
  public static final int ucrop_crop = 0x7f0801ac;

  public static final int ucrop_ic_angle = 0x7f0801ad;

  public static final int ucrop_ic_crop = 0x7f0801ae;

  /**
   * Each ucrop_ic_ name precedes its _unselected form by the prefix rule. The same applies to
   * rotate and scale.
   */
  public static final int ucrop_ic_crop_unselected = 0x7f0801af;

  public static final int ucrop_ic_cross = 0x7f0801b0;

  public static final int ucrop_ic_done = 0x7f0801b1;

  public static final int ucrop_ic_next = 0x7f0801b2;

  public static final int ucrop_ic_reset = 0x7f0801b3;

  public static final int ucrop_ic_rotate = 0x7f0801b4;

  public static final int ucrop_ic_rotate_unselected = 0x7f0801b5;

  public static final int ucrop_ic_scale = 0x7f0801b6;

  public static final int ucrop_ic_scale_unselected = 0x7f0801b7;

  /**
   * ucrop_rotate, ucrop_scale and ucrop_shadow_upside follow all ucrop_ic_ names because 'r' and
   * 's' come after 'i'.
   */
  public static final int ucrop_rotate = 0x7f0801b8;

  public static final int ucrop_scale = 0x7f0801b9;

  public static final int ucrop_shadow_upside = 0x7f0801ba;

  public static final int ucrop_vector_ic_crop = 0x7f0801bb;

  public static final int ucrop_vector_loader = 0x7f0801bc;

  public static final int ucrop_vector_loader_animated = 0x7f0801bd;

  public static final int ucrop_wrapper_controls_shape = 0x7f0801be;

  /**
   * verification_edit_bg_focus and _normal take 0x7f0801bf and 0x7f0801c0, with focus first since
   * 'f' < 'n'.
   */
  public static final int verification_edit_bg_focus = 0x7f0801bf;

  /**
   * Last and highest value, at position 441: 0x1c0 - 0x007 = 441, so the list holds 442 constants.
   * In decimal it is 2131231168, well under Integer.MAX_VALUE (2147483647), so every id here is a
   * positive int. Ordering them as signed ints keeps the same order as the names.
   */
  public static final int verification_edit_bg_normal = 0x7f0801c0;

  /**
   * As the only declared constructor, this private one stops Java from adding a public default
   * constructor. An instance would carry no data anyway, since every field is static.
   */
  private R$drawable() {}
}
