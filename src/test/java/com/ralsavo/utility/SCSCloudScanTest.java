/*
 * Tests SCS.cloudScan against a local HTTP server. The request's scan_target is the scan JSON
 * encrypted with the SDK's AES cipher and Base64-encoded, and the reply's result field carries the
 * verdict JSON encrypted the same way. startCs decrypts the request with AES.decryptData, builds a
 * verdict for the listed paths and sends it back through AES.encryptData, so a case passes only
 * when both directions use matching encryption and encoding. A reply of {} makes cloudScan return
 * null.
 */
package com.ralsavo.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.ralsavo.antivirus.sdk.cipher.AES;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud scan API (CS): the request goes out and the verdict comes back through the SDK's AES cipher. */
@RunWith(RobolectricTestRunner.class)
public class SCSCloudScanTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** A CS stand-in on localhost: reports each apk whose path ends in "bad.apk" as a trojan. */
    private List<String> startCs(final boolean answer) throws Exception {
        // Binds a free port on localhost; the single URL returned carries that port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String body = "{}";
            try {
                // When answer is false, or when decoding fails, the body stays {} with no result
                // field.
                if (answer) {
                    String target = null;
                    for (String pair : form.split("&")) {
                        // 12 is the length of "scan_target=", so the substring is the URL-encoded
                        // value. URL decoding restores Base64 characters such as + and / before
                        // the Base64 decode.
                        if (pair.startsWith("scan_target=")) target = URLDecoder.decode(pair.substring(12), "UTF-8");
                    }
                    JSONObject request = new JSONObject(new String(AES.decryptData(Base64.decode(target, Base64.DEFAULT))));
                    JSONArray items = request.getJSONArray("scan_items");
                    JSONArray results = new JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        String path = items.getJSONObject(i).getString("apk_path");
                        // Only paths ending in bad.apk get an entry, so a two-path request yields
                        // result_cnt 1.
                        if (path.endsWith("bad.apk")) {
                            results.put(new JSONObject().put("apk_path", path).put("virus_type", 0x20).put("virus_name", "Cloud.Trojan"));
                        }
                    }
                    String verdict = new JSONObject().put("result_cnt", results.length()).put("result_items", results).toString();
                    // The verdict is encrypted with the same AES cipher, Base64-encoded, and
                    // wrapped as the result field of the reply.
                    body = new JSONObject().put("result",
                            Base64.encodeToString(AES.encryptData(verdict.getBytes()), Base64.DEFAULT)).toString();
                }
            } catch (Exception e) {
                body = "{}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return Collections.singletonList("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static JSONObject scanTarget(String... paths) throws Exception {
        JSONArray items = new JSONArray();
        // Each path becomes an item with scan_type 1, and scan_cnt matches the item count; for
        // example, two paths give scan_cnt 2.
        for (String path : paths) items.put(new JSONObject().put("scan_type", 1).put("apk_path", path));
        return new JSONObject().put("scan_cnt", items.length()).put("scan_items", items);
    }

    @Test
    public void cloudScanReturnsTheCloudsVerdicts() throws Exception {
        List<String> cs = startCs(true);
        JSONObject verdict = SCS.cloudScan(RuntimeEnvironment.getApplication(), "ticket", "model", "ssn", cs,
                scanTarget("/data/app/good.apk", "/data/app/bad.apk"));

        // Of good.apk and bad.apk, only bad.apk comes back, with its path and the name the server
        // gave it.
        assertEquals(1, verdict.getInt("result_cnt"));
        JSONObject item = verdict.getJSONArray("result_items").getJSONObject(0);
        assertEquals("/data/app/bad.apk", item.getString("apk_path"));
        assertEquals("Cloud.Trojan", item.getString("virus_name"));
    }

    @Test
    public void aReplyWithoutAResultGivesNoVerdict() throws Exception {
        List<String> cs = startCs(false);
        // A reply of {} yields null rather than an empty verdict, both with a normal ticket and
        // with an empty one.
        assertNull(SCS.cloudScan(RuntimeEnvironment.getApplication(), "ticket", "model", "ssn", cs,
                scanTarget("/data/app/bad.apk")));
        assertTrue(SCS.cloudScan(RuntimeEnvironment.getApplication(), "", "model", "ssn", cs,
                scanTarget("/data/app/bad.apk")) == null);
    }
}
