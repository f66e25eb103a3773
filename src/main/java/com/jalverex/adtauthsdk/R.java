package com.jalverex.adtauthsdk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int aas_adt_blue = 0x7f060000;
        public static int aas_black = 0x7f060001;
        public static int aas_grey_back = 0x7f060002;
        public static int aas_grey_text = 0x7f060003;
        public static int aas_link_text = 0x7f060004;
        public static int aas_white = 0x7f060005;
    }

    public static final class drawable {
        private drawable() {}

        public static int aas_cb_checked = 0x7f080001;
        public static int aas_cb_selector = 0x7f080002;
        public static int aas_cb_unchecked = 0x7f080003;
        public static int aas_login_tab_left_selected = 0x7f080004;
        public static int aas_login_tab_left_unselected = 0x7f080005;
        public static int aas_login_tab_right_selected = 0x7f080006;
        public static int aas_login_tab_right_unselected = 0x7f080007;
        public static int aas_tab_layout = 0x7f080008;
        public static int ic_baseline_arrow_back_ios_24 = 0x7f0800a5;
        public static int ic_baseline_arrow_back_ios_24_white = 0x7f0800a6;
        public static int ic_baseline_close_24_white = 0x7f0800a7;
        public static int ic_baseline_error_16 = 0x7f0800a8;
        public static int ico_login_t = 0x7f0800b4;
        public static int ico_sks_logo = 0x7f0800b5;
        public static int icon_login_pass = 0x7f0800b6;
        public static int pw_off = 0x7f0800de;
        public static int pw_on = 0x7f0800df;
        public static int selector_button_pw_view = 0x7f0800ef;
    }

    public static final class id {
        private id() {}

        public static int bt_show_pw = 0x7f0a0070;
        public static int btn_find_id = 0x7f0a0073;
        public static int btn_find_password = 0x7f0a0074;
        public static int btn_login = 0x7f0a0075;
        public static int btn_pass_login = 0x7f0a0077;
        public static int btn_sign_up = 0x7f0a007a;
        public static int btn_t_login = 0x7f0a007b;
        public static int cl_login_auth = 0x7f0a008e;
        public static int cl_login_simple = 0x7f0a008f;
        public static int ctv_auto_login = 0x7f0a009e;
        public static int ctv_store_id = 0x7f0a009f;
        public static int divider_sign_up = 0x7f0a00b1;
        public static int et_id = 0x7f0a00c5;
        public static int et_pw = 0x7f0a00c7;
        public static int fl_loading = 0x7f0a00d3;
        public static int fl_marketing = 0x7f0a00d4;
        public static int fl_result = 0x7f0a00d5;
        public static int fl_tab = 0x7f0a00d6;
        public static int iv_footer = 0x7f0a00fe;
        public static int iv_header = 0x7f0a00ff;
        public static int ll_check = 0x7f0a0111;
        public static int ll_footer = 0x7f0a0112;
        public static int ll_link = 0x7f0a0113;
        public static int ll_tab = 0x7f0a0115;
        public static int ll_title = 0x7f0a0116;
        public static int spacer = 0x7f0a017b;
        public static int til_error = 0x7f0a01a6;
        public static int til_id = 0x7f0a01a7;
        public static int til_pw = 0x7f0a01a8;
        public static int toolbar = 0x7f0a01af;
        public static int tv_app_version = 0x7f0a01b7;
        public static int tv_copyright = 0x7f0a01b8;
        public static int tv_customer_service = 0x7f0a01b9;
        public static int tv_error = 0x7f0a01ba;
        public static int tv_id = 0x7f0a01be;
        public static int tv_login_subtitle = 0x7f0a01c0;
        public static int tv_login_title = 0x7f0a01c1;
        public static int tv_privacy_policy = 0x7f0a01c4;
        public static int tv_pw = 0x7f0a01c6;
        public static int tv_tab_auth = 0x7f0a01c7;
        public static int tv_tab_simple = 0x7f0a01c8;
        public static int tv_toolbar_title = 0x7f0a01ca;
        public static int webview = 0x7f0a01df;
        public static int wv_result = 0x7f0a01eb;
    }

    public static final class layout {
        private layout() {}

        public static int activity_adt_sign_in = 0x7f0d001c;
        public static int activity_adt_sign_in_webview = 0x7f0d001d;
        public static int activity_adt_web = 0x7f0d001e;
        public static int activity_skspass_login = 0x7f0d0028;
        public static int activity_sksuser_info = 0x7f0d0029;
    }

    public static final class string {
        private string() {}

        public static int aas_app_version = 0x7f0f0000;
        public static int adt_login_subtitle = 0x7f0f001c;
        public static int adt_login_title = 0x7f0f001d;
        public static int hello_blank_fragment = 0x7f0f0075;
        public static int sdk_name = 0x7f0f007e;
        public static int sks_customer_service = 0x7f0f0080;
    }

    public static final class style {
        private style() {}

        public static int Theme_ADTAuthSDK = 0x7f1000ff;
    }
}
