package com.example.googleplaysdk_libproject;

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
        public static final int unisdk_webview_dialog = 2131034144;
    }

    public static final class string {
        public static final int not_support_google_iap = 2130969053;
        public static final int unisdk_alert_dialog_info = 2130968613;
        public static final int unisdk_alert_dialog_positive = 2130968614;
        public static final int unisdk_alert_dialog_tips = 2130968612;
    }

    public static final class layout {
        public static final int unisdk_alert_dialog_view = 2130903057;
        public static final int unisdk_webview_progressdialog = 2130903058;
    }

    public static final class id {
        public static final int progressBar1 = 2131361867;
        public static final int unisdk__alert_btn_divider = 2131361865;
        public static final int unisdk__alert_dialog_footer = 2131361860;
        public static final int unisdk__alert_dialog_selector = 2131361863;
        public static final int unisdk__alert_message = 2131361862;
        public static final int unisdk__alert_negative = 2131361864;
        public static final int unisdk__alert_positive = 2131361866;
        public static final int unisdk__alert_title = 2131361861;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837910;
        public static final int unisdk_alert_dialog__img_bg = 2130837515;
        public static final int unisdk_alert_dialog__negative_btn = 2130837516;
        public static final int unisdk_alert_dialog__negative_btn_normal = 2130837517;
        public static final int unisdk_alert_dialog__negative_btn_pressed = 2130837518;
        public static final int unisdk_alert_dialog__positive_btn = 2130837519;
        public static final int unisdk_alert_dialog__positive_btn_normal = 2130837520;
        public static final int unisdk_alert_dialog__positive_btn_pressed = 2130837521;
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
    }

    public static final class color {
        public static final int unisdk__anti_addiction_font_13 = 2131099659;
        public static final int unisdk__anti_addiction_font_15 = 2131099660;
        public static final int unisdk__font_h15 = 2131099656;
        public static final int unisdk__font_h15_pressed = 2131099657;
        public static final int unisdk__font_h16 = 2131099658;
        public static final int unisdk__transparent = 2131099655;
        public static final int unisdk_alert_dialog__selector_font_h15 = 2131099661;
    }

    public static final class bool {
        public static final int unisdk__config_landscape = 2131230721;
        public static final int unisdk_common_isTablet = 2131230722;
    }
}
