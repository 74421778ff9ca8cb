/*
 * Stand-in for the UI layer's method call (the host hands it in; no registry serves that layer): the
 * method name and its named arguments.
 */
package channel;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument, or null when the call has no arguments or lacks that one.
     */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
