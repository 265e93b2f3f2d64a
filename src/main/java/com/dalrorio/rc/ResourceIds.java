/*
 * Constant holder that republishes drawable and string resource IDs from R under identical names,
 * so code in this package can refer to them through one class. Each field only copies the matching
 * R entry, so renaming or removing that resource breaks compilation here. Nothing else is
 * computed.
 */
package com.dalrorio.rc;

import com.melnovio.airselfie2.R;

/**
 * Resource IDs of the drone pictures and firmware-update texts, under the same names as in R.
 */
public final class ResourceIds {
    /**
     * Four drone pictures, one per model name as given.
     */
    public static final class DrawableIds {
        public static final int img_airselfie2 = R.drawable.img_airselfie2;
        public static final int img_esfun = R.drawable.img_esfun;
        public static final int img_esmore = R.drawable.img_esmore;
        public static final int img_esultra = R.drawable.img_esultra;
    }

    /**
     * The app name followed by update texts: general ones first, then groups sharing the upd_cam_,
     * upd_fc_ and upd_fw_ prefixes, and finally the power-off texts.
     */
    public static final class StringIds {
        public static final int app_name = R.string.app_name;

        public static final int upd_upload_failed = R.string.upd_upload_failed;
        public static final int upd_uploading = R.string.upd_uploading;
        public static final int upd_op_failed = R.string.upd_op_failed;
        public static final int upd_upload_success_wait = R.string.upd_upload_success_wait;
        public static final int upd_timeout = R.string.upd_timeout;
        public static final int upd_no_file = R.string.upd_no_file;
        public static final int upd_finish = R.string.upd_finish;
        public static final int upd_finish_rebooting = R.string.upd_finish_rebooting;
        public static final int upd_upload_success = R.string.upd_upload_success;
        public static final int upd_failed = R.string.upd_failed;
        public static final int upd_delete_file_failed = R.string.upd_delete_file_failed;
        public static final int upd_delete_file_finish = R.string.upd_delete_file_finish;
        public static final int upd_name_title = R.string.upd_name_title;
        public static final int upd_name_camera = R.string.upd_name_camera;
        public static final int upd_name_firmware = R.string.upd_name_firmware;
        public static final int upd_name_optical_flow = R.string.upd_name_optical_flow;
        public static final int upd_name_united_fw = R.string.upd_name_united_fw;

        /**
         * Each prefixed group has startup and waiting texts (op_ prefixed for upd_fc_) plus an
         * HTTP response failure text; the upd_fc_ and upd_fw_ groups add a plain failure text.
         */
        public static final int upd_cam_http_response_failed = R.string.upd_cam_http_response_failed;
        public static final int upd_cam_startup = R.string.upd_cam_startup;
        public static final int upd_cam_waiting = R.string.upd_cam_waiting;

        public static final int upd_fc_failed = R.string.upd_fc_failed;
        public static final int upd_fc_http_response_failed = R.string.upd_fc_http_response_failed;
        public static final int upd_fc_op_startup = R.string.upd_fc_op_startup;
        public static final int upd_fc_op_waiting = R.string.upd_fc_op_waiting;

        public static final int upd_fw_failed = R.string.upd_fw_failed;
        public static final int upd_fw_http_response_failed = R.string.upd_fw_http_response_failed;
        public static final int upd_fw_startup = R.string.upd_fw_startup;
        public static final int upd_fw_waiting = R.string.upd_fw_waiting;
        public static final int upd_power_off_drone = R.string.upd_power_off_drone;
        public static final int upd_power_off_drone_failed = R.string.upd_power_off_drone_failed;
    }
}
