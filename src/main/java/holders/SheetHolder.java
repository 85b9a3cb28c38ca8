/*
 * Sheet row holder. The constructor looks up the content view, the title and a TaggedHandler
 * around the status image. applyColors restyles the row from the caller's colours.
 */
package holders;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.acis.guides.R;
import com.velbevik.view.component.ImageViewWithCallBack;

import app.util5.TaggedHandler;

/** A sheet row: its content, a status picture and a title (layout holder_sheet). */
public class SheetHolder extends RecyclerView.ViewHolder {

    public final View contentView;
    public final TaggedHandler statusView;
    public final TextView titleView;

    public SheetHolder(@NonNull View itemView) {
        super(itemView);
        contentView = itemView.findViewById(R.id.sheet_content);
        ImageViewWithCallBack status = itemView.findViewById(R.id.sheet_status);
        // Wrapped with tag 0.
        statusView = new TaggedHandler(status, 0);
        titleView = itemView.findViewById(R.id.sheet_title);
    }

    /** Colours the row: title text colour, content background colour, bold title when highlighted. */
    public void applyColors(int textColor, int backgroundColor, boolean highlighted) {
        titleView.setTextColor(textColor);
        contentView.setBackgroundColor(backgroundColor);
        // A null family means the default family in the requested style, so any custom title font
        // is replaced.
        titleView.setTypeface(null, highlighted ? Typeface.BOLD : Typeface.NORMAL);
    }
}
