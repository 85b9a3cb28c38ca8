/*
 * Plain mutable holder with public fields and no logic; callers fill it in and the bubble reads
 * it.
 */
package bubble;

/** What a map bubble shows: icon colour and letter, title, category and rating. */
public class SubjectBubbleItem {

    public int backgroundColor;
    /** The icon-font letter. */
    public String label;
    public String title;
    public String category;
    public boolean hasRating;
    /** Rating out of five. */
    public float rating;
}
