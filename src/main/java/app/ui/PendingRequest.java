/*
 * Pairs a request url with the database its answer is cached in; both fields are typed Object, so
 * readers must cast them back.
 */
package app.ui;

/** A request whose answer is cached: its url and the database the answer is kept in. */
public final class PendingRequest {

    public final Object url;
    public final Object database;

    public PendingRequest(String url, app.util5.SqlDatabase database) {
        this.url = url;
        this.database = database;
    }
}
