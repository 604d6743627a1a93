/*
 * Tests drive checkproject.Main end to end, as a user would. Each test builds an exercise folder
 * in a temporary directory holding an executable "prog", .in input files and expected-output
 * files. It then starts Main in a JVM of its own, with that folder as the working directory, and
 * checks the exit code and the captured messages. Each run call overwrites the shared output
 * field, which the asserts read right after it. The tests need a POSIX shell and sed; the last one
 * also needs a C compiler and a stubs/DrMemory folder relative to the test's working directory.
 */
package checkproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Runs checkproject as a user does: Main in a JVM of its own, in an exercise folder.
 */
public class MainTest {

    /** Writes each input line with "> " before it. */
    private static final String ECHO = "#!/bin/sh\nsed 's/^/> /'\n";

    /**
     * Gives each test a fresh temporary directory, which is deleted when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Standard output and error of the last run, merged and decoded.
     */
    private String output;

    private File folder(String program) throws IOException {
        // TemporaryFolder.newFolder fails if the folder already exists, so each test calls this
        // only once.
        File dir = tmp.newFolder("prog");
        if (program != null) {
            // The shebang line lets Main start the script directly once it is executable.
            write(dir, "prog", program).setExecutable(true);
        }
        return dir;
    }

    private static File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        // Writes UTF-8 whatever the platform default; the JUnit test writes its ISO-8859-1 file
        // separately.
        java.nio.file.Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs Main in dir; arguments starting with -D are passed to the JVM. */
    private int run(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Uses the test's own JVM and class path, so Main's classes are found without packaging.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // -D arguments must come before the class name to become JVM system properties; the rest
        // follow it as Main's arguments. For example, run(dir, "-DexecTimeout=1", "t1") gives java
        // -cp ... -DexecTimeout=1 checkproject.Main t1.
        for (String arg : args) {
            if (arg.startsWith("-D")) {
                command.add(arg);
            }
        }
        command.add("checkproject.Main");
        for (String arg : args) {
            if (!arg.startsWith("-D")) {
                command.add(arg);
            }
        }
        // Merging error into output puts every message in one stream, and the folder becomes
        // Main's working directory.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads to the end before waitFor, so the child never blocks on a full pipe; read returns
        // -1 at the end.
        try (InputStream in = p.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
        }
        // Decoded as UTF-8 to match the stream Console writes.
        output = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return p.waitFor();
    }

    @Test
    public void helpShowsUsageAndRunsNoTest() throws Exception {
        File dir = folder(ECHO);
        write(dir, "t1.in", "A\n");
        write(dir, "t1.sexp", "> B\n");

        assertEquals(0, run(dir, "--help"));
        assertTrue(output.contains("Kontrolle der Übungen"));
        assertTrue(output.contains("checkproject [-h | --help] {infile1 infile2 ...}"));
        assertFalse(output.contains("Starte Tests"));
        assertEquals(0, run(dir, "-h"));
        // No t1.sout shows that -h ran no test either.
        assertFalse(new File(dir, "t1.sout").exists());
    }

    @Test
    public void comparesStdoutAndCountsFailedTests() throws Exception {
        // more on the error stream than a pipe holds
        File dir = folder("#!/bin/sh\nhead -c 300000 /dev/zero >&2\nsed 's/^/> /'\n");
        write(dir, "t1.in", "# Test 1\n# header\n\nA\nB\n");
        write(dir, "t1.sexp", "> A\n> B\n");
        write(dir, "t2.in", "A\nX\nC\n");
        write(dir, "t2.sexp", "> A\n# comment\n> B\n> C\n");

        // Exit code 1 matches the one failed test out of two.
        assertEquals(1, run(dir));
        assertTrue(output.contains("exp    3: > B\nout    2: > X\n"));
        assertTrue(output.contains("    ok - t1\nFEHLER - t2\n"));
        assertTrue(output.contains("** 1 von 2 Tests erfolgreich"));
    }

    @Test
    public void argumentsPickTestCasesWhateverTheirCase() throws Exception {
        File dir = folder(ECHO);
        write(dir, "T1.in", "A\n");
        write(dir, "T1.sexp", "> A\n");
        write(dir, "t2.in", "A\n");
        write(dir, "t2.sexp", "> B\n");

        // "t1" selects T1.in despite the case; t2 would fail, so exit 0 shows it did not run.
        assertEquals(0, run(dir, "t1"));
        assertTrue(output.contains("ok - T1"));
        assertFalse(output.contains("t2.in"));
    }

    @Test
    public void comparesFileOutputWhereFexpExists() throws Exception {
        // writes the lines after the first to the file that the first names
        File dir = folder("#!/bin/sh\nread f\ncat > \"$f\"\n");
        File tests = new File(dir, "tests");
        tests.mkdir();
        // The first input line names the file prog writes; t2 writes other.txt, so its t2.fout is
        // missing.
        write(tests, "t1.in", "t1.fout\nA\n");
        write(tests, "t1.fexp", "A\n");
        write(tests, "t2.in", "other.txt\nA\n");
        write(tests, "t2.fexp", "A\n");

        // testFilesPath makes Main look for the test files in the tests subfolder.
        assertEquals(1, run(dir, "-DtestFilesPath=tests"));
        assertTrue(output.contains("** INFO: Datei 't2.fout' wurde vom Programm nicht erstellt"));
        assertTrue(output.contains("    ok - t1\nFEHLER - t2\n"));
    }

