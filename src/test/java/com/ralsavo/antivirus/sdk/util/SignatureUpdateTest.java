/*
 * Exercises replacing the signature database. It covers applying a raw signature stream through
 * the engine, downloading a file through SCS from a local HTTP server and applying it with
 * SDKManager.updateSignature, and refusing truncated, non-database or newer-format files. Every
 * case starts from a re-initialised engine whose shipped database reads as version "1.0".
 * Downloads and updates pass through a temporary file named DB_FILE_TEMP in the files directory:
 * the download writes it, and a successful updateSignature consumes it and leaves it gone.
 * tearDown undoes what a case can leave behind, namely the static upgrade flag and a running
 * server.
 */
package com.ralsavo.antivirus.sdk.util;

import static com.ralsavo.antivirus.sdk.util.AvSamples.apk;
import static com.ralsavo.antivirus.sdk.util.AvSamples.dex;
import static com.ralsavo.antivirus.sdk.util.AvSamples.install;
import static com.ralsavo.antivirus.sdk.util.AvSamples.signatureFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralsavo.antivirus.sdk.av.AvModule;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.utility.SCS;
import com.ralsavo.utility.SCSAdapter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Replacing the signature database: from a raw stream, from the cloud (SCS) and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class SignatureUpdateTest {
    private Context context;
    /**
     * Only the cloud download case starts a server; the field stays null otherwise, which tearDown
     * checks before stopping it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AvSamples.newProcess();
        context = RuntimeEnvironment.getApplication();
        SDKManager.initAvEngine(context);
    }

    @After
    public void tearDown() {
        // isNeedUpgrade is static and one case sets it, so it is reset here to keep it from
        // leaking into later cases.
        SDKConfig.isNeedUpgrade = false;
        if (server != null) server.stop(0);
    }

    /**
     * Builds an apk whose dex contains the given strings, installs it as com.example.<name> and
     * scans it. For example, "half" becomes half.apk under com.example.half.
     */
    private AvResult scanApp(String name, String... dexStrings) throws Exception {
        File file = apk(new File(context.getFilesDir(), name + ".apk"), dex(dexStrings));
        return SDKManager.scanFile(install(context, "com.example." + name, file), false);
    }

    @Test
    public void rawStreamUpdateReplacesSignaturesForLaterStartsAndASignatureNeedsAllItsPatterns() throws Exception {
        // The file carries version "1.1" and one signature, Two-Part-Test, made of two patterns
        // that a dex must both contain to match.
        File raw = signatureFile(new File(context.getCacheDir(), "raw"), "1.1", 3, "Two-Part-Test",
                "PART-ONE-OF-THE-TEST-SIGNATURE", "PART-TWO-OF-THE-TEST-SIGNATURE");
        try (InputStream in = new FileInputStream(raw)) {
            assertTrue(AvModule.getAvEngine().updateSignature(in));
        }
        // The version is "1.1" right after the update, and still "1.1" after a new process and a
        // new initAvEngine, so the update was stored and not only held in memory.
        assertEquals("1.1", SDKManager.getSignatureDBVersion());
        AvSamples.newProcess();
        SDKManager.initAvEngine(context);
        assertEquals("1.1", SDKManager.getSignatureDBVersion());

        // One of the two patterns alone gives no match. With both present, passed in reverse order
        // with another string between them, the app is reported under the signature's name with
        // the TROJAN type.
        assertFalse(scanApp("half", "PART-ONE-OF-THE-TEST-SIGNATURE").isMalware());
        AvResult both = scanApp("both", "PART-TWO-OF-THE-TEST-SIGNATURE", "x", "PART-ONE-OF-THE-TEST-SIGNATURE");
        assertTrue(both.isMalware());
        assertEquals(AvScanType.TROJAN, both.getMalwareType());
        assertEquals("Two-Part-Test", both.getMalwareName());
    }

    @Test
    public void cloudUpdateDownloadsANewerSignatureFileThatThenApplies() throws Exception {
        // The server answers any form containing msg=verreq with a version reply naming file_ver
        // 1.1, and any other request with the bytes of this newer signature file. The requests
        // list keeps each form in arrival order.
        final byte[] newer = Files.readAllBytes(signatureFile(new File(context.getCacheDir(), "newer"), "1.1", 3,
                "Cloud-Test", "CLOUD-TEST-PATTERN").toPath());
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, which is read back to build the single base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(form);
            byte[] body = form.contains("msg=verreq")
                    ? ("{\"verres\":{\"sig\":[{\"sig_format\":\"1\",\"sig_category\":\"1\",\"module_type\":1,"
                    + "\"release_type\":100,\"file_type\":\"1\",\"file_ver\":\"1.1\",\"file_date\":\"20261212\","
                    + "\"file_sn\":\"1\"}]}}").getBytes(StandardCharsets.UTF_8)
                    : newer;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        List<String> ds = Collections.singletonList("http://127.0.0.1:" + server.getAddress().getPort());

        int result = SCS.cloudUpdateDownload(context, "ticket", "model", "ssn", ds, null, SDKManager.DB_FILE_TEMP);

        assertEquals(SCS.SCS_CLOUD_UPDATE_RESULT_SUCCESS, result);
        // Request 0 is the version check. Request 1 must be the download request and carry the
        // file_ver from the version reply, so the client asks for exactly the version the server
        // offered.
        assertTrue(requests.get(1).contains("msg=dlreq") && requests.get(1).contains("file_ver=1.1"));
        // Applying the downloaded file raises the version to "1.1" and removes the temporary file.
        assertTrue(SDKManager.updateSignature(context));
        assertEquals("1.1", SDKManager.getSignatureDBVersion());
        assertFalse(new File(context.getFilesDir(), SDKManager.DB_FILE_TEMP).exists());
    }

    @Test
    public void cloudUpdateWithNoReachableServerFails() throws Exception {
        int closedPort;
        // Opening a socket on port 0 and closing it at once yields a port with nothing listening,
        // so the connection is refused and the download must report failure.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<String> ds = Collections.singletonList("http://127.0.0.1:" + closedPort);
        assertEquals(SCS.SCS_CLOUD_UPDATE_RESULT_FAILED,
                SCS.cloudUpdateDownload(context, "ticket", "model", "ssn", ds, null, SDKManager.DB_FILE_TEMP));
    }

    @Test
    public void aDownloadThatIsNoSignatureDatabaseOrCutOffIsRefusedAndTheOldOneStillFindsMalware() throws Exception {
        byte[] whole = Files.readAllBytes(signatureFile(new File(context.getCacheDir(), "whole"), "1.1", 3, "Cut-Test", "CUT-TEST-PATTERN").toPath());
        // The temporary file holds only the first 8192 bytes of a valid database, so it starts
        // like a real one but is cut short, and updateSignature must refuse it.
        AvSamples.write(new File(context.getFilesDir(), SDKManager.DB_FILE_TEMP), java.util.Arrays.copyOf(whole, 8192)); // its first 8 KB
        assertFalse(SDKManager.updateSignature(context));
        // An HTML error page in place of the database is refused as well. After both refusals the
        // version is still "1.0" and the EICAR sample is still detected, so a failed update leaves
        // the old signatures working.
        AvSamples.write(new File(context.getFilesDir(), SDKManager.DB_FILE_TEMP),
                "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
        assertFalse(SDKManager.updateSignature(context));
        assertEquals("1.0", SDKManager.getSignatureDBVersion());
        File eicar = AvSamples.write(new File(context.getFilesDir(), "eicar.com"), AvSamples.EICAR);
        assertTrue(SDKManager.scanFile(eicar.getPath(), false).isMalware());
    }

    @Test
    public void aNewerSignatureFormatIsRefusedAndAsksForAnUpgrade() throws Exception {
        // The file is written straight to DB_FILE_TEMP with version "9.0" and 4 as its third
        // argument, where the accepted files use 3. updateSignature refuses it and sets the static
        // isNeedUpgrade flag.
        signatureFile(new File(context.getFilesDir(), SDKManager.DB_FILE_TEMP), "9.0", 4, "Future", "FUTURE-PATTERN");
        assertFalse(SDKManager.updateSignature(context));
        assertTrue(SDKConfig.isNeedUpgrade);
    }

    @Test
    public void withoutALicenceTheUpdateTaskDoesNothing() {
        final boolean[] cloudCalled = {false};
        // The adapter reports no licence and records any cloud call. Its cloudImplement would
        // report success, so only cloudCalled reveals whether the cloud was reached.
        SCSAdapter unlicensed = new SCSAdapter() {
            @Override
            public boolean checkLicense(Context c) {
                return false;
            }

            @Override
            public Object cloudImplement(Context c, Object... args) {
                cloudCalled[0] = true;
                return SCS.SCS_CLOUD_UPDATE_RESULT_SUCCESS;
            }
        };
        final List<Message> messages = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Looper recycles a message once handleMessage returns, so a copy is kept for the
                // assertions made after idling.
                messages.add(Message.obtain(msg));
            }
        };

        // doInBackground runs on the test thread. Without a licence it returns -1, posts exactly
        // one message with what 2 and arg2 -1, and never calls the cloud.
        assertEquals(Integer.valueOf(-1), new UpdateAsyncTask(context, unlicensed, handler).doInBackground());
        // The posted message is delivered only when the main looper is idled, so the message count
        // is checked after this.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cloudCalled[0]);
        assertEquals(1, messages.size());
        assertEquals(2, messages.get(0).what);
        assertEquals(-1, messages.get(0).arg2);
    }
}
