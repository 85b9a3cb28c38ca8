package progress;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.acis.guides.R;

/** A list row with a picture and the spinner shown while the picture loads (layout holder_progress_image). */
public class ProgressHolder extends RecyclerView.ViewHolder {

    public final View progressBar;
    public final View imageView;

    public ProgressHolder(@NonNull View itemView) {
        super(itemView);
        progressBar = itemView.findViewById(R.id.holder_progress);
        imageView = itemView.findViewById(R.id.holder_image);
    }
}
