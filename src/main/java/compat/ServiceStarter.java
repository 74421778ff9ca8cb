/*
 * Platform calls that exist only from API 26 (O); callers check the version before calling.
 */
package compat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;

public final class ServiceStarter {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void applyLowLatency(AudioTrack.Builder builder) {
        builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }
}
