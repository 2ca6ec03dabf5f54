package com.syvonix.lib.applet.modules.feedback

/**
 * The kinds of feedback a user picks from the type list: the first eight for a function that does
 * not work, the rest for a complaint. [resName] names the string resource of the label.
 */
enum class FeedbackType(val resName: String) {
    CANT_OPEN_APP("fin_applet_fdbk_type_cant_open_app"),
    APP_FALL_BACK("fin_applet_fdbk_type_app_fall_back"),
    APP_STUCK("fin_applet_fdbk_type_app_stuck"),
    WB_SCREE("fin_applet_fdbk_type_white_screen"),
    CRASH("fin_applet_fdbk_type_crash"),
    SURFACE_MIS("fin_applet_fdbk_type_surface_mis"),
    SURFACE_LOAD_SLOW("fin_applet_fdbk_type_surface_load_slow"),
    OTHER("fin_applet_fdbk_type_other"),
    PORNOGRAPHIC("fin_applet_fdbk_type_pornographic"),
    ERR_GUIDE("fin_applet_fdbk_type_err_guide"),
    HARASS("fin_applet_fdbk_type_harass"),
    FAKE("fin_applet_fdbk_type_fake"),
    SMEAR_CAMPAIGN("fin_applet_fdbk_type_smear_campaign"),
    INCONSISTEN_SVR("fin_applet_fdbk_type_inconsistent_service"),
    ILLEGAL_CRIME("fin_applet_fdbk_type_illegal_crime"),
    TORT("fin_applet_fdbk_type_tort"),
    DISINFORMATION("fin_applet_fdbk_type_disinformation"),
    COLL_PRI_INFO("fin_applet_fdbk_type_collect_private_info"),
    REPORT_OTHER("fin_applet_fdbk_type_report_other")
}
