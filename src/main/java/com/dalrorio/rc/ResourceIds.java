package com.dalrorio.rc;

/**
 * Literal resource IDs; each must equal the value the resource build assigns to the same name, or
 * lookups resolve to a different resource or fail.
 */
public final class ResourceIds {
    public static final class DrawableIds {
        public static final int img_airselfie2 = 2131230913;
        public static final int img_esfun = 2131230914;
        public static final int img_esmore = 2131230915;
        public static final int img_esultra = 2131230916;
    }

    public static final class StringIds {
        public static final int app_name = 2131755061;

        public static final int upd_upload_failed = 2131755422;
        public static final int upd_uploading = 2131755425;
        public static final int upd_op_failed = 2131755417;
        public static final int upd_upload_success_wait = 2131755424;
        public static final int upd_timeout = 2131755420;
        public static final int upd_no_file = 2131755416;
        public static final int upd_finish = 2131755404;
        public static final int upd_finish_rebooting = 2131755405;
        public static final int upd_upload_success = 2131755423;
        public static final int upd_failed = 2131755398;
        public static final int upd_delete_file_failed = 2131755395;
        public static final int upd_delete_file_finish = 2131755396;
        public static final int upd_name_title = 2131755414;
        public static final int upd_name_camera = 2131755411;
        public static final int upd_name_firmware = 2131755412;
        public static final int upd_name_optical_flow = 2131755413;
        public static final int upd_name_united_fw = 2131755415;

        public static final int upd_cam_http_response_failed = 2131755389;
        public static final int upd_cam_startup = 2131755390;
        public static final int upd_cam_waiting = 2131755391;

        public static final int upd_fc_failed = 2131755400;
        public static final int upd_fc_http_response_failed = 2131755401;
        public static final int upd_fc_op_startup = 2131755402;
        public static final int upd_fc_op_waiting = 2131755403;

        public static final int upd_fw_failed = 2131755406;
        public static final int upd_fw_http_response_failed = 2131755407;
        public static final int upd_fw_startup = 2131755408;
        public static final int upd_fw_waiting = 2131755409;
        public static final int upd_power_off_drone = 2131755418;
        public static final int upd_power_off_drone_failed = 2131755419;
    }
}
