// Stand-in for Chaquopy's Python runtime, whose native Android code does not run on the JVM.
// It hands each call on to the machine's python3: one process, started by start() and ended
// with the JVM, imports the app's modules from src/main/python (Chaquopy's source folder; the
// system property python.path points elsewhere) and runs the functions that callAttr names.
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Python {
    // Reads one JSON request a line: {"module"} imports it, {"module","attr","args"} calls it.
    private static final String HOST =
        "import importlib, json, sys\n"
        + "sys.path.insert(0, sys.argv[1])\n"
        + "replies, sys.stdout = sys.stdout, sys.stderr\n"
        + "modules = {}\n"
        + "for line in sys.stdin:\n"
        + "    request = json.loads(line)\n"
        + "    try:\n"
        + "        name = request['module']\n"
        + "        if 'attr' in request:\n"
        + "            reply = {'value': getattr(modules[name], request['attr'])(*request['args'])}\n"
        + "        else:\n"
        + "            modules[name] = importlib.import_module(name)\n"
        + "            reply = {'value': None}\n"
        + "    except Exception as e:\n"
        + "        reply = {'error': type(e).__name__ + ': ' + str(e)}\n"
        + "    print(json.dumps(reply, default=repr), file=replies, flush=True)\n";

    private static Python instance;

    private final Process process;
    private final Writer requests;
    private final BufferedReader replies;

    private Python() throws Exception {
        String path = System.getProperty("python.path", "src/main/python");
        process = new ProcessBuilder("python3", "-c", HOST, path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start();
        requests = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        replies = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.destroy();
            try {
                process.waitFor();   // its port is free once the JVM is gone
            } catch (InterruptedException ignored) {
            }
        }));
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        try {
            instance = new Python();
        } catch (Exception e) {
            throw new PyException("Python failed to start: " + e.getMessage());
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        send(name, null, null);
        return new PyObject(this, name, null);
    }

    // Imports module, or with attr calls module.attr(*args); gives back the call's result.
    synchronized Object send(String module, String attr, Object[] args) {
        try {
            JSONObject request = new JSONObject().put("module", module);
            if (attr != null) request.put("attr", attr).put("args", new JSONArray(args));
            requests.write(request.toString() + "\n");
            requests.flush();
            String line = replies.readLine();
            if (line == null) throw new PyException("Python process ended");
            JSONObject reply = new JSONObject(line);
            if (reply.has("error")) throw new PyException(reply.getString("error"));
            return reply.opt("value");
        } catch (PyException e) {
            throw e;
        } catch (Exception e) {
            throw new PyException(e.toString());
        }
    }
}
