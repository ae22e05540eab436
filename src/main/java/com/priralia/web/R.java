package com.priralia.web;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        /** com.priralia.web:color/ic_launcher_background */
        public static int ic_launcher_background = 0x7f05006d;
    }

    public static final class drawable {
        private drawable() {}
        /** com.priralia.web:drawable/splash */
        public static int splash = 0x7f070101;
        /** com.priralia.web:drawable/ic_launcher_background */
        public static int ic_launcher_background = 0x7f0700ab;
        /** com.priralia.web:drawable/ic_launcher_foreground */
        public static int ic_launcher_foreground = 0x7f0700ac;
        /** com.priralia.web:drawable/dm_widget_bg */
        public static int dm_widget_bg = 0x7f07009c;
    }

    public static final class mipmap {
        private mipmap() {}
        /** com.priralia.web:mipmap/ic_launcher */
        public static int ic_launcher = 0x7f0d0001;
        /** com.priralia.web:mipmap/ic_launcher_foreground */
        public static int ic_launcher_foreground = 0x7f0d0002;
        /** com.priralia.web:mipmap/ic_launcher_round */
        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class id {
        private id() {}
        /** com.priralia.web:id/dm_widget_city */
        public static int dm_widget_city = 0x7f0800ad;
        /** com.priralia.web:id/dm_widget_title */
        public static int dm_widget_title = 0x7f0800b9;
        public static int dm_widget_asr_name = 0x7f0800ab;
        public static int dm_widget_asr_time = 0x7f0800ac;
        public static int dm_widget_date = 0x7f0800ae;
        public static int dm_widget_dhuhr_name = 0x7f0800af;
        public static int dm_widget_dhuhr_time = 0x7f0800b0;
        public static int dm_widget_fajr_name = 0x7f0800b1;
        public static int dm_widget_fajr_time = 0x7f0800b2;
        public static int dm_widget_footer = 0x7f0800b3;
        public static int dm_widget_isha_name = 0x7f0800b4;
        public static int dm_widget_isha_time = 0x7f0800b5;
        public static int dm_widget_maghrib_name = 0x7f0800b6;
        public static int dm_widget_maghrib_time = 0x7f0800b7;
        public static int dm_widget_root = 0x7f0800b8;
    }

    public static final class layout {
        private layout() {}
        /** com.priralia.web:layout/activity_main */
        public static int activity_main = 0x7f0b001e;
        /** com.priralia.web:layout/dm_widget_prayer */
        public static int dm_widget_prayer = 0x7f0b0030;
    }

    public static final class raw {
        private raw() {}
        /** com.priralia.web:raw/azan */
        public static int azan = 0x7f0f0000;
    }

    public static final class string {
        private string() {}
        /** com.priralia.web:string/app_name */
        public static int app_name = 0x7f10001c;
        /** com.priralia.web:string/title_activity_main */
        public static int title_activity_main = 0x7f1000c9;
        public static int custom_url_scheme = 0x7f100040;
        public static int gcm_defaultSenderId = 0x7f100047;
        public static int google_api_key = 0x7f100048;
        public static int google_app_id = 0x7f100049;
        public static int google_crash_reporting_api_key = 0x7f10004a;
        public static int google_storage_bucket = 0x7f10004b;
        public static int package_name = 0x7f1000bb;
        public static int project_id = 0x7f1000c1;
    }

    public static final class style {
        private style() {}
        /** com.priralia.web:style/AppTheme.NoActionBarLaunch */
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
        /** com.priralia.web:style/AppTheme.NoActionBar */
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme = 0x7f11000b;
    }

    public static final class xml {
        private xml() {}
        /** com.priralia.web:xml/config */
        public static int config = 0x7f130000;
        /** com.priralia.web:xml/file_paths */
        public static int file_paths = 0x7f130002;
        /** com.priralia.web:xml/dm_widget_prayer_info */
        public static int dm_widget_prayer_info = 0x7f130001;
    }
}
