package uts.sdk.modules.sleepUsageMonitor;

public final class R {
    private R() {
    }
}
