/*
 * The "pcm-stream-writer" thread of a PcmStreamPlayer (kind 1). While the player is playing it takes
 * the next queued buffer, writes all of it to the track and counts the bytes in framesWritten. A
 * failed write is stored in the player's error and ends the thread; an interrupt ends it quietly.
 */
package tasks;

import android.media.AudioTrack;

import app.audio.PcmStreamPlayer;

import java.util.concurrent.TimeUnit;

public final class StreamWriter implements Runnable {
    public final int kind;
    public final PcmStreamPlayer player;

    public StreamWriter(int kind, PcmStreamPlayer player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void run() {
        PcmStreamPlayer player = this.player;
        try {
            while (player.playing.get()) {
                // Waits briefly, so that a cleared playing flag is seen soon.
                byte[] buffer = player.pendingFrames.poll(20, TimeUnit.MILLISECONDS);
                AudioTrack track = player.track;
                if (buffer == null || track == null) {
                    continue;
                }
                int offset = 0;
                while (offset < buffer.length && player.playing.get()) {
                    int written = track.write(buffer, offset, buffer.length - offset);
                    if (written < 0) {
                        player.error.set("AudioTrack write failed: " + written);
                        return;
                    }
                    offset += written;
                    player.framesWritten.addAndGet(written);
                }
            }
        } catch (InterruptedException e) {
            // stopPlayback interrupts the thread to end it.
        }
    }
}
