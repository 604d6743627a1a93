/*
 * Prints a banner and the working directory, loads the configuration from the arguments, then
 * either prints usage text or runs the tests. The process always ends through System.exit with the
 * code from the test run, from a CheckProjectException, or 252 for any other exception.
 */
package checkproject;

public class Main {

    /**
     * @param args
     *            the command line arguments
     */
    public static void main(String[] args) {
        Console.init();
        Console.out.println(String.format("checkproject v%s", Version.CURRENT));
        Console.out.println("=============================");
        Console.out.println("Kontrolle der Übungen BMR/PAD");
        Console.out.println();
        Console.out.println(String.format("Das aktuelle Verzeichnis ist: \"%s\"",
                System.getProperty("user.dir")));

        // Must run before isShowHelp, which reads the flag that load sets when any argument is -h
        // or --help.
        Configuration.load(args);

        if (Configuration.isShowHelp()) {
            Console.out.println();
            Console.out.println("** Verwendung:");
            Console.out.println("checkproject [-h | --help] {infile1 infile2 ...}");
            Console.out.println();
            Console.out.println("-h | --help\t\tZeigt diese Hilfe");
            Console.out.println("infile1 ...\t\tJedes weitere Argument wird als in-Datei (ohne .in Erweiterung) gewertet. Nur diese in-Dateien werden zu den Tests herangezogen.");
        } else {
            try {
                // The value from startTests becomes the process exit code.
                int ret = TestController.startTests();
                System.exit(ret);
            } catch (CheckProjectException cpex) {
                Console.out.println("** ERROR: " + cpex.getMessage());
                System.exit(cpex.getRetCode());
            } catch (Exception ex) {
                Console.out.println("** ERROR: Unexpected exception: " + ex);
                System.exit(252);
            }
        }
    }
}
