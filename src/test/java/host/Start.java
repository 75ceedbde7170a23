/*
 * Reads a JSON session file, builds one Host with its secureValues and preloads the lock's history
 * records. It then runs each call in file order and prints every reply of that call as one line. A
 * call that throws prints a single failed line instead, and the remaining calls still run. Calls
 * named in NO_REPLY get a 2 s bound and all others 60 s. The Host is closed after the last call.
 */
package host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start (not a test; surefire runs it only when asked): runs the modules as the APICloud host would, with the
 * calls of an input file, and prints every reply as one JSON line.
 * mvn -q test -Dtest=Start -Dcalls=src/test/resources/session.json [-Dlog=true]
 * Input: {"lock": {"history": [{"time": ms, "type": n, "id": n}]}, "secureValues": {name: value},
 * "calls": [{"module": "YDBleApi" | "UzAliPayPlus" | "YDBleManager", "method": name, "params": {...}}]}
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Calls that never reply: the host waits this long after them. */
    private static final List<String> NO_REPLY = Arrays.asList("initialize", "delAccessToken", "disconnect");

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean reads the system property log. With -Dlog=true, Robolectric's log
        // output goes to standard output mixed with the reply lines.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        String file = System.getProperty("calls", "src/test/resources/session.json");
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        Map<String, String> secureValues = new HashMap<String, String>();
        JSONObject secure = input.optJSONObject("secureValues");
        // secureValues is optional: a missing object leaves the map empty, and each present value
        // is read with getString.
        for (Iterator<String> names = secure == null ? null : secure.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            secureValues.put(name, secure.getString(name));
        }
        Host host = new Host(secureValues);
        // lock and its history are optional too. Each record needs time, type and id, or getLong
        // or getInt throws and the whole run stops.
        JSONArray history = input.has("lock") ? input.getJSONObject("lock").optJSONArray("history") : null;
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject record = history.getJSONObject(i);
            host.lock.addHistory(record.getLong("time"), record.getInt("type"), record.getInt("id"));
        }
        JSONArray calls = input.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.optString("method");
            try {
                long bound = NO_REPLY.contains(method) ? 2000 : 60000;
                for (JSONObject reply : host.call(call.optString("module"), method, call.optJSONObject("params") == null
                        ? new JSONObject() : call.getJSONObject("params"), bound)) {
                    System.out.println(reply);
                }
            } catch (Exception e) {
                // A module's exception reaches here wrapped by reflection, so its cause is printed
                // when there is one.
                System.out.println(new JSONObject().put("call", method).put("failed", String.valueOf(e.getCause() == null ? e : e.getCause())));
            }
        }
        host.close();
    }
}
