/*
 * Runs a command in a child process with a chosen working folder, writes the given text to its
 * standard input, and collects its standard output and error as one string, along with its exit
 * code. run builds a java command from the current JVM's home and class path and hands it to
 * start, which does the process work.
 */
package mm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Starts a main class in a child JVM on the test class path, in a given working folder, as a
 * user starts the program.
 */
final class Child {

    int exitCode;
    String output;

    static Child run(File dir, String input, String mainClass, String[] args) throws Exception {
        Vector command = new Vector();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        return start(dir, input, command);
    }

    static Child start(File dir, String input, List command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(dir);
        // Merging error into output leaves one stream to drain, so tests see error text in the
        // same string.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        OutputStream stdin = process.getOutputStream();
        // Standard input is closed before any output is read, so a child that reads its input sees
        // end of stream instead of waiting.
        stdin.write(input.getBytes());
        stdin.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream stdout = process.getInputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = stdout.read(buffer)) != -1)
            out.write(buffer, 0, count);
        Child child = new Child();
        // waitFor is called only after output reaches end of stream, so a child that prints more
        // than a pipe holds is drained and does not stall.
        child.exitCode = process.waitFor();
        child.output = out.toString();
        return child;
    }
}
