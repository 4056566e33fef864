// The start: runs the app under Robolectric as its Flutter host does, from a calls file.
//   mvn -q test -Dtest=Start -Dcalls=FILE -Dfolder=DIR
// Each line of FILE is `method {json arguments}` (arguments optional), `pick` (answer the pending
// picker with DIR) or `cancel`; each reply is printed on one line. Android's log goes to standard
// output, and the activity is destroyed at the end.
package host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // Log lines then appear in order with the printed replies.
        ShadowLog.stream = System.out;
        // folder defaults to the working directory; calls has no default and must be given.
        File folder = new File(System.getProperty("folder", "."));
        Host host = new Host();
        // Installed once, before any line, so openFolder and saveFile find a picker.
        host.installPicker();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("pick")) {
                host.pick(folder);
            } else if (line.equals("cancel")) {
                host.cancel();
            } else {
                // Splits at the first whitespace: 'openFolder {"exts":".ldr"}' gives method
                // openFolder with one argument, and a bare method sends null arguments.
                String[] parts = line.split("\\s+", 2);
                Map<String, Object> arguments = null;
                if (parts.length > 1) {
                    JSONObject json = new JSONObject(parts[1]);
                    arguments = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // JSON null becomes Java null; nested objects and arrays stay JSONObject
                        // and JSONArray.
                        arguments.put(key, json.isNull(key) ? null : json.get(key));
                    }
                }
                Host.Reply reply = host.send(parts[0], arguments);
                System.out.println(parts[0] + " -> " + reply);
                // A reply that has not come yet was printed as "no reply yet". Marking it
                // announced makes it print itself when it arrives, and a reply already printed is
                // not printed again.
                reply.announced = !reply.replied;
            }
        }
        host.controller.destroy();
    }
}
