package input;

/** Where a body's bytes come from (the type of AppUtils.source). */
public interface DataSource {
}
