package source;

/** A source of values that can be wrapped. */
public interface ValueSource {
}
