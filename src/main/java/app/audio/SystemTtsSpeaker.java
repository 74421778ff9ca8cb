/*
 * Wraps a TextToSpeech engine so that each speak request is answered once its utterance ends or
 * fails. Requests that arrive before initialization wait in pendingRequests. onInit then either
 * fails them all with an error or marks the speaker ready and speaks them in arrival order. Each
 * started utterance stores its result in pendingCallbacks under a fresh UUID, and the progress
 * listener removes it through finishUtterance. Replies from this class are posted to a main-looper
 * handler.
 */
package app.audio;

import format.ErrorFormatter;

import tasks.ErrorReplyRunnable;
import tasks.TaskRunnable;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;

import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import club.xinge.app.MainActivity;

import result.MethodResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class SystemTtsSpeaker implements TextToSpeech.OnInitListener {
    public TextToSpeech tts;
    public final Handler mainHandler;
    // (text, result) pairs waiting for the engine to initialize
    public final ArrayList pendingRequests;
    // results of running utterances, keyed by utterance id
    public final Map pendingCallbacks;
    /**
     * Becomes true only after a language has been set successfully; on any init failure it stays
     * false.
     */
    public boolean ready = false;
    /**
     * Non-null once initialization has failed; the channel handler checks it before queuing or
     * speaking.
     */
    public String initError = null;

    /**
     * The id is removed before replying, so a result is answered at most once. A repeated
     * callback, or one arriving after stop cleared the map, finds nothing and returns.
     */
    public static final void finishUtterance(SystemTtsSpeaker systemTtsSpeaker, String utteranceId, String error) {
        MethodResult result;
        if (utteranceId == null || (result = (MethodResult) systemTtsSpeaker.pendingCallbacks.remove(utteranceId)) == null) {
            return;
        }
        systemTtsSpeaker.mainHandler.post(new ErrorReplyRunnable(error, utteranceId, result, 2));
    }

    public final void replyError(MethodResult result, String message) {
        // Posting means the reply is made on the main thread, whichever thread calls this,
        // including engine callback threads.
        this.mainHandler.post(new TaskRunnable(1, result, message));
    }

    public final void speak(MethodResult result, String text) {
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech == null) {
            replyError(result, "System TTS is unavailable");
            return;
        }
        String utteranceId = UUID.randomUUID().toString();
        // Stored before speak is called, so a progress callback that fires right away can still
        // find the result.
        this.pendingCallbacks.put(utteranceId, result);
        // Queued behind earlier utterances, so none of them is cut off and left without a reply.
        int speakResult = textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, new Bundle(), utteranceId);
        // A non-zero return means the engine refused the utterance. The entry is removed and an
        // error is posted, for example "System TTS speak failed: -1".
        if (speakResult != TextToSpeech.SUCCESS) {
            this.pendingCallbacks.remove(utteranceId);
            replyError(result, "System TTS speak failed: " + speakResult);
        } else {
            Log.i("NativePromptSpeaker", "system TTS started utterance=" + utteranceId);
        }
    }

    public SystemTtsSpeaker(MainActivity context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pendingRequests = new ArrayList();
        // Synchronized, as the progress listener removes entries on the engine's callback thread.
        this.pendingCallbacks = Collections.synchronizedMap(new LinkedHashMap());
        // Initialization runs asynchronously and reports back through onInit on this object. The
        // progress listener is attached immediately after construction.
        this.tts = new TextToSpeech(context.getApplicationContext(), this);
        this.tts.setOnUtteranceProgressListener(new TtsProgressListener(this));
    }

    @Override
    public final void onInit(int status) {
        ArrayList requests = this.pendingRequests;
        // A non-zero status records a formatted init error and fails every queued request with it.
        if (status != TextToSpeech.SUCCESS) {
            this.initError = ErrorFormatter.format(status, "System TTS initialization failed: ");
            Iterator it = CollectionsKt.toList(requests).iterator();
            requests.clear();
            while (it.hasNext()) {
                MethodResult result = (MethodResult) ((Pair) it.next()).getSecond();
                replyError(result, this.initError);
            }
            return;
        }
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech == null) {
            return;
        }
        textToSpeech.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        // Keeps the engine's current language, or the device default when it has none, as the
        // fallback if the Chinese locale cannot be set.
        Locale language = textToSpeech.getLanguage();
        if (language == null) {
            language = Locale.getDefault();
        }
        int languageResult = textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
        // Either of these two negative codes counts as failure, both here and for the fallback
        // attempt.
        if (languageResult == TextToSpeech.LANG_NOT_SUPPORTED || languageResult == TextToSpeech.LANG_MISSING_DATA) {
            // Chinese is not supported: fall back to the previous voice
            languageResult = textToSpeech.setLanguage(language);
            if (languageResult == TextToSpeech.LANG_NOT_SUPPORTED || languageResult == TextToSpeech.LANG_MISSING_DATA) {
                // With neither locale usable the speaker stays not ready, and all queued requests
                // fail with this message.
                this.initError = "System TTS voice is unavailable";
                Iterator it = CollectionsKt.toList(requests).iterator();
                requests.clear();
                while (it.hasNext()) {
                    MethodResult result = (MethodResult) ((Pair) it.next()).getSecond();
                    replyError(result, this.initError);
                }
                return;
            }
            Log.w("NativePromptSpeaker", "Chinese TTS unavailable; using system voice=" + textToSpeech.getLanguage());
        }
        // ready is set before the queue is drained, so requests arriving from now on go straight
        // to speak.
        this.ready = true;
        Log.i("NativePromptSpeaker", "system TTS ready language=" + textToSpeech.getLanguage());
        // Queued requests are copied, cleared and spoken in arrival order.
        Iterator it = CollectionsKt.toList(requests).iterator();
        requests.clear();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            String text = (String) pair.getFirst();
            MethodResult result = (MethodResult) pair.getSecond();
            speak(result, text);
        }
    }
}
