package start;

import java.io.PrintStream;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: runs the game in Robolectric as Android would, with the device's stand-ins
 * installed, and feeds it lines from standard input (see GameRun and the README).
 */
public class Start {
    static final PrintStream out = System.out;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(GameRun.class);
        for (Failure failure : result.getFailures()) {
            out.println("run failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
