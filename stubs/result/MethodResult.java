/*
 * Stand-in for the UI layer's reply type (no registry serves that layer): the host implements it and
 * passes one in with every call, to be answered once.
 */
package result;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
