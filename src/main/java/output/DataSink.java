package output;

/** Where a body's bytes are written (the type AppUtils.writeTo takes). */
public interface DataSink {
}
