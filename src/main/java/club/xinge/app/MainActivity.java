/*
 * The app's launcher activity. onCreate creates the PCM player and the system TTS speaker, then one
 * ChannelCallHandler for each of the four method channels, registered under its channel name in
 * channels, where the UI layer looks them up.
 */
package club.xinge.app;

import android.app.Activity;
import android.os.Bundle;

import app.audio.ChannelCallHandler;
import app.audio.PcmStreamPlayer;
import app.audio.SystemTtsSpeaker;

import channel.MethodCallHandler;

import java.util.LinkedHashMap;

public final class MainActivity extends Activity {
    public PcmStreamPlayer pcmStreamPlayer;
    public SystemTtsSpeaker systemTtsSpeaker;
    // channel name -> handler: pcm_stream = kind 0, system_tts = 1, voice_call_service = 2,
    // security_audit = 3
    public final LinkedHashMap<String, MethodCallHandler> channels = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pcmStreamPlayer = new PcmStreamPlayer(this);
        this.systemTtsSpeaker = new SystemTtsSpeaker(this);
        this.channels.put("pcm_stream", new ChannelCallHandler(this, 0));
        this.channels.put("system_tts", new ChannelCallHandler(this, 1));
        this.channels.put("voice_call_service", new ChannelCallHandler(this, 2));
        this.channels.put("security_audit", new ChannelCallHandler(this, 3));
    }
}
