/*
 * Runs stec.iws.iws in a separate JVM, the way a user would launch it, with the test classpath and
 * the current folder as the base directory. Its merged output must show the version banner and the
 * evaluation-over message but never the started message. The process must also exit with code 0.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Started as a user starts it, today, the server stops at the licence check. */
public class LicenceCheckTest {

    @Test
    public void startPrintsBannerAndEvaluationOverThenExits() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "--add-exports", "java.base/sun.security.ssl=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "stec.iws.iws", ".")
                .redirectErrorStream(true).start();
        // Closing stdin means any read from the console ends at once instead of waiting.
        p.getOutputStream().close();
        // waitFor returns false if the process is still alive after sixty seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertEquals(out, 0, p.exitValue());
        assertTrue(out, out.contains("Application/Web Server Version 1.11.0"));
        assertTrue(out, out.contains("evaluation period is over"));
        assertTrue(out, !out.contains("server was started"));
    }
}
