package club.xinge.app;

import channel.MethodCall;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowLooper;

import result.MethodResult;

/** Plays the UI layer's part in tests: makes a call and records the answers it gets. */
final class Answer implements MethodResult {
    int count;
    String kind;
    Object value;
    String code;
    String message;

    /** Calls method on the activity's channel with key/value argument pairs. */
    static Answer call(MainActivity activity, String channel, String method, Object... args) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            arguments.put((String) args[i], args[i + 1]);
        }
        Answer answer = new Answer();
        activity.channels.get(channel).onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    /** Runs the main looper until an answer arrives, for answers posted from other threads. */
    Answer await() throws InterruptedException {
        for (int i = 0; i < 500 && count == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return this;
    }

    @Override
    public void success(Object result) {
        count++;
        kind = "success";
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        count++;
        kind = "error";
        this.code = code;
        this.message = message;
    }

    @Override
    public void notImplemented() {
        count++;
        kind = "notImplemented";
    }
}
