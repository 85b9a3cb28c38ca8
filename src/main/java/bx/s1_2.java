package bx;

/**
 * Status of the kind-14 owner's work (app code under this short name). {@link #e} is the status a
 * new handler starts from; it must be set (the constructor checks it).
 */
public enum s1_2 {
    a, b, c, d, e;
}
