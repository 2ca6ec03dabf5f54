package com.fenronia;

public final class R {

  private R() {
  }

  public static final class anim {
    public static int umcsdk_anim_loading = 2130772034;
    public static int yy_fenronia_no_animation = 2130772035;

    private anim() {
    }
  }

  public static final class drawable {
    public static int umcsdk_check_image = 2131231186;
    public static int umcsdk_load_dot_white = 2131231187;
    public static int umcsdk_login_btn_bg = 2131231188;
    public static int umcsdk_mobile_logo = 2131231189;
    public static int umcsdk_return_bg = 2131231190;
    public static int umcsdk_fenronia_authbackground = 2131231191;
    public static int umcsdk_fenronia_btn_normal = 2131231192;
    public static int umcsdk_fenronia_btn_press = 2131231193;
    public static int umcsdk_fenronia_loading_bg = 2131231194;
    public static int umcsdk_fenronia_progress_anim = 2131231195;
    public static int umcsdk_fenronia_progress_bar_states = 2131231196;
    public static int umcsdk_uncheck_image = 2131231197;
    public static int yy_agreement_dialog_bg = 2131231198;
    public static int yy_agreement_primary_button = 2131231199;
    public static int yy_agreement_secondary_button = 2131231200;
    public static int yy_login_button_bg = 2131231201;
    public static int yy_login_page_bg = 2131231202;

    private drawable() {
    }
  }

  public static final class id {
    public static int fenronia_view_authority_finish = 2131297059;
    public static int fenronia_view_baseweb_webview = 2131297060;
    public static int fenronia_view_bt_one_key_login = 2131297061;
    public static int fenronia_view_identify_tv = 2131297062;
    public static int fenronia_view_loading = 2131297063;
    public static int fenronia_view_loading_parent = 2131297064;
    public static int fenronia_view_log_image = 2131297065;
    public static int fenronia_view_login_boby = 2131297066;
    public static int fenronia_view_login_layout = 2131297067;
    public static int fenronia_view_navigationbar_back = 2131297068;
    public static int fenronia_view_navigationbar_back_root = 2131297069;
    public static int fenronia_view_navigationbar_include = 2131297070;
    public static int fenronia_view_navigationbar_title = 2131297071;
    public static int fenronia_view_onkeylogin_loading = 2131297072;
    public static int fenronia_view_privace_cancel = 2131297073;
    public static int fenronia_view_privacy_checkbox = 2131297074;
    public static int fenronia_view_privacy_checkbox_rootlayout = 2131297075;
    public static int fenronia_view_privacy_content = 2131297076;
    public static int fenronia_view_privacy_ensure = 2131297077;
    public static int fenronia_view_privacy_include = 2131297078;
    public static int fenronia_view_privacy_layout = 2131297079;
    public static int fenronia_view_privacy_text = 2131297080;
    public static int fenronia_view_privacy_title = 2131297081;
    public static int fenronia_view_fenronia_navigationbar_root = 2131297082;
    public static int fenronia_view_fenronia_privacy_rootlayout = 2131297083;
    public static int fenronia_view_slogan = 2131297084;
    public static int fenronia_view_tv_per_code = 2131297085;

    private id() {
    }
  }

  public static final class layout {
    public static int layout_fenronia_dialog_privacy = 2131493029;
    public static int layout_fenronia_dialog_privacy_land = 2131493030;
    public static int layout_fenronia_loading_item = 2131493031;
    public static int layout_fenronia_loading_suppressed = 2131493032;
    public static int layout_fenronia_login = 2131493033;
    public static int layout_fenronia_navigationbar_item = 2131493034;
    public static int layout_fenronia_privacy = 2131493035;
    public static int layout_fenronia_privacy_item = 2131493036;

    private layout() {
    }
  }

  public static final class raw {
    public static int keep = 2131689477;

    private raw() {
    }
  }

  public static final class style {
    public static int YYFenroNiaAuthTheme = 2131821697;
    public static int YYFenroNiaCarrierBridgeTheme = 2131821698;
    public static int YYFenroNiaNoAnimation = 2131821699;
    public static int YYFenroNiaPrivacyTheme = 2131821700;

    private style() {
    }
  }
}
