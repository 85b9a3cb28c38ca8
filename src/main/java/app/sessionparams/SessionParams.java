/*
 * A mutable holder for the Handler kept with a capture session.
 */
package app.sessionparams;

import android.os.Handler;

/** Parameters kept with a capture session below API 28 (its handler). */
public class SessionParams {

    public Handler handler;

    public SessionParams() {
    }
}
