package checkproject;

/**
 * Holds the current version of the project.
 */
public final class Version {

    private static final String MODE = "b";

    /**
     * Evaluates to "2.3.1b". Main prints this value in its banner.
     */
    public static final String CURRENT = "2.3.1" + MODE;
}
