/*
 * Runs a command with its arguments and, after the process exits, returns its combined standard
 * output and error as text, with every line ending in a newline. If the command cannot start or
 * its output cannot be read, a stack trace is printed where one is caught and the result is null.
 */
package net.jalsavo.basekit;

import java.io.InputStream;

public class ProcessUtils {

    public static String executeCommand(String... args) {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();

            processBuilder.command(args);
            // With error merged into output, draining one stream is enough.
            processBuilder.redirectErrorStream(true);

            Process process = processBuilder.start();

            InputStream inputStream = process.getInputStream();

            if (inputStream != null) {
                // Read to the end before waiting, so a full pipe cannot block the command.
                String output = StringUtils.getStringFromStream(inputStream);
                process.waitFor();
                return output;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
