package checkproject;

import java.io.File;
import java.io.IOException;

/**
 * Generates file objects depending on the input file name.
 * 
 */
public class Files {

    public static final String EXT_STD_INPUT = ".in";

    public static final String EXT_EXPECTED_STD_OUTPUT = ".sexp";

    public static final String EXT_EXPECTED_FILE_OUTPUT = ".fexp";

    public static final String EXT_PROGRAM_STD_OUTPUT = ".sout";

    public static final String EXT_PROGRAM_FILE_OUTPUT = ".fout";

    private String baseFileName;

    private File stdin, expected_stdout, expected_fileout, program_stdout, program_fileout;

    /**
     * Initializes and returns a new <code>Files</code> object.
     * 
     * @param inputfile
     *            the input file
     * @throws IOException
     */
    public Files(File inputfile) throws IOException {
        // Only the file name is used here, so the test name and the program output files carry no
        // directory.
        baseFileName = Helper.stripExtension(inputfile.getName());

        // The expected files are built from the canonical path of the input, so they sit next to
        // the input file wherever the tests directory is.
        String basepath = Helper.stripExtension(inputfile.getCanonicalPath());

        stdin = new File(basepath + EXT_STD_INPUT);
        expected_stdout = new File(basepath + EXT_EXPECTED_STD_OUTPUT);
        expected_fileout = new File(basepath + EXT_EXPECTED_FILE_OUTPUT);

        // These are relative paths, so they resolve against the working directory, which is also
        // where the tested program runs. Each run overwrites them.
        program_stdout = new File(baseFileName + EXT_PROGRAM_STD_OUTPUT);
        program_fileout = new File(baseFileName + EXT_PROGRAM_FILE_OUTPUT);
    }

    /**
     * Returns the File object for the base input filename "in".
     */
    public File getStdin() {
        return stdin;
    }

    /**
     * Returns the File object for the base input filename "sexp". Standard output of
     * this file is the expected stdout.
     */
    public File getExpectedStdout() {
        return expected_stdout;
    }

    /**
     * Returns the File object for the base input filename "fexp". Content of this file is
     * to be compared to the created file where the program has to write the results.
     */
    public File getExpectedFileout() {
        return expected_fileout;
    }

    /**
     * Returns the File object for the base input filename "sout". Standard output of this
     * stored file is the result of the actual program output.
     */
    public File getProgramStdout() {
        return program_stdout;
    }

    /**
     * Returns the File object for the base input filename "fout". Content of this stored
     * file is the result created by the actual program output.
     */
    public File getProgramFileout() {
        return program_fileout;
    }

    /**
     * Returns the base file name without any extensions.
     */
    public String getBaseFileName() {
        return baseFileName;
    }
}
