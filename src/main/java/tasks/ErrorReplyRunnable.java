/*
 * Posted by SystemTtsSpeaker.finishUtterance (kind 2) when an utterance ends: answers success when
 * error is null, else SYSTEM_TTS_FAILED with the error text.
 */
package tasks;

import android.util.Log;

import result.MethodResult;

public final class ErrorReplyRunnable implements Runnable {
    public final String error;
    public final String utteranceId;
    public final MethodResult result;
    public final int kind;

    public ErrorReplyRunnable(String error, String utteranceId, MethodResult result, int kind) {
        this.error = error;
        this.utteranceId = utteranceId;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.error == null) {
            Log.i("NativePromptSpeaker", "system TTS finished utterance=" + this.utteranceId);
            this.result.success(null);
        } else {
            Log.w("NativePromptSpeaker", "system TTS failed utterance=" + this.utteranceId + ": " + this.error);
            this.result.error("SYSTEM_TTS_FAILED", this.error, null);
        }
    }
}
