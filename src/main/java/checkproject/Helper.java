package checkproject;

import java.io.IOException;

/**
 * Provides static helper methods for file names, strings and reading lines.
 */
public class Helper {

    /**
     * Returns the file name or path without its last extension. A dot in a folder's name
     * is no extension; a name without extension is returned as it is.
     */
    public static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Both separators are looked at so Windows and Unix paths work. Example: "a.b/c" has dot 1
        // and separator 3, so nothing is stripped; "a/c.txt" gives "a/c".
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));

        return dot > separator ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Returns <code>true</code> if the string is <code>null</code> or empty.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Escapes the characters &amp;, &lt;, &gt; and &quot; for XML text.
     */
    public static String xmlEscapeText(String text) {
        // The & must be replaced first. Otherwise the & of the entities just added would be
        // escaped again, and "<" would become "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Returns the next line of the reader or <code>null</code> at its end.
     * 
     * @param br
     *            the reader
     * @param skipEmpty
     *            if <code>true</code>, blank lines are passed over
     * @param skipComments
     *            if <code>true</code>, comment lines (starting with '#', leading blanks
     *            aside) are passed over
     * @throws IOException
     */
    public static String readNonEmptyLine(BufferedLineReader br, boolean skipEmpty,
            boolean skipComments) throws IOException {
        String line;
        while ((line = br.readLine()) != null) {
            String trimmed = line.trim();
            // The trimmed line decides, so "  # x" counts as a comment. The line itself is
            // returned untrimmed, which keeps its spacing for comparing.
            if ((skipEmpty && trimmed.isEmpty()) || (skipComments && trimmed.startsWith("#"))) {
                continue;
            }
            return line;
        }
        return null;
    }
}
