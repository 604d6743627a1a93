package checkproject;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Provides the stream that all messages to the user are written to.
 */
public class Console {

    /**
     * The stream for the messages to the user, set by {@link #init()}.
     */
    public static PrintStream out;

    /**
     * Sets {@link #out} to an auto-flushing stream on standard output that writes UTF-8,
     * so that the umlauts of the messages survive any locale.
     */
    public static void init() {
        // Until this runs, out is null, so any message written before it fails with a
        // NullPointerException.
        try {
            // Auto-flush makes each println reach standard output at once instead of waiting in
            // this stream's buffer.
            out = new PrintStream(System.out, true, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // every Java platform supports UTF-8
            throw new IllegalStateException(e);
        }
    }
}
