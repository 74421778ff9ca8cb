/*
 * Forwards utterance completion and failure callbacks from the TextToSpeech engine to
 * SystemTtsSpeaker.finishUtterance. It passes null on success and an error text on failure, so the
 * speaker can answer the result stored under that utterance id.
 */
package app.audio;

import android.speech.tts.UtteranceProgressListener;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final SystemTtsSpeaker speaker;

    public TtsProgressListener(SystemTtsSpeaker speaker) {
        this.speaker = speaker;
    }

    @Override
    public final void onDone(String utteranceId) {
        SystemTtsSpeaker.finishUtterance(this.speaker, utteranceId, null);
    }

    @Override
    public final void onError(String utteranceId) {
        SystemTtsSpeaker.finishUtterance(this.speaker, utteranceId, "System TTS playback failed");
    }

    /**
     * Start is ignored; only completion or failure settles an utterance's result.
     */
    @Override
    public final void onStart(String utteranceId) {
    }

    @Override
    public final void onError(String utteranceId, int errorCode) {
        SystemTtsSpeaker.finishUtterance(this.speaker, utteranceId, "System TTS playback failed: " + errorCode);
    }
}
