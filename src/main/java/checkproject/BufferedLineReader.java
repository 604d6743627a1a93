package checkproject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A <code>BufferedReader</code> that counts the lines it reads.
 */
public class BufferedLineReader extends BufferedReader {

    /**
     * Counts only lines returned by readLine(); characters taken through the other read methods
     * leave it unchanged.
     */
    private int currentLine = 0;

    /**
     * Initializes and returns a new <code>BufferedLineReader</code> object.
     * 
     * @param in
     *            the reader to read from
     */
    public BufferedLineReader(Reader in) {
        super(in);
    }

    /**
     * Reads a line and counts it.
     */
    @Override
    public String readLine() throws IOException {
        String line = super.readLine();
        // At end of stream the count stays as it was, so it still names the last line read.
        if (line != null) {
            currentLine++;
        }
        return line;
    }

    /**
     * Returns the 1-based number of the line last read (0 if none was read).
     */
    public int getCurrentLine() {
        return currentLine;
    }
}
