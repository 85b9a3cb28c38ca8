/*
 * Builds the my-agency screen in code: a title, then either a no-agency message or the group's
 * first entry and its contact rows, and a close button, all in a scrolling column.
 */
package com.velbevik.view.travel.destination.agency;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.acis.guides.R;

import contactus.ContactRows;
import screens.SimpleViews;

/** "My agency": the agency group of the trip (or of the user), its picture address and its contacts. */
public class GuideYourAgencyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = SimpleViews.column(this);
        SimpleViews.title(column, getString(R.string.My_agency));
        String[] group = ContactRows.readGroupInfo(this);
        // readGroupInfo returning null is the only case that shows the no-agency message.
        if (group == null) {
            SimpleViews.text(column, getString(R.string.No_agency));
        } else {
            SimpleViews.text(column, group[0]);
            // group[4] holds the contacts in the form ContactRows.parse reads.
            ContactRows.addRows(column, ContactRows.parse(group[4]), this);
        }
        SimpleViews.button(column, getString(R.string.Close), v -> finish());
        setContentView(SimpleViews.scroll(column));
    }
}
