/*
 * Stand-in for the android-ffmpeg library's response handler (not served anywhere): callers
 * override what they need; the base bodies do nothing.
 */
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }
}
