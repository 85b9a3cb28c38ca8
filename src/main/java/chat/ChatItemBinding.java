/*
 * Finds the row's views once, at construction, and keeps them in final fields.
 */
package chat;

import android.view.View;
import android.widget.TextView;

import com.acis.guides.R;

/** The views of a chat message row (layout holder_chat_message). */
public class ChatItemBinding {

    public final View root;
    public final TextView textView;
    public final View imageView;

    public ChatItemBinding(View root) {
        this.root = root;
        // findViewById returns null when the id is not in the inflated layout, so either field can
        // be null.
        this.textView = root.findViewById(R.id.chat_message_text);
        this.imageView = root.findViewById(R.id.chat_message_image);
    }
}
