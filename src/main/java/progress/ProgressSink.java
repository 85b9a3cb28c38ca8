package progress;

/** Something that can show progress: whether it is supported here, and clearing what it shows. */
public interface ProgressSink {

    boolean isSupported();

    void clear();
}
