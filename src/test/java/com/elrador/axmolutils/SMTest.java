/*
 * Checks two entry points on a launched game against the files and preferences they read. The
 * first test writes to the engine's preference file and expects the string from SM.cpp_aDS to
 * parse as one flat JSON object holding exactly those entries. The second test builds a small tree
 * under the writable path and starts a local HTTP server. It then expects SM.cpp_fHAU to answer
 * through the cFHAU native with a per-file HMAC table, and to send the one file named in the
 * upload map to that server.
 */
package com.elrador.axmolutils;

import static org.junit.Assert.assertEquals;

import com.elrador.GameTest;
import com.elrador.Natives;
import com.elrador.cpp.AppActivity;
import com.sun.net.httpserver.HttpServer;

import org.axmol.lib.AxmolEngine;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The stored preferences as JSON, and the app's files hashed and uploaded. */
public class SMTest extends GameTest {

    @Test
    public void preferencesOfTheEngineComeBackAsOneJsonObject() throws Exception {
        AppActivity activity = launch();
        // commit() writes synchronously, so both values are in the file before the JSON is
        // requested.
        activity.getSharedPreferences("AXPrefsFile", 0).edit().putString("name", "Mr").putInt("level", 4).commit();
        JSONObject json = new JSONObject(SM.cpp_aDS());
        assertEquals("Mr", json.getString("name"));
        assertEquals(4, json.getInt("level"));
        // Exactly two keys: no entry beyond the two written may appear in the object.
        assertEquals(2, json.length());
    }

    @Test
    public void writableFilesAreHashedAndTheNamedOneIsUploaded() throws Exception {
        launch();
        File root = new File(AxmolEngine.getWritablePath());
        // The subfolder makes the expected table hold the nested file under its relative path
        // "saves/b.txt", and the folder itself under "saves" with an empty value.
        new File(root, "saves").mkdirs();
        Files.write(new File(root, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "saves/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));

        // Capacity 1 because only one request is expected; a second would make add throw
        // IllegalStateException inside the handler.
        BlockingQueue<String> uploads = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port, read back through getAddress().getPort() when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            uploads.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The expected hashes come from AUTest.hmac with this same key, so any key works as
            // long as both sides share it.
            byte[] key = {1, 2, 3};
            // Shape: group name, then relative file path, then target URL; only "a.txt" of the
            // "writable" group is to be sent, to path /a.
            Map<String, Map<String, String>> upload = Collections.singletonMap("writable",
                    Collections.singletonMap("a.txt", "http://127.0.0.1:" + server.getAddress().getPort() + "/a"));
            // "g1" is a tag that the test expects back as the first element of the answer.
            SM.cpp_fHAU(key, true, true, Collections.singletonList("writable"), upload, "g1");
            List<Object> answer = Natives.await("cFHAU");
            assertEquals("g1", answer.get(0));
            JSONObject writable = new JSONObject((String) answer.get(1)).getJSONObject("writable");
            assertEquals(AUTest.hmac("alpha".getBytes(StandardCharsets.UTF_8), key), writable.getString("a.txt"));
            assertEquals(AUTest.hmac("beta".getBytes(StandardCharsets.UTF_8), key), writable.getString("saves/b.txt"));
            assertEquals("", writable.getString("saves"));
            // poll waits up to 5 seconds and gives null on timeout, which fails the assertion; the
            // body must be the raw file content, sent with PUT.
            assertEquals("PUT alpha", uploads.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
