/*
 * Holds a menu entry or deep link as a serializable value, so it can travel in bundles and
 * intents.
 */
package trips;

import java.io.Serializable;

/** A menu entry or deep link: its title, its link (URL) and its item id. */
public class DeepLinkMessage implements Serializable {

    /**
     * Stays -1 when the object is built without an id.
     */
    public int id = -1;
    public String title;
    public String link = "";

    public DeepLinkMessage() {
    }

    public DeepLinkMessage(int id) {
        this.id = id;
    }

    public DeepLinkMessage(int id, String title, String link) {
        this.id = id;
        this.title = title;
        this.link = link;
    }
}
