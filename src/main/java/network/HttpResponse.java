/*
 * Carries the outcome of one HTTP exchange: status code, body, headers and any error. It offers
 * instance checks plus static helpers that accept null. Because code stays -1 until a status is
 * set, the static checks treat a null response and one that got no answer alike. normalized gives
 * result handlers a copy whose body is never null. getMessage and needsConfirmation read the body
 * as JSON when it looks like JSON.
 */
package network;

import java.util.HashMap;
import java.util.Map;

/** Status, body and headers of one HTTP exchange. */
public class HttpResponse {

    /** HTTP status code, or -1 when no answer was received. */
    public int code = -1;
    /** Body text (String), or null when there was none. */
    public Object body;
    /**
     * Starts empty and can be changed. normalized hands this same map to its copy instead of
     * duplicating it.
     */
    public Map<String, String> headers = new HashMap<>();
    /**
     * Set when the exchange failed. normalized and getMessage fall back to this error's message
     * when there is no body.
     */
    public Throwable error;

    public HttpResponse() {
    }

    public HttpResponse(int code, Object body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccessful() {
        // Example: 204 counts as successful; 301 and the unset -1 do not.
        return code >= 200 && code < 300;
    }

    public boolean isOk() {
        return code == 200;
    }

    public String getBodyText() {
        return body == null ? null : body.toString();
    }

    /** True when an answer was received (non-null, with a status code). */
    public static boolean isValid(HttpResponse response) {
        // The check code > 0 excludes the initial -1, so an exchange that got no answer is not
        // valid.
        return response != null && response.code > 0;
    }

    /** True when the response has the given status code. */
    public static boolean hasStatus(int status, HttpResponse response) {
        return response != null && response.code == status;
    }

    /** Same as {@link #code}. */
    public int getStatus() {
        return code;
    }

    /** Same as {@link #body}. */
    public Object getData() {
        return body;
    }

    /** True for a response with a 2xx status; false for null. */
    public static boolean isSuccessful(HttpResponse response) {
        return response != null && response.isSuccessful();
    }

    /** True for a response whose body is a non-empty text. */
    public static boolean hasBody(HttpResponse response) {
        // Uses toString, so any non-null body whose text is not empty counts, whatever its type.
        return response != null && response.body != null && response.body.toString().length() > 0;
    }

    /**
     * The response in the form result handlers read: a missing body becomes "", and an exchange
     * that got no answer carries its error message as body.
     */
    public HttpResponse normalized() {
        HttpResponse copy = new HttpResponse(code, body);
        // The copy shares headers and error with this response, so editing the copy's headers also
        // changes this one.
        copy.headers = headers;
        copy.error = error;
        if (copy.body == null) {
            // Example: with no body and an error whose message is "timeout", the body becomes
            // "timeout". With no body and no error, or an error without a message, the body
            // becomes "".
            copy.body = error != null && error.getMessage() != null ? error.getMessage() : "";
        }
        return copy;
    }

    /** Same as {@link #isSuccessful(HttpResponse)}. */
    public static boolean isSuccess(HttpResponse response) {
        return isSuccessful(response);
    }

    /** Same as {@link #hasStatus(int, HttpResponse)}. */
    public static boolean hasCode(int status, HttpResponse response) {
        return hasStatus(status, response);
    }

    /** True for a failed response that carries a text explaining why. */
    public static boolean hasErrorMessage(HttpResponse response) {
        // An unanswered -1 response counts as not successful, but it still needs a non-empty body,
        // so -1 with no body gives false.
        return response != null && !response.isSuccessful() && hasBody(response);
    }

    /** True when the server took the request: 200 OK, 201 Created or 202 Accepted. */
    public static boolean isAccepted(HttpResponse response) {
        return response != null && (response.code == 200 || response.code == 201 || response.code == 202);
    }

    /** True when a login went through: 200 (202 and the refusals 201, 203, 240 are told apart by the caller). */
    public boolean isCompleted() {
        return isOk();
    }

    /**
     * Text explaining the answer: the "message" or "error" of a JSON body, else the body text, else
     * the error of an exchange that got no answer; null when there is none.
     */
    public String getMessage() {
        String text = getBodyText();
        // Only text that starts with "{" after trimming is parsed. A JSON array or plain text goes
        // straight to the text fallback.
        if (text != null && text.trim().startsWith("{")) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(text);
                // "message" takes precedence over "error". If both are missing or empty, the
                // result is "" and the method falls through to the raw text. Example:
                // {"error":"bad"} gives "bad".
                String message = json.optString("message", json.optString("error", ""));
                if (!message.isEmpty()) {
                    return message;
                }
            } catch (org.json.JSONException ignored) {
                // not JSON after all: the text itself is the message
            }
        }
        if (text != null && !text.isEmpty()) {
            return text;
        }
        // Reached when there is no body text or it is empty. The error's own message may itself be
        // null.
        return error != null ? error.getMessage() : null;
    }

    /**
     * True when the server says the account must be confirmed first: a JSON body with
     * "need_confirmation": true or "confirmed": false.
     */
    public boolean needsConfirmation() {
        // Only a non-empty String body is parsed, so a body of any other type gives false.
        if (!(body instanceof String) || ((String) body).isEmpty()) {
            return false;
        }
        try {
            org.json.JSONObject json = new org.json.JSONObject((String) body);
            // Missing keys mean no confirmation is needed, since need_confirmation defaults to
            // false and confirmed to true. Example: {"confirmed":false} gives true.
            return json.optBoolean("need_confirmation", false) || !json.optBoolean("confirmed", true);
        } catch (org.json.JSONException e) {
            return false;
        }
    }
}
