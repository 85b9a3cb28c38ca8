package mapping;

/** Turns a source value into the value passed on. */
public interface Mapper {
    Object map(Object value);
}
