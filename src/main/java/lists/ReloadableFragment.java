package lists;

/** A screen whose list can be read again (pull to refresh). */
public interface ReloadableFragment {

    /** Reads the list's content again and shows it. */
    void reload();
}
