package checkproject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides a main processing function of the checkproject tool.
 *
 */
public class TestController {

    /**
     * Starts the processing by initializing the TestRunner for each test case. Checks for
     * the "in" files in the configured test files directory.
     *
     * @return 0 if all tests were successful; any other integer otherwise.
     * @throws CheckProjectException if "in" files cannot be found
     * @throws IOException if an I/O error occurs
     */
    public static int startTests() throws IOException, CheckProjectException {
        Console.out.println();
        Console.out.println("Starte Tests");
        Console.out.println("------------");

        // listFiles returns null when the path is missing or is not a directory. That case is
        // handled below together with an empty result.
        File[] inputfiles = new File(Configuration.getTestFilesPath()).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Lowercased, so ".IN" inputs are accepted and matching against the lowercased
                // arguments ignores case.
                String fileName = pathname.getName().toLowerCase();
                String baseFileName = Helper.stripExtension(fileName);

                // A null test case list means every .in file is accepted.
                return fileName.endsWith(Files.EXT_STD_INPUT) &&
                       (Configuration.getTestCases() == null || Configuration.getTestCases().contains(baseFileName));
            }
        });
                
        if ((inputfiles == null) || (inputfiles.length == 0)) {
            throw new CheckProjectException(253, "Es wurden keine in-Dateien gefunden");
        }

        // The executable is searched only after input files are known to exist.
        String exec = Configuration.getExec();
        if (exec == null) {
            throw new CheckProjectException(255, "Ausführbare Datei wurde nicht gefunden");
        }

        Console.out.println();

        List<TestRunner> tests = new LinkedList<>();
        int failures = 0;
        
        // Sorted so the tests and the summary always appear in a stable order.
        Arrays.sort(inputfiles);
        for (File infile : inputfiles) {
            Console.out.println(String.format("Teste mit \"%s\"", infile.getName()));
            Console.out.println("------------------------------");

            try {
                // The constructor throws IllegalStateException when neither expected file exists.
                // Such a test is skipped before it is added, so it counts neither in the total nor
                // in the failures.
                TestRunner test = new TestRunner(exec, infile);
                tests.add(test);
                test.execute();
                test.check();

                if (!test.isSuccess()) {
                    failures++;
                }
            } catch (IllegalStateException e) {
                Console.out.println(String.format("** WARNING: %s", e.getMessage()));
            }
            Console.out.println();
        }

        // write junit xml result file
        exportJUnitResult(tests, failures);
        
        // print summary
        int total = tests.size();
        // Skipped tests are not part of the total, so the summary can report all tests as passing
        // even when some inputs were skipped.
        int success = total - failures;
        Console.out.println();
        Console.out.println("------------- Zusammenfassung -------------");
        for (TestRunner test : tests) {
            Console.out.println(String.format("%6s - %s", 
                    test.isSuccess() ? "ok" : "FEHLER", 
                    test.getName()));
        }

        Console.out.println();
        Console.out.println("************************************");
        Console.out.println(String.format("** %d von %d Tests erfolgreich", success, total));
        Console.out.println("************************************");

        // The failure count becomes the process exit code in Main, so 0 means every added test
        // passed.
        return failures;
    }

    private static void exportJUnitResult(List<TestRunner> tests, int failures)
            throws IOException {
        String junitFilename = Configuration.getJUnitOutFile();
        // A null or empty setting (the default is "") disables the XML export.
        if (!Helper.isNullOrEmpty(junitFilename)) {
            String classname = Helper.stripExtension(new File(junitFilename).getName());

            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(junitFilename), StandardCharsets.UTF_8))) {
                bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
                // Time and timestamp are fixed values, and errors and skipped are always 0. Only
                // the failures and tests counts vary.
                bw.write(
                        String.format("<testsuite errors=\"0\" failures=\"%d\" hostname=\"empty\" name=\"%s\" skipped=\"0\" tests=\"%d\" time=\"1\" timestamp=\"2014-01-01T08:00:00\">\n",
                                failures, classname, tests.size()));

                for (TestRunner test : tests) {
                    bw.write(String.format("    <testcase classname=\"%s\" name=\"%s\" time=\"0.0\">\n", classname,
                            Helper.xmlEscapeText(test.getName())));

                    if (!test.isSuccess()) {
                        bw.write("        <failure message=\"expected output is different\" type=\"junit.framework.AssertionFailedError\">\n");
                        // The report contains raw program output, so it is escaped before it goes
                        // into the XML.
                        bw.write(Helper.xmlEscapeText(test.getReport()));
                        bw.write("        </failure>\n");
                    }

                    bw.write("    </testcase>\n");
                }

                bw.write("    <system-out><![CDATA[]]></system-out>\n");
                bw.write("    <system-err><![CDATA[]]></system-err>\n");
                bw.write("</testsuite>");
            }
        }
    }

}
