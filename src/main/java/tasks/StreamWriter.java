/*
 * The "pcm-stream-writer" thread of a PcmStreamPlayer (kind 1). While the player is playing it writes
 * the next queued buffer whole to the track, counts the bytes in framesWritten, and only then takes
 * the buffer off the queue, so waitForDrain never sees an empty queue with bytes still uncounted. A
 * failed write is stored in the player's error and ends the thread; an interrupt ends it quietly.
 */
package tasks;

import android.media.AudioTrack;

import app.audio.PcmStreamPlayer;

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
                byte[] buffer = player.pendingFrames.peek();
                AudioTrack track = player.track;
                if (buffer == null || track == null) {
                    // Waits briefly, so that a cleared playing flag is seen soon.
                    Thread.sleep(5);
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
                player.pendingFrames.remove(buffer);
            }
        } catch (InterruptedException e) {
            // stopPlayback interrupts the thread to end it.
        }
    }
}
