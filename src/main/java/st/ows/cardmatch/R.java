package st.ows.cardmatch;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f06003f;
        public static int ic_launcher_background = 0x7f0600a4;
        public static int purple_200 = 0x7f060376;
        public static int purple_500 = 0x7f060377;
        public static int purple_700 = 0x7f060378;
        public static int teal_200 = 0x7f060385;
        public static int teal_700 = 0x7f060386;
        public static int white = 0x7f06038a;

        private color() {
        }
    }

    public static final class dimen {
        public static int banner_height = 0x7f07007d;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f08014d;
        public static int ic_launcher_foreground = 0x7f08014e;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int applovin_settings = 0x7f120003;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f130054;
        public static int gcm_defaultSenderId = 0x7f13009b;
        public static int google_api_key = 0x7f13009c;
        public static int google_app_id = 0x7f13009d;
        public static int google_crash_reporting_api_key = 0x7f13009e;
        public static int google_storage_bucket = 0x7f13009f;
        public static int max_ad_banner_unit_id = 0x7f1300d5;
        public static int max_ad_interstitial_unit_id = 0x7f1300d6;
        public static int max_ad_rewarded_unit_id = 0x7f1300d7;
        public static int project_id = 0x7f130142;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CardMatchApplication = 0x7f140247;
        public static int Theme_MyApplication = 0x7f14029a;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f160000;

        private xml() {
        }
    }
}
