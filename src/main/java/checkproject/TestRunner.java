package checkproject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Class to run the actual test cases and do a first check.
 * 
 */
public class TestRunner {

    private Files files;

    private String exec;

    private int diffCounter = 0;

    /**
     * Counts lines starting with "Error #" in the checkmem report. It stays 0 when checkmem is
     * off.
     */
    private int memErrors = 0;

    /**
     * Created on the first report() call. getReport returns "" when nothing was reported.
     */
    private StringBuilder sb;

    /**
     * Set true only when the process exits within the timeout. check() does nothing and isSuccess
     * stays false otherwise.
     */
    private boolean successfulRun = false;
    
    /**
     * Initializes and returns a new <code>TestRunner</code> object.
     * @param exec
     * @param inputfile
     * @throws IllegalStateException 
     * @throws IOException 
     */
    public TestRunner(String exec, File inputfile) throws IllegalStateException, IOException {
        this.exec = exec;

        files = new Files(inputfile);
        // At least one expected file is required. The exception makes TestController skip this
        // input.
        if (!files.getExpectedStdout().exists() && !files.getExpectedFileout().exists()) {
            throw new IllegalStateException(String.format("Out-File(s) \"%s\" wurde nicht gefunden", files.getExpectedStdout().getName()));
        }
    }
    
    private void report(String line) {
        Console.out.println(line);
        
        if (sb == null) {
            sb = new StringBuilder();
        }
            
        sb.append(line + "\n");
    }
    
    /**
     * Starts the execution of a process with the given path (executable path) and the
     * given input file as standard input. The standard output is redirected to a file.
     */
    public void execute() {
        try {
            Process p = setupProcessBuilder().start();
            // All input is written before the timeout wait starts, so the timeout only counts time
            // after the input has been delivered.
            this.writeInputStream(p);

            int execTimeout = Configuration.getExecTimeout();
            ProcessHelper.waitForProcess(p, execTimeout);
            
            if (ProcessHelper.isAlive(p)) {
                successfulRun = false;

                // Under checkmem the started process is drmemory, so the tested executable is also
                // killed separately by its image name.
                p.destroy();
                
                if (Configuration.checkmem()) {
                    ProcessHelper.killProcess(new File(exec).getName());
                }

                Console.out.println(String.format("** ERROR: Prozess wurde nach Erreichen des Timeouts von %d sek abgebrochen",
                        execTimeout));
            } else {
                successfulRun = true;
            }
            
            // Returning here skips the failure assignment at the end, which only the exception
            // paths reach.
            return;
        } catch (IOException e) {
            Console.out.println("** ERROR: Prozess kann nicht gestartet werden");
            e.printStackTrace();
        } catch (InterruptedException e) {
            Console.out.println("** ERROR: Prozess wurde unterbrochen");
            e.printStackTrace();
        }

        successfulRun = false;
    }

    private void writeInputStream(Process p) throws IOException {
        OutputStream os = p.getOutputStream();
        try (FileReader fr = new FileReader(files.getStdin())) {
            // write standard input, strip a leading '#' header
            BufferedLineReader br = new BufferedLineReader(fr);

            PrintWriter pw = new PrintWriter(os);
            String line;
            boolean beforeHeader = true;
            boolean inHeader = false;
            while ((line = br.readLine()) != null) {
                // Header rule: if the first line starts with '#', that line and the following '#'
                // lines are dropped, up to and including the first empty line. For example, "# a",
                // "# b", "", "3" sends only "3". A '#' line not at the start is passed through.
                if (beforeHeader && line.startsWith("#")) {
                    // a '#' in the first line starts the header: skip this line
                    inHeader = true;
                    beforeHeader = false;
                    continue;
                }
                
                if (inHeader && line.startsWith("#")) {
                    // content of header: skip this line
                    continue;
                } else if (inHeader && "".equals(line)) {
                    // empty line after header: reset inHeader
                    inHeader = false;
                    continue;
                } else if (inHeader) {
                    // The header ended without an empty line. This line is real input, so it is
                    // still sent.
                    Console.out.println("** WARNING: Der Header der In-Datei wird nicht mit einer Leezeile beendet.");
                    inHeader = false;
                }
                
                pw.println(line);
                pw.flush();
                beforeHeader = false;
            }

            // flush input
            pw.flush();
            // Closing the writer closes the process's stdin, which signals end of input to the
            // program.
            pw.close();
        }
    }

