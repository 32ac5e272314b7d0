// Stand-in for the Adjust tracking SDK's entry point: takes the config at start and keeps the
// resumed state that the activity lifecycle reports.
package tracking;

import com.adjust.sdk.AdjustConfig;

public final class Tracker {
    private static AdjustConfig config;
    private static boolean resumed;

    private Tracker() {
    }

    public static void start(AdjustConfig adjustConfig) {
        config = adjustConfig;
        resumed = false;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static AdjustConfig getConfig() {
        return config;
    }

    public static boolean isResumed() {
        return resumed;
    }
}
