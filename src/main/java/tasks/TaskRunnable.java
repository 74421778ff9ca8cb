/*
 * A posted or threaded task; kind selects it. Kind 1 answers a MethodResult (a) with the system TTS
 * error message (b). Kind 2 waits for a PcmStreamPlayer (a) to drain and then answers its
 * MethodResult (b) on the main looper: success, or PCM_END_SEGMENT_FAILED with the failure message.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import app.audio.PcmStreamPlayer;

import result.MethodResult;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public TaskRunnable(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                ((MethodResult) this.a).error("SYSTEM_TTS_FAILED", (String) this.b, null);
                return;
            default:
                PcmStreamPlayer player = (PcmStreamPlayer) this.a;
                MethodResult result = (MethodResult) this.b;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                try {
                    player.waitForDrain();
                    mainHandler.post(() -> result.success(null));
                } catch (Exception e) {
                    String message = e.getMessage();
                    mainHandler.post(() -> result.error("PCM_END_SEGMENT_FAILED", message, null));
                }
                return;
        }
    }
}
