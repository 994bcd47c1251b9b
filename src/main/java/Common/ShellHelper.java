package Common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ShellHelper {

    private ShellHelper() {
    }

    /**
     * Runs the line through /bin/sh -c and waits for it. Output holds stdout and stderr together.
     * A command that cannot be started gives exit code -1 and the reason as its output.
     */
    public static ShellResult RunShellCommandFull(String command) {
        try {
            Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new ShellResult(process.waitFor(), output);
        } catch (IOException e) {
            return new ShellResult(-1, e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ShellResult(-1, e.toString());
        }
    }

    public static class ShellResult {

        private final int __ExitCode;
        private final String __Output;

        ShellResult(int exitCode, String output) {
            __ExitCode = exitCode;
            __Output = output;
        }

        public int ExitCode() {
            return __ExitCode;
        }

        public String Output() {
            return __Output;
        }

        public String TrimmedOutput() {
            return __Output.trim();
        }
    }
}
