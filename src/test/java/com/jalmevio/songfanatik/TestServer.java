package com.jalmevio.songfanatik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Starts the server stand-in (stubs/server) once per test run, in its own process, and points the
 * app at it through the songfanatik.server setting.
 */
public final class TestServer {
    private TestServer() {
    }

    private static String url;

    public static synchronized String start() throws Exception {
        if (url == null) {
            int port;
            ServerSocket probe = new ServerSocket(0);
            port = probe.getLocalPort();
            probe.close();
            final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/SfServer.java", Integer.toString(port), "stubs/server/data.json")
                    .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
                try {
                    new Socket("127.0.0.1", port).close();
                    break;
                } catch (java.io.IOException notYet) {
                    if (!process.isAlive() || System.currentTimeMillis() > end) {
                        throw new IllegalStateException("server stand-in did not start; see target/server.log");
                    }
                }
            }
            url = "http://127.0.0.1:" + port;
        }
        System.setProperty("songfanatik.server", url);
        return url;
    }

    /**
     * Sends a form (a GET when form is null) straight to the server stand-in, as a check beside
     * the app, and reads its JSON answer.
     */
    public static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        Scanner in = new Scanner(connection.getInputStream(), "UTF-8");
        try {
            return new JSONObject(in.useDelimiter("\\A").next());
        } finally {
            in.close();
        }
    }

    /**
     * Runs the main looper until the condition holds, for up to 10 seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
