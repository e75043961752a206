package uts.sdk.modules.appLockMonitor;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int AppLockMonitorTheme = 0x7f100008;
    }
}