    private ProcessBuilder setupProcessBuilder() {
        ProcessBuilder pb = new ProcessBuilder();

        if (Configuration.checkmem()) {
            // With the default path this gives "../DrMemory/bin/drmemory", using the platform
            // separator.
            String path = new File(Configuration.getDrMemoryPath(), "/bin/drmemory").getPath();
            File logdir = new File(Configuration.getDrMemoryLogPath());
            
            // Everything after "--" is the target program. drmemory writes its brief report to
            // stderr, which is redirected below into a per-test report file.
            pb.command(path, "-batch", "-brief", "-prefix_style", "1",
                    "-logdir", logdir.getPath(), "--", exec);

            if (!logdir.exists()) {
                logdir.mkdirs();
            }
            
            pb.redirectError(ProcessBuilder.Redirect.to(new File(
                    Configuration.getCheckmemReportFile(files.getStdin()))));
        } else {
            pb.command(exec);
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        
        pb.redirectInput();
        // The tested program's stdout goes to the .sout file, which is compared in check().
        pb.redirectOutput(files.getProgramStdout());

        return pb;
    }

    /**
     * Performs a first check of the files by comparing expectation files (.sexp and
     * .fexp) and the files created by the program. Depending on the "strict" settings of
     * the properties file, all or mostly no comment and empty lines are compared. Every
     * difference of both files is printed out together with the line number and stored
     * in the StringBuilder for a report.
     * 
     * @throws IOException
     * @throws FileNotFoundException
     */
    public void check() throws FileNotFoundException, IOException {
        // if the run was successful, continue
        if (!successfulRun) {
            return;
        }
        
        File expected, actual;
        // When a .fexp exists it takes precedence, and stdout is then not compared at all.
        if (files.getExpectedFileout().exists()) {
            expected = files.getExpectedFileout();
            actual = files.getProgramFileout();

            if (!actual.exists()) {
                // A missing output file counts as one difference. The early return also skips the
                // memory report check.
                diffCounter++;
                Console.out.println(String.format("** INFO: Datei '%s' wurde vom Programm nicht erstellt oder "
                        + "in einem anderem Verzeichnis erstellt.", actual.getName()));
                return;
            }
        } else {
            expected = files.getExpectedStdout();
            actual = files.getProgramStdout();
        }
        
        try (FileReader exp = new FileReader(expected)) {
            try (FileReader out = new FileReader(actual)) {
                BufferedLineReader exp_br = new BufferedLineReader(exp);
                BufferedLineReader out_br = new BufferedLineReader(out);

                boolean strictMode = Configuration.isStrictMode();
                while (true) {
                    // Both filter flags follow !strictMode, so expected and actual lines are
                    // always filtered in the same way.
                    String expLine = Helper.readNonEmptyLine(exp_br, !strictMode,
                            !strictMode);

                    if (expLine == null) {
                        break;
                    }

                    String outLine = Helper.readNonEmptyLine(out_br, !strictMode,
                            !strictMode);

                    // The actual output ended early. Every remaining expected line counts as a
                    // difference, and the loop continues so all of them are reported.
                    if (outLine == null) {
                        diffCounter++;

                        report(String.format(
                                "exp  %3d: %s",
                                exp_br.getCurrentLine(),
                                expLine));
                        continue;
                    }

                    if (!outLine.equals(expLine)) {
                        diffCounter++;

                        report(String.format(
                                "exp  %3d: %s",
                                exp_br.getCurrentLine(),
                                expLine));
                        report(String.format(
                                "out  %3d: %s",
                                out_br.getCurrentLine(),
                                outLine));
                    }

                }

                // Actual lines left after the expected ones are each a difference. They are
                // reported without a line number.
                while (true) {
                    String outLine = Helper.readNonEmptyLine(out_br, !strictMode,
                            !strictMode);

                    if (outLine == null) {
                        break;
                    }

                    diffCounter++;

                    report(String.format("out     : %s", outLine));
                }

                Console.out
                        .println(String.format("** INFO: %d Unterschiede gefunden", diffCounter));
            }
        }

        // Reached only after a successful run and a completed comparison. It reads the stderr
        // report written by drmemory for this test.
        if (Configuration.checkmem()) {
            // Check the checkmem report file:
            try (FileReader fr = new FileReader(Configuration.getCheckmemReportFile(files
                    .getStdin()))) {
                BufferedLineReader br = new BufferedLineReader(fr);

                String line;
                while ((line = Helper.readNonEmptyLine(br, true, false)) != null) {
                    if (line.startsWith("Error #")) {
                        memErrors++;
                    }
                }
            }

            if (memErrors > 0) {
                Console.out.println(String.format("** INFO: %d Speicherfehler gefunden",
                        memErrors));
            }
        }  
    }

    public boolean isSuccess() {
        // A test passes only if it ran to completion, had no differences and had no memory errors.
        return successfulRun && diffCounter == 0 && memErrors == 0;
    }

    public String getName() {
        return files.getBaseFileName();
    }

    /**
     * Returns the report of differences if the checked files were different.
     */
    public String getReport() {
        return sb == null ? "" : sb.toString();
    }
    
}
