/*
 * Plays 16-bit mono PCM at sampleRate through a voice-communication AudioTrack, after putting the
 * device in communication mode and choosing an output route. startPlayback tears down any earlier
 * session, routes audio, builds and starts the track, then starts a StreamWriter thread that is
 * given this player. That thread and callers share pendingFrames, track, framesWritten, cancelled
 * and error, hence the atomics and blocking queue. waitForDrain blocks until queued data is gone
 * and the track has played what was counted, discardPending drops audio, stopPlayback releases the
 * track, and releaseCommunicationRoute restores normal mode.
 */
package app.audio

import compat.ServiceStarter
import tasks.StreamWriter
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import club.xinge.app.MainActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class PcmStreamPlayer(
    context: MainActivity,
) {
    val context: Context = context
    /**
     * Read by startPlayback to build the track and by waitForDrain to turn bytes into time, so set
     * it before startPlayback.
     */
    @JvmField
    var sampleRate: Int = 24000
    @JvmField
    val pendingFrames = LinkedBlockingQueue<ByteArray>()

    @JvmField
    var track: AudioTrack? = null
    @JvmField
    val playing = AtomicBoolean(false)
    val cancelled = AtomicBoolean(false)
    /**
     * waitForDrain treats this as a count of PCM bytes, not audio frames.
     */
    @JvmField
    val framesWritten = AtomicLong(0)
    var writerThread: Thread? = null
    @JvmField
    val error = AtomicReference<String?>(null)

    fun discardPending() {
        // Setting cancelled ends both wait loops in waitForDrain early. Pause and flush drop audio
        // already inside the track, which stays allocated. Failures are ignored.
        cancelled.set(true)
        pendingFrames.clear()
        try {
            track?.pause()
            track?.flush()
        } catch (_: Exception) {
        }
    }

    @Throws(InterruptedException::class)
    fun waitForDrain() {
        // The shared error field is checked before, between and after the waits, so a failure
        // recorded meanwhile surfaces here as IllegalStateException.
        val errMsg = error.get()
        if (errMsg != null) throw IllegalStateException(errMsg)
        while (pendingFrames.isNotEmpty() && !cancelled.get()) {
            Thread.sleep(5)
        }
        val errMsg2 = error.get()
        if (errMsg2 != null) throw IllegalStateException(errMsg2)

        // With no track the call returns quietly, but a track that took zero bytes is treated as a
        // failure.
        val localTrack = track ?: return
        val totalBytes = framesWritten.get()
        if (totalBytes <= 0) {
            throw IllegalStateException("AudioTrack accepted no PCM frames")
        }
        // Expected play time plus 150 ms of slack: 48,000 bytes at 24,000 Hz gives 48,000 × 1000 /
        // 48,000 = 1000 ms, so waiting stops after 1150 ms.
        val durationMs = totalBytes * 1_000L / (sampleRate * 2L)
        val deadline = System.currentTimeMillis() + durationMs + 150L
        while (System.currentTimeMillis() < deadline && !cancelled.get()) {
            // playbackHeadPosition counts frames, and a mono 16-bit frame is 2 bytes, so doubling
            // gives bytes played. Being within 256 bytes of the total counts as done.
            val played = localTrack.playbackHeadPosition.toLong() * 2
            if (played + 256 >= totalBytes) break
            Thread.sleep(5)
        }
        val errMsg3 = error.get()
        if (errMsg3 != null) throw IllegalStateException(errMsg3)
        Log.i(logTag, "PCM segment drained bytes=$totalBytes playedBytes=${localTrack.playbackHeadPosition.toLong() * 2}")
    }

    fun stopPlayback() {
        playing.set(false)
        // Each teardown step swallows its own exception so the remaining steps still run.
        writerThread?.interrupt()
        writerThread = null
        try {
            track?.stop()
        } catch (_: Exception) {
        }
        try {
            track?.release()
        } catch (_: Exception) {
        }
        track = null
        pendingFrames.clear()
    }

    /**
     * Leaves MODE_IN_COMMUNICATION and releases the communication device route.
     */
    fun releaseCommunicationRoute() {
        // Failures inside the try are logged rather than thrown.
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = false
            }
            audio.mode = AudioManager.MODE_NORMAL
            Log.i(logTag, "released communication route")
        } catch (e: Exception) {
            Log.w(logTag, "releaseCommunicationRoute failed: ${e.message}")
        }
    }

    fun startPlayback() {
        // Tears down any previous track and writer thread first. The resets below then start the
        // new session with no cancel flag, no bytes counted and no error.
        stopPlayback()
        cancelled.set(false)
        framesWritten.set(0)
        error.set(null)
        pendingFrames.clear()
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // On API 31+ the first headset-type communication device is used, then the built-in
        // speaker, then the legacy speakerphone flag. Older versions go straight to the
        // speakerphone flag.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audio.availableCommunicationDevices
            val preferred =
                devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_HEARING_AID
                }
            if (preferred != null && audio.setCommunicationDevice(preferred)) {
                Log.i(logTag, "route=headset type=${preferred.type}")
            } else {
                val speaker = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                if (speaker != null && audio.setCommunicationDevice(speaker)) {
                    Log.i(logTag, "route=speaker")
                } else {
                    @Suppress("DEPRECATION")
                    audio.isSpeakerphoneOn = true
                    Log.i(logTag, "route=legacy-speakerphone")
                }
            }
        } else {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = true
            Log.i(logTag, "route=legacy-speakerphone")
        }

        try {
            val callVol = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            // Only a muted voice-call stream is raised, to half its maximum but at least 1: a max
            // of 7 gives 3, and a max of 1 gives 1.
            if (callVol <= 0) {
                val callMax = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                if (callMax > 0) {
                    val target = (callMax / 2).coerceAtLeast(1)
                    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0)
                    Log.i(logTag, "raised voice-call volume 0 -> $target/$callMax")
                }
            }
        } catch (e: Exception) {
            Log.w(logTag, "ensureAudiblePlaybackVolume failed: ${e.message}")
        }

        // These reads only feed the log line and the silence warning.
        val callVol = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        val callMax = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        val mediaVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val mediaMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val deviceLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.communicationDevice?.type?.toString() ?: "none"
        } else {
            "legacy"
        }
        Log.i(
            logTag,
            "playback mode=${audio.mode} device=$deviceLabel " +
                "voiceCallVol=$callVol/$callMax mediaVol=$mediaVol/$mediaMax",
        )
        if (callVol == 0) {
            Log.w(logTag, "STREAM_VOICE_CALL volume is 0 — TTS will be silent on real devices")
        }

        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // Non-positive results from getMinBufferSize are turned into IllegalStateException by
        // check.
        check(minBuffer > 0) { "Invalid AudioTrack buffer size: $minBuffer" }
        // Twice the minimum, but no less than 200 ms of audio: sampleRate * 2 / 5 is 9,600 bytes
        // at 24,000 Hz, so a 3,840-byte minimum gives 9,600.
        val bufferSize = (minBuffer * 2).coerceAtLeast(sampleRate * 2 / 5)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        // Tries the low-latency build first and falls back to a plain one; it throws only when
        // both fail.
        val audioTrack = buildTrack(attrs, format, bufferSize, useLowLatency = true)
            ?: buildTrack(attrs, format, bufferSize, useLowLatency = false)
            ?: throw IllegalStateException("AudioTrack not initialized")
        audioTrack.play()
        audioTrack.setVolume(1.0f)
        // A track that did not enter the playing state is released before throwing. track and
        // playing are set only after this check passes.
        if (audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.release()
            throw IllegalStateException("AudioTrack playState=${audioTrack.playState}")
        }
        track = audioTrack
        playing.set(true)
        Log.i(
            logTag,
            "AudioTrack started sampleRate=$sampleRate bufferBytes=$bufferSize " +
                "session=${audioTrack.audioSessionId}",
        )
        // The writer thread starts last, after track and playing are set.
        writerThread = Thread(StreamWriter(1, this), "pcm-stream-writer").also { it.start() }
    }

    companion object {
        private const val logTag = "PcmStreamPlayer"

        // Builds a streaming track; returns null when it cannot be built or initialized.
        @JvmStatic
        fun buildTrack(
            attrs: AudioAttributes,
            format: AudioFormat,
            bufferSize: Int,
            useLowLatency: Boolean,
        ): AudioTrack? {
            return try {
                val builder = AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                if (useLowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceStarter.applyLowLatency(builder)
                }
                val t = builder.build()
                // build can return a track that failed to initialize. Releasing it and returning
                // null lets the caller try the other variant.
                if (t.state != AudioTrack.STATE_INITIALIZED) {
                    Log.w(logTag, "AudioTrack init failed lowLatency=$useLowLatency state=${t.state}")
                    t.release()
                    null
                } else {
                    t
                }
            } catch (e: Exception) {
                Log.w(logTag, "AudioTrack build failed lowLatency=$useLowLatency: ${e.message}")
                null
            }
        }
    }

}
