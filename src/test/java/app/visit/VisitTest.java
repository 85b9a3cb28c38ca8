/*
 * Tests Visit, which is built from one joined itinerary cursor row. The cases cover parsing of
 * packed picture, document and travel-type strings; the trip-end and synced variants; Parcel
 * round-tripping; equality versus content comparison; cursor updates; and the placeholder,
 * full-day and compatibility rules.
 */
package app.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.MatrixCursor;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Itinerary visit model: a Visit built from a joined itinerary row. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {

    /**
     * These are the column names the Visit constructor reads, and each test row supplies values in
     * this order.
     */
    private static final String[] COLUMNS = {"_id", "ZA_ZPICTURE", "ZA_ZNAME", "ZA_ZIDSHARE", "ZVISIT_ZSTART_TIME",
            "ZVISIT_ZVISIT_DURATION", "ZVISIT_ZCOMMENTS", "ZPICTURE_CURSOR", "ZPOI_RELATED_CURSOR",
            "ZPOI_DOCUMENT_CURSOR", "ZGUIDE_TRAVEL_TYPE", "ZSUBJECT_ZTYPE", "ZVISIT_ZPERIODTYPE", "ZVISIT_ZORDERINPERIOD",
            "ZVISIT_ZCREATORID"};

    /**
     * The cursor is moved onto its single row because the constructor reads the current row.
     */
    private static MatrixCursor row(Object... values) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.addRow(values);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * '###' splits the picture name from id 42, '||' separates list items, and '##' separates a
     * document's fields. The travel type gives its name first and its symbol last.
     */
    private static MatrixCursor fullRow() {
        return row(5, "belem.jpg###42", "Belem Tower", 9, "23:30", 60, "Line 1\nLine 2", "a.jpg||b.jpg", "3||4",
                "12##ticket.pdf##https://x/t##https://s/t##2||-1##draft.pdf######1", "Walk###w###1###W",
                "activity", 0, 0, 8);
    }

    @Test
    public void buildsVisitFromJoinedRow() {
        Application app = RuntimeEnvironment.getApplication();
        // The fourth argument marks a trip-end row and the sixth a synced visit, as the later
        // cases show.
        Visit visit = new Visit(3, 1, 4, false, true, false, fullRow(), app);

        assertEquals(3, visit.visitId);
        assertEquals("belem.jpg", visit.picture);
        assertEquals(42, visit.pictureId);
        // Newlines in comments become <br>.
        assertEquals("Line 1<br>Line 2", visit.comments);
        assertFalse(visit.startTimeText.isEmpty());
        assertFalse(visit.endTimeText.isEmpty());
        assertFalse(visit.durationText.isEmpty());
        assertEquals(List.of("a.jpg", "b.jpg"), visit.pictureUrls);
        assertEquals(List.of("3", "4"), visit.poiIds);
        assertEquals(2, visit.documents.size());
        assertEquals("doc_12", visit.documents.get(0).cacheKey);
        // The first document's id 12 gives the cache key doc_12, and its last field gives type 2.
        assertEquals(2, visit.documents.get(0).type);
        // The second document has id -1 and empty URL fields, and it gets a local path ending in
        // /tmp.
        assertTrue(visit.documents.get(1).localPath.endsWith("/tmp"));
        assertEquals("Walk", visit.travelTypeName);
        assertEquals("W", visit.travelTypeSymbol);

        // A synced visit takes no related POIs or documents; a trip-end row blanks texts and lists.
        Visit synced = new Visit(3, 1, 4, false, true, true, fullRow(), app);
        assertTrue(synced.poiIds.isEmpty() && synced.documents.isEmpty());
        Visit end = new Visit(3, 1, 4, true, true, false, fullRow(), app);
        // A trip-end row keeps the picture string packed and unsplit.
        assertEquals("belem.jpg###42", end.picture);
        assertEquals("", end.comments);
        assertEquals("", end.durationText);
        assertTrue(end.pictureUrls.isEmpty() && end.documents.isEmpty());
        assertEquals("", end.travelTypeName);
    }

    @Test
    public void parcelRoundTripAndContentComparison() {
        Application app = RuntimeEnvironment.getApplication();
        Visit visit = new Visit(3, 1, 4, false, true, false, fullRow(), app);
        Parcel parcel = Parcel.obtain();
        visit.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Visit copy = Visit.CREATOR.createFromParcel(parcel);
        assertEquals(visit, copy);
        assertEquals(visit.hashCode(), copy.hashCode());
        // equals does not cover every field, as the moved case below shows, so travel type and
        // period index are compared directly.
        assertEquals(visit.travelTypeName, copy.travelTypeName);
        assertEquals(visit.periodIndex, copy.periodIndex);

        Visit moved = new Visit(3, 2, 4, false, true, false, fullRow(), app);
        assertEquals(visit, moved);
        // Changing only the second argument keeps equals true, but areContentsTheSame reports the
        // difference.
        assertFalse(visit.areContentsTheSame(moved));

        // The new visit id 6 comes from the argument, not from the row's _id 9, and the picture
        // string stays packed.
        moved.updateFromCursor(6, 0, row(9, "p.jpg###1", "New", 9, null, -1, null, null, null, null, null, null, 1, 2, 8));
        assertEquals(6, moved.visitId);
        assertEquals("New", moved.title);
        assertEquals("p.jpg###1", moved.picture);
    }

    @Test
    public void placeholderFullDayAndCompatibilityRules() {
        Application app = RuntimeEnvironment.getApplication();
        Visit bare = new Visit(0, 0, 0, false, false, true,
                row(1, null, null, 0, null, -1, null, null, null, null, "Walk###w###1###W", "activity", 0, 0, 8), app);
        // With no start time and a duration of -1, this row is a full-day activity, and at order 0
        // it is a placeholder.
        assertTrue(bare.isFullDayActivity());
        assertTrue(bare.isPlaceholder());
        bare.orderInPeriod = 1;
        assertFalse(bare.isPlaceholder());
        // The full row is also at order 0 and counts as a placeholder.
        assertTrue(new Visit(3, 1, 4, false, true, false, fullRow(), app).isPlaceholder());

        // The visit's creator id is 8; ids 8 and 0 are accepted, while 9 is rejected.
        assertTrue(Visit.isVisitCompatible(8, bare));
        assertTrue(Visit.isVisitCompatible(0, bare));
        assertFalse(Visit.isVisitCompatible(9, bare));
    }
}
