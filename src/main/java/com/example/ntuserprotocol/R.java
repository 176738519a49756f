package com.example.ntuserprotocol;

public final class R {
    public static final class style {
        public static final int NeteaseUniSDK = 2131034130;
        public static final int NeteaseUniSDK_AlertDialog = 2131034134;
        public static final int NeteaseUniSDK_AntiAddiction = 2131034140;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme = 2131034141;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme_H13 = 2131034142;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme_H15 = 2131034143;
        public static final int NeteaseUniSDK_FontTheme = 2131034135;
        public static final int NeteaseUniSDK_FontTheme_H15 = 2131034136;
        public static final int NeteaseUniSDK_FontTheme_H16 = 2131034137;
        public static final int NeteaseUniSDK_Shadow = 2131034138;
        public static final int NeteaseUniSDK_Shadow_02 = 2131034139;
        public static final int NeteaseUniSDK_Window = 2131034131;
        public static final int NeteaseUniSDK_Window_02 = 2131034132;
        public static final int NeteaseUniSDK_Window_02_Dialog = 2131034133;
        public static final int unisdk_protocol_dialog = 2131034479;
        public static final int unisdk_webview_dialog = 2131034144;
    }

    public static final class string {
        public static final int app_name = 2130968611;
        public static final int unisdk_alert_dialog_info = 2130968613;
        public static final int unisdk_alert_dialog_positive = 2130968614;
        public static final int unisdk_alert_dialog_tips = 2130968612;
        public static final int unisdk_protocol_accept = 2130968856;
        public static final int unisdk_protocol_confirm = 2130968857;
        public static final int unisdk_protocol_reject = 2130968858;
        public static final int unisdk_protocol_reject_confirm_back = 2130968859;
        public static final int unisdk_protocol_reject_confirm_msg = 2130968860;
        public static final int unisdk_protocol_reject_confirm_ok = 2130968861;
        public static final int unisdk_protocol_title = 2130968862;
    }

    public static final class layout {
        public static final int uni_p_view = 2130903148;
        public static final int unisdk_alert_dialog_view = 2130903057;
        public static final int unisdk_webview_progressdialog = 2130903058;
    }

    public static final class id {
        public static final int progressBar1 = 2131361867;
        public static final int protocol_agree_tv = 2131362055;
        public static final int protocol_center_layout = 2131362056;
        public static final int uni_p_accept_btn = 2131362111;
        public static final int uni_p_accept_ll = 2131362112;
        public static final int uni_p_botttom_layout = 2131362113;
        public static final int uni_p_confirm_btn = 2131362114;
        public static final int uni_p_confirm_ll = 2131362115;
        public static final int uni_p_left_btn = 2131362116;
        public static final int uni_p_logo_iv = 2131362117;
        public static final int uni_p_page_tv = 2131362118;
        public static final int uni_p_reject_btn = 2131362119;
        public static final int uni_p_reject_ll = 2131362120;
        public static final int uni_p_right_btn = 2131362121;
        public static final int uni_p_title_line = 2131362122;
        public static final int uni_p_title_tv = 2131362123;
        public static final int uni_p_top_layout = 2131362124;
        public static final int uni_p_tv = 2131362125;
        public static final int unisdk__alert_btn_divider = 2131361865;
        public static final int unisdk__alert_dialog_footer = 2131361860;
        public static final int unisdk__alert_dialog_selector = 2131361863;
        public static final int unisdk__alert_message = 2131361862;
        public static final int unisdk__alert_negative = 2131361864;
        public static final int unisdk__alert_positive = 2131361866;
        public static final int unisdk__alert_title = 2131361861;
    }

    public static final class drawable {
        public static final int unisdk_alert_dialog__img_bg = 2130837515;
        public static final int unisdk_alert_dialog__negative_btn = 2130837516;
        public static final int unisdk_alert_dialog__negative_btn_normal = 2130837517;
        public static final int unisdk_alert_dialog__negative_btn_pressed = 2130837518;
        public static final int unisdk_alert_dialog__positive_btn = 2130837519;
        public static final int unisdk_alert_dialog__positive_btn_normal = 2130837520;
        public static final int unisdk_alert_dialog__positive_btn_pressed = 2130837521;
        public static final int unisdk_protocol_green_btn_selector = 2130837621;
        public static final int unisdk_protocol_left = 2130837672;
        public static final int unisdk_protocol_left_white = 2130837673;
        public static final int unisdk_protocol_line = 2130837674;
        public static final int unisdk_protocol_logo = 2130837675;
        public static final int unisdk_protocol_logo_envoy = 2130837676;
        public static final int unisdk_protocol_logo_long = 2130837677;
        public static final int unisdk_protocol_red_btn_selector = 2130837622;
        public static final int unisdk_protocol_right = 2130837678;
        public static final int unisdk_protocol_right_white = 2130837679;
        public static final int unisdk_webview_close = 2130837522;
    }

    public static final class dimen {
        public static final int unisdk__anti_addiction_dialog_width = 2131296291;
        public static final int unisdk__anti_addiction_font_13 = 2131296292;
        public static final int unisdk__anti_addiction_font_15 = 2131296293;
        public static final int unisdk__btn_02_height = 2131296287;
        public static final int unisdk__btn_02_width = 2131296286;
        public static final int unisdk__dialog_content_max_height = 2131296283;
        public static final int unisdk__font_h15 = 2131296284;
        public static final int unisdk__font_h16 = 2131296285;
        public static final int unisdk__shadow_btn_02_landscape_height = 2131296288;
        public static final int unisdk__space_10 = 2131296279;
        public static final int unisdk__space_15 = 2131296280;
        public static final int unisdk__space_20 = 2131296281;
        public static final int unisdk__space_5 = 2131296276;
        public static final int unisdk__space_53 = 2131296282;
        public static final int unisdk__space_6 = 2131296277;
        public static final int unisdk__space_9 = 2131296278;
        public static final int unisdk__window_inner_02_height = 2131296290;
        public static final int unisdk__window_inner_02_width = 2131296289;
        public static final int unisdk_protocol_view_bottom_height = 2131296572;
        public static final int unisdk_protocol_view_btn_width = 2131296573;
        public static final int unisdk_protocol_view_top_height = 2131296574;
    }

    public static final class color {
        public static final int unisdk__anti_addiction_font_13 = 2131099659;
        public static final int unisdk__anti_addiction_font_15 = 2131099660;
        public static final int unisdk__font_h15 = 2131099656;
        public static final int unisdk__font_h15_pressed = 2131099657;
        public static final int unisdk__font_h16 = 2131099658;
        public static final int unisdk__transparent = 2131099655;
        public static final int unisdk_alert_dialog__selector_font_h15 = 2131099661;
        public static final int unisdk_protocol_color_dark_green = 2131099808;
        public static final int unisdk_protocol_color_dark_red = 2131099809;
        public static final int unisdk_protocol_color_light_green = 2131099810;
        public static final int unisdk_protocol_color_light_red = 2131099811;
        public static final int unisdk_protocol_color_white = 2131099812;
    }

    public static final class bool {
        public static final int unisdk__config_landscape = 2131230721;
        public static final int unisdk_common_isTablet = 2131230722;
    }
}
