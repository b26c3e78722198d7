package com.tordefen.obdserverlibrary;

/**
 * Fixed IDs of string resources, passed to getString as in the toast classes. They must equal the
 * IDs generated for the app's resources. A mismatch returns a different string or throws
 * Resources.NotFoundException. They are compile-time constants, so they are inlined into every
 * user, and changing one needs those users recompiled.
 */
public final class R {
    public static final class string {
        public static final int action_settings=0x7f09002a;
        public static final int app_name=0x7f090027;
        public static final int common_google_play_services_enable_button=0x7f09000b;
        public static final int common_google_play_services_enable_text=0x7f09000a;
        public static final int common_google_play_services_enable_title=0x7f090009;
        public static final int common_google_play_services_error_notification_requested_by_msg=0x7f090004;
        public static final int common_google_play_services_install_button=0x7f090008;
        public static final int common_google_play_services_install_text_phone=0x7f090006;
        public static final int common_google_play_services_install_text_tablet=0x7f090007;
        public static final int common_google_play_services_install_title=0x7f090005;
        public static final int common_google_play_services_invalid_account_text=0x7f090011;
        public static final int common_google_play_services_invalid_account_title=0x7f090010;
        public static final int common_google_play_services_needs_enabling_title=0x7f090003;
        public static final int common_google_play_services_network_error_text=0x7f09000f;
        public static final int common_google_play_services_network_error_title=0x7f09000e;
        public static final int common_google_play_services_notification_needs_installation_title=0x7f090001;
        public static final int common_google_play_services_notification_needs_update_title=0x7f090002;
        public static final int common_google_play_services_notification_ticker=0x7f090000;
        public static final int common_google_play_services_unknown_issue=0x7f090012;
        public static final int common_google_play_services_unsupported_date_text=0x7f090015;
        public static final int common_google_play_services_unsupported_text=0x7f090014;
        public static final int common_google_play_services_unsupported_title=0x7f090013;
        public static final int common_google_play_services_update_button=0x7f090016;
        public static final int common_google_play_services_update_text=0x7f09000d;
        public static final int common_google_play_services_update_title=0x7f09000c;
        public static final int common_signin_button_text=0x7f090017;
        public static final int common_signin_button_text_long=0x7f090018;
        public static final int copying_new_firmware=0x7f090036;
        public static final int crash_log_completed=0x7f090030;
        public static final int creating_crash_log=0x7f09002f;
        public static final int downloading_new_firmware=0x7f090035;
        public static final int er_copying=0x7f090040;
        public static final int er_downloading=0x7f09003f;
        public static final int er_firmware_failed=0x7f090046;
        public static final int er_fw_not_installed=0x7f090044;
        public static final int er_fw_started=0x7f09002e;
        public static final int er_fw_upgrade=0x7f09003e;
        public static final int er_upgraded=0x7f090045;
        public static final int erasing_flash_memory=0x7f090041;
        public static final int firmware_failed=0x7f09003d;
        public static final int firmware_not_installed=0x7f090039;
        public static final int firmware_ready_to_install=0x7f09003b;
        public static final int firmware_upgraded=0x7f09003a;
        public static final int flashing_er_fw=0x7f090042;
        public static final int flashing_new_firmware=0x7f090037;
        public static final int hello_world=0x7f090029;
        public static final int obd_device_connected=0x7f090032;
        public static final int obd_device_disconnected=0x7f090031;
        public static final int obd_firmware_upgrade_title=0x7f090034;
        public static final int obd_fw_started=0x7f09002d;
        public static final int obd_service=0x7f09002b;
        public static final int obd_service_killed=0x7f090033;
        public static final int service_started=0x7f09002c;
        public static final int title_activity_activate_gps=0x7f090028;
        public static final int turn_key_off=0x7f09003c;
        public static final int verifying_er_fw=0x7f090043;
        public static final int verifying_new_firmware=0x7f090038;
        public static final int wallet_buy_button_place_holder=0x7f090019;
    }
}
