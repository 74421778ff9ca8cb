/*
 * Builds an error message from a prefix and a status code, for example
 * "System TTS initialization failed: -1".
 */
package format;

public final class ErrorFormatter {
    public static String format(int status, String prefix) {
        return prefix + status;
    }
}
