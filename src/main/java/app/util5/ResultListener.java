package app.util5;

/** Told how the loading of a location's data files went. */
public interface ResultListener {

    /** One file done: languageCode null for the main file; error null on success. */
    void onEntryLoaded(String languageCode, Exception error);

    /** The main file's chain is done; error null on success. */
    void onCompleted(Exception error);
}
