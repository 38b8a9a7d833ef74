package com.evvalin.classroommonitor;

public final class R {
    private R() {}

    public static final class color {
        public static int cm_bg = 2131034160;
        public static int cm_accent = 2131034159;

        private color() {}
    }

    public static final class id {
        public static int btn_open_teacher = 2131230808;
        public static int btn_start_presence = 2131230809;
        public static int btn_stop_presence = 2131230810;
        public static int btn_student = 2131230811;
        public static int btn_teacher = 2131230812;
        public static int mode_subtitle = 2131230965;
        public static int progress = 2131231044;
        public static int text_client_id = 2131231134;
        public static int text_device_name = 2131231135;
        public static int text_status = 2131231139;
        public static int webview = 2131231174;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_mode_select = 2131427357;
        public static int activity_student = 2131427358;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int btn_appear_on_panel = 2131689508;
        public static int btn_open_teacher = 2131689509;
        public static int btn_stop_with_code = 2131689510;
        public static int btn_unlock_confirm = 2131689511;
        public static int device_name_locked_note = 2131689523;
        public static int hint_unlock_code = 2131689530;
        public static int label_client_id = 2131689533;
        public static int label_device_name = 2131689534;
        public static int label_status = 2131689535;
        public static int mode_student = 2131689574;
        public static int mode_student_help = 2131689575;
        public static int mode_subtitle = 2131689576;
        public static int mode_teacher = 2131689577;
        public static int mode_teacher_help = 2131689578;
        public static int notif_channel_presence = 2131689641;
        public static int student_connecting = 2131689654;
        public static int student_help = 2131689655;
        public static int student_placeholder_note = 2131689656;
        public static int student_started = 2131689657;
        public static int student_status_error = 2131689658;
        public static int student_status_idle = 2131689659;
        public static int student_status_online = 2131689660;
        public static int student_stopped = 2131689661;
        public static int student_teacher_closed = 2131689662;
        public static int student_title = 2131689663;
        public static int unlock_code_required = 2131689664;
        public static int unlock_dialog_message = 2131689665;
        public static int unlock_dialog_title = 2131689666;
        public static int unlock_failed = 2131689667;
        public static int unlock_success = 2131689668;

        private string() {}
    }

    public static final class style {
        public static int Theme_ClassroomMonitor = 2131755553;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() {}
    }
}
