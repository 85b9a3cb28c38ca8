/*
 * A RecyclerView holder for one chat row: create inflates the row layout without attaching it to
 * the parent, and bind sets the text and shows or hides the picture.
 */
package core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.acis.guides.R;
import com.velbevik.view.component.ChatBubbleImageView;

import app.holder.Delegate;
import chat.ChatItemBinding;

/** A chat message row: its text and, when it has one, its picture. */
public class ChatMessageHolder extends RecyclerView.ViewHolder {

    public final ChatItemBinding binding;

    public ChatMessageHolder(@NonNull View itemView) {
        super(itemView);
        binding = new ChatItemBinding(itemView);
    }

    public static ChatMessageHolder create(ViewGroup parent) {
        return new ChatMessageHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_chat_message, parent, false));
    }

    public void bind(String text, String imageUrl) {
        binding.textView.setText(text);
        // The cast requires the layout's image view to be a ChatBubbleImageView.
        ChatBubbleImageView image = (ChatBubbleImageView) binding.imageView;
        // A recycled row may still hold an earlier picture or load, so an empty URL resets the
        // view before hiding it.
        if (imageUrl == null || imageUrl.isEmpty()) {
            image.reset();
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            image.load(imageUrl, new Delegate(this, 9));
        }
    }
}
