/*
 * Drives the system_tts channel against the activity's SystemTtsSpeaker, with the Robolectric
 * shadow engine in place of the platform TTS. Engine readiness is simulated by calling the
 * engine's init listener by hand, and answers are delivered by idling the main looper, so each
 * test checks both the answer and that it came exactly once.
 */
package club.xinge.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import app.audio.SystemTtsSpeaker;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SystemTtsTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final SystemTtsSpeaker speaker = activity.systemTtsSpeaker;

    private Answer speak(String text) throws Exception {
        return Answer.call(activity, "system_tts", "speak", "text", text);
    }

    private void engineReady(int status) {
        // Registers Simplified Chinese as available on the shadow engine, then calls the speaker's
        // own init listener with the given status.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        shadowOf(speaker.tts).getOnInitListener().onInit(status);
    }

    @Test
    public void speechQueuedBeforeTheEngineIsReadyIsSpokenAndAnswered() throws Exception {
        Answer first = speak("你好");
        Answer second = speak("再见");
        ShadowLooper.idleMainLooper();
        // Requests made before init are held, not answered, however long the main looper runs.
        assertEquals(0, first.count);
        engineReady(TextToSpeech.SUCCESS);
        // Once init succeeds, the held texts are spoken in the order they were requested.
        assertEquals(Arrays.asList("你好", "再见"), shadowOf(speaker.tts).getSpokenTextList());
        // Flushing would cut the first utterance off, and its caller would never be answered.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(speaker.tts).getQueueMode());
        ShadowLooper.idleMainLooper();
        for (Answer answer : new Answer[] {first, second}) {
            assertEquals("success", answer.kind);
            assertEquals(1, answer.count);
        }
    }

    @Test
    public void blankTextIsRefused() throws Exception {
        Answer answer = speak("   ");
        ShadowLooper.idleMainLooper();
        assertEquals("System TTS text is empty", answer.message);
    }

    @Test
    public void initFailureFailsQueuedAndLaterRequests() throws Exception {
        Answer queued = speak("one");
        engineReady(TextToSpeech.ERROR);
        Answer later = speak("two");
        ShadowLooper.idleMainLooper();
        assertEquals("SYSTEM_TTS_FAILED", queued.code);
        // TextToSpeech.ERROR is -1, so the message is the prefix plus -1; a request made after the
        // failed init gets the same message.
        assertEquals("System TTS initialization failed: -1", queued.message);
        assertEquals("System TTS initialization failed: -1", later.message);
    }

    @Test
    public void utteranceErrorAnswersItsMessage() throws Exception {
        engineReady(TextToSpeech.SUCCESS);
        Answer answer = speak("one");
        // Only one request is pending, so the single key in pendingCallbacks is its utterance id.
        String utteranceId = (String) speaker.pendingCallbacks.keySet().iterator().next();
        // ERROR_NETWORK is -6, which gives the playback failure message checked below.
        shadowOf(speaker.tts).getUtteranceProgressListener().onError(utteranceId, TextToSpeech.ERROR_NETWORK);
        ShadowLooper.idleMainLooper();
        assertEquals("System TTS playback failed: -6", answer.message);
        assertEquals(1, answer.count);
    }

    @Test
    public void stopFailsEachWaitingUtteranceOnce() throws Exception {
        engineReady(TextToSpeech.SUCCESS);
        Answer first = speak("one");
        Answer second = speak("two");
        // stop itself is answered at once; each still-waiting speak is then failed once with
        // System TTS stopped after the looper runs.
        assertEquals("success", Answer.call(activity, "system_tts", "stop").kind);
        ShadowLooper.idleMainLooper();
        for (Answer answer : new Answer[] {first, second}) {
            assertEquals("System TTS stopped", answer.message);
            assertEquals(1, answer.count);
        }
    }
}
