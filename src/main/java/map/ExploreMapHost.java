package map;

/** An activity that can show the explore map. */
public interface ExploreMapHost {
    void openExploreMap();
}
