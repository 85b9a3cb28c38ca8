/*
 * A ChatDialog subclass that adds no behaviour of its own.
 */
package app.chat;

/** The chat dialog shown over the whole screen (style Theme_Mtrip_Dialog_FullScreen). */
public class FullScreenChatDialog extends ChatDialog {

    public FullScreenChatDialog() {
    }
}
