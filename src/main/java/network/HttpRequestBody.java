/*
 * Builds a multipart/form-data body from form parts fixed at construction. Each instance draws its
 * own random boundary once, so getContentType and toBytes agree only when called on the same
 * instance. toBytes writes, for each part in order, a delimiter line, the Content-Disposition and
 * Content-Type headers, a blank line, the part's bytes and a CRLF, and then the closing delimiter.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.net.MultipartBuilder;

/** A multipart/form-data request body made of form parts. */
public class HttpRequestBody {

    /**
     * The boundary is "----" followed by the UUID's 32 hex digits with the hyphens removed, and it
     * is new for every instance.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final List<MultipartBuilder.Part> parts;

    public HttpRequestBody(MultipartBuilder.Part... parts) {
        // Copies the varargs into an unmodifiable list, so later changes to the caller's array do
        // not alter the body.
        this.parts = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(parts)));
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /** The body as sent: each part with its Content-Disposition and Content-Type, then the closing boundary. */
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (MultipartBuilder.Part part : parts) {
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(escape(part.name)).append('"');
            if (part.fileName != null) {
                head.append("; filename=\"").append(escape(part.fileName)).append('"');
            }
            head.append("\r\n");
            // The double CRLF ends the part's header block, and the part's bytes follow unchanged.
            head.append("Content-Type: ").append(part.body.contentType).append("\r\n\r\n");
            write(out, head.toString().getBytes(StandardCharsets.UTF_8));
            write(out, part.body.bytes);
            // This CRLF comes before the next delimiter and is not part of the content, so a
            // part's bytes keep no trailing line break.
            write(out, "\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter is the boundary followed by "--". With no parts, the body is this
        // single line.
        write(out, ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /** Quotes and line breaks in a name are escaped as browsers do. */
    private static String escape(String value) {
        // Example: the name a"b becomes a%22b, and a line break becomes %0A.
        return value.replace("\n", "%0A").replace("\r", "%0D").replace("\"", "%22");
    }
}
