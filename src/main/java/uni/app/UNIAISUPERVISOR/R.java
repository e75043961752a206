package uni.app.UNIAISUPERVISOR;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int icon = 2131165371;

        public static int push = 2131165395;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_lock_accessibility_description = 2131689500;

        public static int app_lock_accessibility_label = 2131689501;

        public static int app_lock_accessibility_summary = 2131689502;

        public static int app_name = 2131689503;

        private string() {
        }
    }

    public static final class style {
        public static int AppLockMonitorTheme = 2131755016;

        public static int DCloudActivityTheme = 2131755173;

        public static int DCloudTranslucentTheme = 2131755176;

        private style() {
        }
    }

    public static final class xml {
        public static int app_lock_accessibility_service_config = 2131886080;

        private xml() {
        }
    }
}
