/*
 * Stand-in for the UI layer's channel handler type (no registry serves that layer): the host looks a
 * handler up by its channel name and hands each call to it.
 */
package channel;

import result.MethodResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result) throws Exception;
}
