/*
 * Drives the pcm_stream channel against the activity's PcmStreamPlayer and checks player state
 * directly: track sample rate, queued buffers, bytes written, error and playing flag, plus the
 * AudioManager mode. endSegment is answered from another thread through the main looper, so those
 * tests wait with await; the other calls are read right away.
 */
package club.xinge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import app.audio.PcmStreamPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcmStreamTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final PcmStreamPlayer player = activity.pcmStreamPlayer;
    private final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

    private Answer call(String method, Object... args) throws Exception {
        return Answer.call(activity, "pcm_stream", method, args);
    }

    @Test
    public void fedSpeechPlaysAndEndSegmentAnswersOnceDrained() throws Exception {
        assertEquals("success", call("start", "sampleRate", 16000).kind);
        assertEquals(16000, player.track.getSampleRate());
        call("feed", "data", new byte[3000]);
        call("feed", "data", new byte[2000]);
        // 5000 bytes were fed as 3000 + 2000; the writer counts bytes in framesWritten and removes
        // each buffer only once it is written, so after the drain the count is exactly 5000 and
        // the queue is empty.
        Answer end = call("endSegment").await();
        assertEquals("success", end.kind);
        assertEquals(5000, player.framesWritten.get());
        assertTrue(player.pendingFrames.isEmpty());
    }

    @Test
    public void emptyFeedIsAnsweredButNotQueued() throws Exception {
        assertEquals("success", call("feed", "data", new byte[0]).kind);
        // Both a zero-length array and a missing data argument are answered success, yet neither
        // leaves anything queued.
        assertEquals("success", call("feed").kind);
        assertTrue(player.pendingFrames.isEmpty());
    }

    @Test
    public void startWithoutSampleRatePlaysAt24000() throws Exception {
        call("start", "sampleRate", 16000);
        // The second start, without sampleRate, replaces the 16000 Hz track with one at 24000.
        call("start");
        assertEquals(24000, player.track.getSampleRate());
    }

    @Test
    public void endSegmentAfterAWriteErrorFails() throws Exception {
        call("start");
        // Stores the message the writer thread stores after a negative write; endSegment's drain
        // then fails, and the answer carries that text unchanged.
        player.error.set("AudioTrack write failed: -3");
        Answer end = call("endSegment").await();
        assertEquals("PCM_END_SEGMENT_FAILED", end.code);
        assertEquals("AudioTrack write failed: -3", end.message);
    }

    @Test
    public void cancelDropsQueuedFrames() throws Exception {
        call("feed", "data", new byte[100]);
        assertEquals("success", call("cancel").kind);
        assertTrue(player.pendingFrames.isEmpty());
    }

    @Test
    public void disposeStopsTheTrackAndRestoresNormalMode() throws Exception {
        call("start");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals("success", call("dispose").kind);
        assertNull(player.track);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void releaseSessionRestoresNormalModeAndKeepsPlaying() throws Exception {
        call("start");
        // Releasing the session hands back the audio mode but leaves the player running, so fed
        // data still drains and endSegment succeeds.
        assertEquals("success", call("releaseSession").kind);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(player.playing.get());
        call("feed", "data", new byte[1000]);
        assertEquals("success", call("endSegment").await().kind);
    }

    @Test
    public void isAecAvailableAnswersABoolean() throws Exception {
        assertTrue(call("isAecAvailable").value instanceof Boolean);
    }
}
