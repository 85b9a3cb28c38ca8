/*
 * Callbacks a start screen receives when the user skips and when the launch data is ready.
 */
package app.splash;

/** Start-screen events besides the video: the user skipped it, the launch data is ready. */
public interface SplashListener {

    void onSkipped();

    void onDataReady();
}
