package start;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemProperties;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's run inside Robolectric: starts the game from its launcher and reads lines
 * from standard input. "method {json}" goes to MainActivity.receiveMessage as the engine would
 * send it; ":back", ":click <button text>", ":applink <url>", ":open <activity class>
 * [name=value ...]" and ":setprop <name> <value>" do the device's part. After each line it prints
 * what the game told the engine and what the device shows. End of input ends the run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {
    @Test
    public void run() throws Exception {
        PrintStream out = Start.out;
        Device device = new Device();
        device.installCard(7_812_500);
        out.println("> game server stand-in at " + device.server.url());
        device.launch();
        device.report(out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                handle(device, line);
                device.finishPurchaseScreen();
            } catch (Exception | LinkageError e) {
                out.println("error: " + e);
            }
            device.report(out);
        }
        device.server.stop();
    }

    @SuppressWarnings("unchecked")
    private static void handle(Device device, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case ":back":
                device.back();
                break;
            case ":click":
                device.click(rest);
                break;
            case ":applink":
                device.appLink(rest);
                break;
            case ":setprop": {
                String[] property = rest.split("\\s+", 2);
                SystemProperties.set(property[0], property.length > 1 ? property[1] : "");
                break;
            }
            case ":open": {
                String[] parts = rest.split("\\s+");
                Bundle extras = new Bundle();
                for (int i = 1; i < parts.length; i++) {
                    String[] pair = parts[i].split("=", 2);
                    if (pair[1].matches("-?\\d+")) {
                        extras.putInt(pair[0], Integer.parseInt(pair[1]));
                    } else {
                        extras.putString(pair[0], pair[1]);
                    }
                }
                device.open((Class<? extends Activity>) Class.forName(parts[0]), extras);
                break;
            }
            default:
                device.send(words[0], rest.isEmpty() ? "{}" : rest);
        }
    }
}
