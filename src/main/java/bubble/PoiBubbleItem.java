/*
 * Extends SubjectBubbleItem with a place's safety score list and a composite title, description
 * and score.
 */
package bubble;

/** A place's bubble, with its safety scores ("type---###---score" entries, comma separated). */
public class PoiBubbleItem extends SubjectBubbleItem {

    /**
     * Starts empty, not null.
     */
    public String scoreList = "";
    public String compositeTitle;
    public String compositeDescription;
    public int compositeScore;
}
