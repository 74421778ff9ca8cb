/*
 * Runs one sample call per channel on a freshly launched MainActivity and prints each answer as
 * channel.method -> result; it asserts nothing.
 */
package club.xinge.app;

import channel.MethodCall;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import result.MethodResult;

/** The start: launches MainActivity and makes one call on each of its four channels, printing the answers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row is a channel name, then a method name; every call is made without arguments,
        // through an empty map.
        String[][] calls = {
            {"pcm_stream", "isAecAvailable"},
            {"system_tts", "stop"},
            {"voice_call_service", "start"},
            {"security_audit", "getAuditMetadata"},
        };
        for (String[] call : calls) {
            String channel = call[0] + "." + call[1];
            // Each anonymous result prints with the channel.method label built above; the four
            // methods picked are ones the other tests see answered during the call itself, so each
            // line prints before the loop moves on.
            activity.channels.get(call[0]).onMethodCall(new MethodCall(call[1], Collections.emptyMap()), new MethodResult() {
                @Override
                public void success(Object result) {
                    System.out.println(channel + " -> " + result);
                }

                @Override
                public void error(String code, String message, Object details) {
                    System.out.println(channel + " -> error " + code + ": " + message);
                }

                @Override
                public void notImplemented() {
                    System.out.println(channel + " -> not implemented");
                }
            });
        }
    }
}
