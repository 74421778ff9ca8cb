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
        assertEquals(Arrays.asList("pcm_stream", "system_tts", "voice_call_service", "security_audit"),
                new ArrayList<>(activity.channels.keySet()));
        for (int kind = 0; kind < 4; kind++) {
            String channel = new ArrayList<>(activity.channels.keySet()).get(kind);
            assertEquals(kind, ((ChannelCallHandler) activity.channels.get(channel)).kind);
            assertEquals("notImplemented", Answer.call(activity, channel, "unknown").kind);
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
        MediaHelper.applyTransaction(activity.getWindow().getRootSurfaceControl(), new SurfaceControl.Transaction());
    }
}
