package com.example.unipack_lib;

public final class R {
    private R() {}

    public static final class xml {
        public static final int gm_provider_paths = 2131558400;

        private xml() {}
    }
    public static final class style {
        public static final int uni_gm_dialog = 2131034502;

        private style() {}
    }
    public static final class string {
        public static final int app_name = 2130968611;
        public static final int camera_permission_cancel = 2130968863;
        public static final int camera_permission_sure = 2130968864;
        public static final int need_camera_permission = 2130968865;
        public static final int permission_tip = 2130968866;
        public static final int uni_gm_f_close = 2130968867;
        public static final int uni_gm_f_close_cancel = 2130968868;
        public static final int uni_gm_f_close_confirm1 = 2130968869;
        public static final int uni_gm_f_close_confirm2 = 2130968870;
        public static final int uni_gm_f_close_sure = 2130968871;

        private string() {}
    }
    public static final class layout {
        public static final int uni_gm_confirm_dialog = 2130903149;
        public static final int uni_gm_float_view = 2130903150;
        public static final int uni_gm_loading_dialog = 2130903151;
        public static final int uni_gm_web_act = 2130903152;

        private layout() {}
    }
    public static final class id {
        public static final int bottom_layout = 2131362126;
        public static final int cancel_tv = 2131362127;
        public static final int confirm1_tv = 2131362128;
        public static final int confirm2_tv = 2131362129;
        public static final int content_view = 2131362130;
        public static final int full_video = 2131362131;
        public static final int icon_iv = 2131362132;
        public static final int icon_red_iv = 2131362133;
        public static final int loading = 2131362134;
        public static final int r_back = 2131362135;
        public static final int r_close = 2131362136;
        public static final int r_forward = 2131362137;
        public static final int r_refresh = 2131362138;
        public static final int right_navigation_bar = 2131362139;
        public static final int sure_tv = 2131362140;
        public static final int t_back = 2131362141;
        public static final int t_close = 2131362142;
        public static final int t_forward = 2131362143;
        public static final int t_refresh = 2131362144;
        public static final int top_navigation_bar = 2131362145;
        public static final int web = 2131362146;

        private id() {}
    }
    public static final class drawable {

        public static final int uni_gm_c = 2130837917;
        public static final int uni_gm_c_p = 2130837918;
        public static final int uni_gm_c_s = 2130837911;
        public static final int uni_gm_f_alert_dialog_bg = 2130837919;
        public static final int uni_gm_f_baoxiang = 2130837920;
        public static final int uni_gm_f_close = 2130837921;
        public static final int uni_gm_f_expand_bg = 2130837922;
        public static final int uni_gm_f_icon = 2130837923;
        public static final int uni_gm_f_icon_press = 2130837924;
        public static final int uni_gm_f_jingling = 2130837925;
        public static final int uni_gm_f_libao = 2130837926;
        public static final int uni_gm_f_luntan = 2130837927;
        public static final int uni_gm_f_red = 2130837928;
        public static final int uni_gm_f_xiaoxi = 2130837929;
        public static final int uni_gm_f_zhuanshu = 2130837930;
        public static final int uni_gm_l_b = 2130837931;
        public static final int uni_gm_l_b_p = 2130837932;
        public static final int uni_gm_l_b_s = 2130837912;
        public static final int uni_gm_l_q = 2130837933;
        public static final int uni_gm_l_q_p = 2130837934;
        public static final int uni_gm_l_q_s = 2130837913;
        public static final int uni_gm_p_b = 2130837935;
        public static final int uni_gm_p_b_p = 2130837936;
        public static final int uni_gm_p_b_s = 2130837914;
        public static final int uni_gm_p_q = 2130837937;
        public static final int uni_gm_p_q_p = 2130837938;
        public static final int uni_gm_p_q_s = 2130837915;
        public static final int uni_gm_r = 2130837939;
        public static final int uni_gm_r_p = 2130837940;
        public static final int uni_gm_r_s = 2130837916;

        private drawable() {}
    }
    public static final class dimen {
        public static final int uni_gm_avloading_wh = 2131296580;
        public static final int uni_gm_f_confirm_dialog_height = 2131296581;
        public static final int uni_gm_f_confirm_dialog_width = 2131296582;
        public static final int uni_gm_f_expand_item_line_height = 2131296583;
        public static final int uni_gm_f_expand_item_line_width = 2131296584;
        public static final int uni_gm_f_expand_item_margin = 2131296585;
        public static final int uni_gm_top_bar_margin = 2131296586;

        private dimen() {}
    }
    public static final class color {
        public static final int uni_gm_text_color = 2131099814;
        public static final int uni_gm_text_focus_color = 2131099815;

        private color() {}
    }
    public static final class array {
        public static final int uni_gm_img_pick_dlg_items = 2131492865;

        private array() {}
    }
}
