/*
 * Fills the about-your-trip screen from its intent: a title with a localized default, the
 * description rendered from HTML, and a close button that finishes the activity.
 */
package com.velbevik.view.travel.destination;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.acis.guides.R;

/** "About your trip": the title (extra title_key) and the trip description (extra KY_TEXT, HTML). */
public class GuideAboutYourTripActivity extends AppCompatActivity {

    /** Flags the screen is started with: one copy on top of the task. */
    public static int launchFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_trip);
        String title = getIntent().getStringExtra("title_key");
        String text = getIntent().getStringExtra("KY_TEXT");
        TextView titleView = findViewById(R.id.about_trip_title);
        TextView textView = findViewById(R.id.about_trip_text);
        titleView.setText(title == null ? getString(R.string.About_your_trip) : title);
        // The window title copies whatever the title view shows, so it gets the default as well.
        setTitle(titleView.getText());
        // A missing description leaves the text empty instead of passing null to the HTML parser.
        textView.setText(text == null ? "" : HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        findViewById(R.id.about_trip_close).setOnClickListener(v -> finish());
    }
}
