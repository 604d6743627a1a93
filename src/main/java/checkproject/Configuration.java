package checkproject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Provides static methods for gathering configuration data.
 * 
 */
public class Configuration {

    /**
     * Stays null until load() runs. Every getter except isShowHelp and getTestCases reads it, so
     * load() has to be called first.
     */
    private static Properties props;

    private static String exec;

    private static boolean showHelp;

    /**
     * Null means no file arguments were given, and then every .in file is tested. It also stays
     * null when help is requested.
     */
    private static ArrayList<String> testCases;

    /**
     * Returns the path to the .exe file to test. The file named by the "exec" setting
     * (with or without .exe extension) is searched in the current directory and in
     * bin/debug and bin/Debug.
     * 
     * @return path of the .exe file to test
     * @throws IOException
     * @see #findExec()
     */
    public static String getExec() throws IOException {
        // Only a found path is cached. A null result (nothing found) is not kept, so each call
        // repeats the search and its console output.
        if (exec == null) {
            exec = findExec();
        }

        return exec;
    }

    /**
     * Returns <code>true</code> if the "checkmem" setting is "yes".
     */
    public static boolean checkmem() {
        String value = props.getProperty("checkmem");

        return "yes".equals(value);
    }

    /**
     * Returns the path to the report of the checkmem report.
     */
    public static String getCheckmemReportFile(File testcase) {
        // The name keeps its extension. With the default prefix and a test case "a.in", the result
        // is "memoryreport-a.in.log".
        String base = props.getProperty("checkmemReport");
        if (base == null) {
            base = "";
        }

        return base + testcase.getName() + ".log";
    }

    /**
     * Returns the configured path of the DrMemory log path.
     */
    public static String getDrMemoryLogPath() {
        return props.getProperty("drMemoryLogPath");
    }
    
    /**
     * Returns the configured path of the DrMemory path.
     */
    public static String getDrMemoryPath() {
        return props.getProperty("drMemoryPath");
    }

    public static String getTestFilesPath() {
        return props.getProperty("testFilesPath");
    }

    /**
     * Returns <code>true</code> if the strict mode setting is set to "yes".
     * In strict mode, all lines are compared, otherwise comments and empty lines are not
     * compared.
     */
    public static boolean isStrictMode() {
        String value = props.getProperty("strict");

        return "yes".equals(value);
    }

    /**
     * Returns a value, which string is either empty or a filename to where a junit xml
     * result file is to be written.
     */
    public static String getJUnitOutFile() {
        return props.getProperty("junitOutFile");
    }

    /**
     * Returns the number of seconds after which a process will time out.
     */
    public static int getExecTimeout() {
        try {
            // Integer.parseInt also throws NumberFormatException on null, so a missing or
            // non-numeric value both fall back to 60 seconds.
            return Integer.parseInt(props.getProperty("execTimeout"));
        } catch (NumberFormatException e) {
            Console.out.println("** WARNING: unable to parse execTimeout setting");
            return 60;
        }
    }

    public static void load(String[] args) {
        props = loadProperties();

        // A help flag anywhere wins over any file arguments, and the file arguments are then
        // ignored.
        if (Arrays
                .stream(args)
                .anyMatch(arg -> "--help".equals(arg) || "-h".equals(arg))) {
            showHelp = true;
        } else if (args.length > 0) {
            testCases = new ArrayList<String>();
            for (String arg : args) {
                // Lowercased because TestController matches these against lowercased base names,
                // which makes selection case-insensitive.
                testCases.add(arg.toLowerCase());
            }
        }

    }

    private static String findExec() throws IOException {
        Console.out.println("Suche ausführbare Datei:");
        String baseName = props.getProperty("exec");
        String fileName = String.format("%s.exe", baseName);
        // Searched in this order, and the first match wins. On a case-insensitive file system both
        // debug entries name the same directory.
        File[] dirs = { new File("."), new File("bin", "debug"), new File("bin", "Debug") }; // current
                                                                                             // dir

        for (File dir : dirs) {
            if (!dir.exists()) {
                // (e.g. if no bin/debug is available)
                continue;
            }

            // The bare name is tried before the name plus ".exe" in each directory.
            for (String name : new String[] { baseName, fileName }) {
                Console.out.println(String.format("  %s\\%s", dir, name));
                for (File file : dir.listFiles()) {
                    // Compared ignoring case, so "Prog.EXE" matches "prog.exe".
                    if (file.getName().equalsIgnoreCase(name)) {
                        String path = file.getCanonicalPath();
                        Console.out.println(String
                                .format("** INFO: Ausführbare Datei gefunden: \"%s\"", path));
                        return path;
                    }
                }
            }
        }
        // A null result makes TestController stop with return code 255.
        return null;
    }

    private static Properties loadProperties() {
        Properties props = new Properties();

        // set default values
        props.put("exec", System.getProperty("exec", new File(System.getProperty("user.dir")).getName()));
        props.put("strict", System.getProperty("strict", "no"));
        props.put("checkmem", System.getProperty("checkmem", "no"));
        props.put("checkmemReport", System.getProperty("checkmemReport", "memoryreport-"));
        props.put("drMemoryPath", System.getProperty("drMemoryPath", "../DrMemory/"));
        props.put(
                "drMemoryLogPath",
                System.getProperty("drMemoryLogPath", "./memorylog/"));
        props.put("junitOutFile", System.getProperty("junitOutFile", ""));
        props.put("execTimeout", System.getProperty("execTimeout", "60"));
        props.put("testFilesPath", System.getProperty("testFilesPath", "."));

        // Resolved against the working directory. A missing file only produces a warning, and the
        // defaults stay in effect.
        try (FileInputStream fis = new FileInputStream("properties.txt")) {
            props.load(fis);
            props.list(System.out);
        } catch (FileNotFoundException e) {
            System.out.println("** WARNING: properties.txt not found");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Returns <code>true</code> if help is to be shown.
     */
    public static boolean isShowHelp() {
        return showHelp;
    }

    public static ArrayList<String> getTestCases() {
        return testCases;
    }
}
