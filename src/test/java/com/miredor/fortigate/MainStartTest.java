/*
 * Starts the program's real main class in a separate JVM and checks that the licence check stops
 * it. The classpath holds only the built classes and the jars in lib, and the working directory is
 * an empty temporary one, so no licence file is found. The test expects exit status 1 and
 * certificate verification error code 2 in the output.
 */
package com.miredor.fortigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;

public class MainStartTest {

    /** The real start, in its own JVM without test classes and without licence files. */
    @Test
    public void stopsAtTheLicenceCheckWithoutCertificates() throws Exception {
        File root = new File(System.getProperty("basedir"));
        File work = Files.createTempDirectory("start").toFile();
        String cp = new File(root, "target/classes") + File.pathSeparator + new File(root, "lib") + File.separator + "*";
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", cp, "com.miredor.fortigate.Main").directory(work).redirectErrorStream(true).start();
        // Error output is merged into standard output. The \A delimiter matches only at the start
        // of input, so next() blocks until the child closes the stream and returns everything it
        // printed.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        // The captured output is the assertion message, so a wrong exit status shows what the
        // program printed.
        assertEquals(out, 1, p.waitFor());
        assertTrue(out, out.contains("Certificate verfication error code: 2"));
    }
}
