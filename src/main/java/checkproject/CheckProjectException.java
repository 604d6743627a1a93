package checkproject;

/**
 * Signals an error that ends the tests; carries the code the program exits with.
 */
public class CheckProjectException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction and carried apart from the message, so whoever catches this can end
     * the program with it.
     */
    private final int retCode;

    /**
     * Initializes and returns a new <code>CheckProjectException</code> object.
     * 
     * @param retCode
     *            the code the program exits with
     * @param message
     *            the message shown to the user
     */
    public CheckProjectException(int retCode, String message) {
        super(message);
        this.retCode = retCode;
    }

    /**
     * Returns the code the program exits with.
     */
    public int getRetCode() {
        return retCode;
    }
}
