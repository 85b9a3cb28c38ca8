/*
 * View holder for a guide card. create inflates the layout and the constructor looks up the cover
 * and name views once. bind sets the name and starts loading the cover with a Delegate bound to
 * this holder.
 */
package guides;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.acis.guides.R;

import app.holder.Delegate;
import core.RemoteImageView;

/** A guide's card: its cover picture and name (layout holder_guide_card). */
public class GuideCard extends RecyclerView.ViewHolder {

    public final RemoteImageView coverView;
    public final TextView nameView;

    public GuideCard(@NonNull View itemView) {
        super(itemView);
        coverView = itemView.findViewById(R.id.guide_card_cover);
        nameView = itemView.findViewById(R.id.guide_card_name);
    }

    public static GuideCard create(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the holder's view to the parent itself.
        return new GuideCard(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_guide_card, parent, false));
    }

    /** Shows the guide; a cover that cannot be loaded leaves the default background. */
    public void bind(String name, String coverUrl) {
        nameView.setText(name);
        // Every bind starts a new load, so a recycled card asks for its new cover.
        coverView.load(coverUrl, new Delegate(this, 0));
    }
}
