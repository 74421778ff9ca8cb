/*
 * Checks what launching MainActivity sets up, and two MediaHelper calls, under Robolectric. JUnit
 * makes a new test instance for each test, so every test gets a freshly built activity whose
 * onCreate has run through setup.
 */
package club.xinge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.view.SurfaceControl;

import app.audio.ChannelCallHandler;
import app.audio.MediaHelper;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startCreatesPlayerSpeakerAndFourChannels() throws Exception {
        assertNotNull(activity.pcmStreamPlayer);
        assertNotNull(activity.systemTtsSpeaker);
        List<String> names = Arrays.asList("pcm_stream", "system_tts", "voice_call_service", "security_audit");
        assertEquals(names, new ArrayList<>(activity.channels.keySet()));
        // LinkedHashMap keeps insertion order, so the index of each name is also its handler's
        // kind number; an unknown method on every channel must answer notImplemented during the
        // call.
        for (int kind = 0; kind < names.size(); kind++) {
            assertEquals(kind, ((ChannelCallHandler) activity.channels.get(names.get(kind))).kind);
            assertEquals("notImplemented", Answer.call(activity, names.get(kind), "unknown").kind);
        }
    }

    @Test
    public void createdRecorderTakesAnAudioSource() {
        MediaRecorder recorder = MediaHelper.createRecorder(activity);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
    }

    @Test
    public void transactionIsAppliedOnTheWindowsSurface() {
        // No assertion follows: the test passes as long as applying the transaction to the
        // window's root surface control throws nothing.
        MediaHelper.applyTransaction(activity.getWindow().getRootSurfaceControl(), new SurfaceControl.Transaction());
    }
}
