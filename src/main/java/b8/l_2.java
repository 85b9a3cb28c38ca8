package b8;

import java.io.IOException;

/** The header stream ended before the bytes asked for (thrown by {@link m_2} readers). */
public class l_2 extends IOException {

    public l_2() {
        super("Unexpectedly reached end of a file");
    }
}
