package com.solnelio.android.installer;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int swype_icon_48=0x7f020000;
        public static final int swypelogo=0x7f020001;
    }
    public static final class id {
        public static final int download_button=0x7f05000a;
        public static final int download_page=0x7f050008;
        public static final int label_logo2=0x7f050009;
        public static final int label_password=0x7f050005;
        public static final int label_username=0x7f050003;
        public static final int label_version=0x7f050002;
        public static final int label_welcome=0x7f050001;
        public static final int login_button=0x7f050007;
        public static final int login_page=0x7f050000;
        public static final int success_content=0x7f05000b;
        public static final int txt_password=0x7f050006;
        public static final int txt_username=0x7f050004;
    }
    public static final class layout {
        public static final int login=0x7f030000;
        public static final int success=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040002;
        public static final int build_number=0x7f040000;
        public static final int button_goto_settings=0x7f040017;
        public static final int err_msg_internal_error=0x7f04000f;
        public static final int error_msg_cannot_run_in_emulator=0x7f040010;
        public static final int error_msg_download_failed=0x7f04000b;
        public static final int error_msg_improperesn=0x7f040018;
        public static final int error_msg_install_failed=0x7f040013;
        public static final int error_msg_installer_expired=0x7f04001a;
        public static final int error_msg_loginfailed=0x7f040008;
        public static final int error_msg_maxdownloadreached=0x7f040015;
        public static final int error_msg_network_problem=0x7f040016;
        public static final int error_msg_no_network=0x7f040014;
        public static final int error_msg_nomatchingscreensize=0x7f040019;
        public static final int error_msg_register_failed=0x7f040011;
        public static final int error_msg_swype_already_installed=0x7f04000e;
        public static final int error_msg_title=0x7f040009;
        public static final int label_login=0x7f040003;
        public static final int label_password=0x7f040005;
        public static final int label_start_download=0x7f04000a;
        public static final int label_username=0x7f040004;
        public static final int loading_msg_downloading=0x7f040007;
        public static final int loading_msg_logging_in=0x7f04000c;
        public static final int loading_msg_registering=0x7f040012;
        public static final int loading_title=0x7f040006;
        public static final int permdesc_privatePermission=0x7f04000d;
        public static final int version=0x7f040001;
    }
}