    @Test
    public void strictModeComparesCommentsAndBlankLines() throws Exception {
        File dir = folder(ECHO);
        write(dir, "t1.in", "A\n");
        write(dir, "t1.sexp", "  # comment\n\n> A\n");

        // By default, comment and blank lines in .sexp are skipped, so this passes; strict=yes
        // makes them count.
        assertEquals(0, run(dir));
        write(dir, "properties.txt", "strict=yes\n");
        assertEquals(1, run(dir));
        assertTrue(output.contains("exp    1:   # comment\nout    1: > A\n"));
    }

    @Test
    public void timeoutStopsTheProgram() throws Exception {
        // exec replaces the shell with sleep, so stopping the process stops sleep too.
        File dir = folder("#!/bin/sh\nexec sleep 20\n");
        write(dir, "t1.in", "A\n");
        write(dir, "t1.sexp", "A\n");

        assertEquals(1, run(dir, "-DexecTimeout=1"));
        assertTrue(output.contains("** ERROR: Prozess wurde nach Erreichen des Timeouts von 1 sek abgebrochen"));
        assertTrue(output.contains("FEHLER - t1"));

        write(dir, "prog", ECHO);
        write(dir, "t1.sexp", "> A\n");
        // An unparsable timeout only gives a warning, and the run goes on.
        assertEquals(0, run(dir, "-DexecTimeout=x"));
        assertTrue(output.contains("** WARNING: unable to parse execTimeout setting"));
    }

    @Test
    public void junitFileHoldsEscapedReport() throws Exception {
        File dir = folder(ECHO);
        write(dir, "t1.in", "A\n");
        write(dir, "t1.sexp", "> A\n");
        write(dir, "t2.in", "a & \"b\"\n");
        java.nio.file.Files.write(new File(dir, "t2.sexp").toPath(),
                "<xä>\n".getBytes(StandardCharsets.ISO_8859_1));

        // file.encoding makes Main read the ISO-8859-1 .sexp correctly; the result must still
        // parse as XML.
        assertEquals(1, run(dir, "-DjunitOutFile=result.xml", "-Dfile.encoding=ISO-8859-1"));
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, "result.xml"));
        assertEquals(2, xml.getElementsByTagName("testcase").getLength());
        assertEquals(1, xml.getElementsByTagName("failure").getLength());
        // getTextContent undoes the XML escaping, so the raw lines with &, quotes and umlaut are
        // expected.
        assertTrue(xml.getElementsByTagName("failure").item(0).getTextContent()
                .contains("exp    1: <xä>\nout    1: > a & \"b\"\n"));
    }

    @Test
    public void missingFilesAndProgram() throws Exception {
        File dir = folder(null);
        // With no .in files the exit code is 253; with no executable it is 255.
        assertEquals(253, run(dir));
        assertTrue(output.contains("** ERROR: Es wurden keine in-Dateien gefunden"));

        write(dir, "t1.in", "A\n");
        assertEquals(255, run(dir));
        assertTrue(output.contains("** ERROR: Ausführbare Datei wurde nicht gefunden"));

        write(dir, "prog", ECHO).setExecutable(true);
        assertEquals(0, run(dir));
        // A missing .sexp only gives a warning, and the exit code stays 0.
        assertTrue(output.contains("** WARNING: Out-File(s) \"t1.sexp\" wurde nicht gefunden"));
    }

    @Test
    public void checkmemCountsMemoryErrors() throws Exception {
        File dir = folder(null);
        // leaks its block when the input is 1
        write(dir, "prog.c", "#include <stdio.h>\n#include <stdlib.h>\n"
                + "int main(void) { int n = 0; int *p = malloc(16); scanf(\"%d\", &n);\n"
                + "  printf(\"%d\\n\", n); if (n != 1) free(p); return 0; }\n");
        // Needs cc on the PATH.
        assertEquals(0, new ProcessBuilder("cc", "-o", "prog", "prog.c").directory(dir)
                .inheritIO().start().waitFor());
        write(dir, "t1.in", "0\n");
        write(dir, "t1.sexp", "0\n");
        write(dir, "t2.in", "1\n");
        write(dir, "t2.sexp", "1\n");
        // Forward slashes keep a Windows path from holding backslashes in the properties file.
        write(dir, "properties.txt", "checkmem=yes\ndrMemoryPath="
                + new File("stubs/DrMemory").getAbsolutePath().replace('\\', '/') + "\n");

        // t2's output matches, but its leak makes it fail.
        assertEquals(1, run(dir));
        assertTrue(output.contains("** INFO: 1 Speicherfehler gefunden"));
        assertTrue(output.contains("    ok - t1\nFEHLER - t2\n"));
    }
}
