/*
 * Tests the NTask HTTP helper and its inner DownloadTask against a JDK HttpServer on a free
 * loopback port. For each request the peer records the method, content type, body and
 * Authorization header. It answers by path: 204 with no body for /vacio, 403 with a JSON error for
 * /error, 404 with HTML for /roto, and 200 with a short text for anything else. The callback
 * records whether it ran on the main thread together with what it got, so the tests check both
 * where results are delivered and how each status or failure maps to onResponse or onError.
 */
package es.fenvoza.cartoapp;

import static es.fenvoza.cartoapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import es.fenvoza.cartoapp.network.Network.NTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Network.NTask's requests and file download for callers, against a local HTTP peer. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The server thread and the task threads write these lists while the test thread reads them,
     * which is why they are copy-on-write.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * Signed requests must carry this consumer's key in their OAuth Authorization header.
     */
    private final CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer("clave", "secreto");
    private HttpServer server;

    @Before
    public void startPeer() throws Exception {
        // Port 0 lets the system choose a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8) + " "
                    + exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/vacio")) {
                // A length of -1 means no response body, as a 204 requires.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            byte[] body = (path.equals("/error") ? "{\"code\":29,\"type\":\"cuenta\",\"message\":\"Cuenta desactivada\"}"
                    : path.equals("/roto") ? "<html>" : "hecho").getBytes(StandardCharsets.UTF_8);
            // Each body is sent with its exact length.
            exchange.sendResponseHeaders(path.equals("/error") ? 403 : path.equals("/roto") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopPeer() {
        server.stop(0);
    }

    private NTask.Callback recorder() {
        return new NTask.Callback() {
            @Override
            public void onResponse(String response) {
                // Each entry starts with true or false for the main thread, then either the
                // response text or the error's code, message and HTTP state.
                answers.add(onMainThread() + " " + response);
            }

            @Override
            public void onError(NTask.Error error, int state) {
                answers.add(onMainThread() + " " + error.getCode() + " " + error.getMessage() + " " + state);
            }
        };
    }

    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void requestsReachThePeerAndAnswersTheCallback() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);

        // A signed POST sends the JSON body with a UTF-8 JSON content type and an OAuth header,
        // and the 200 text reaches onResponse on the main thread.
        new NTask(NTask.HttpMethod.POST, url("/mapas"), consumer, "{\"nombre\":\"Sierra Nevada\"}", 3000, activity, recorder()).execute();
        waitFor(() -> answers.size() == 1);
        assertEquals("true hecho", answers.get(0));
        assertTrue(received.get(0), received.get(0).startsWith("POST application/json;charset=UTF-8 {\"nombre\":\"Sierra Nevada\"} OAuth "));
        assertTrue(received.get(0).contains("oauth_consumer_key=\"clave\""));

        // Both calls that pass false, here and for /vacio, get their callback off the main thread;
        // the other calls get it on the main thread. The 403 JSON body is read into code 29 and
        // its message.
        new NTask(NTask.HttpMethod.DELETE, url("/error"), activity, false, recorder()).execute();
        waitFor(() -> answers.size() == 2);
        assertEquals("false 29 Cuenta desactivada 403", answers.get(1));
        // No body gives a null content type and an empty body in the record, and an unsigned
        // request has no Authorization header.
        assertEquals("DELETE null  null", received.get(1));

        // A 404 whose HTML body is no JSON error maps to the generic error code.
        new NTask(NTask.HttpMethod.GET, url("/roto"), activity, recorder()).execute();
        waitFor(() -> answers.size() == 3);
        assertTrue(answers.get(2), answers.get(2).startsWith("true " + NTask.Error.GENERIC_ERROR_CODE + " "));

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port nothing listens on. The
        // connection failure carries the network error code and state -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new NTask(NTask.HttpMethod.GET, "http://127.0.0.1:" + closedPort + "/", activity, recorder()).execute();
        waitFor(() -> answers.size() == 4);
        assertTrue(answers.get(3), answers.get(3).startsWith("true " + NTask.Error.NETWORK_ERRROR_CODE + " ")
                && answers.get(3).endsWith(" -1"));

        new NTask(NTask.HttpMethod.DELETE, url("/vacio"), activity, false, recorder()).execute();
        waitFor(() -> answers.size() == 5);
        // A 204 with no body is also reported as a generic error, with 204 as its state.
        assertTrue(answers.get(4), answers.get(4).startsWith("false " + NTask.Error.GENERIC_ERROR_CODE + " ") && answers.get(4).endsWith(" 204"));
    }

    @Test
    public void downloadsASignedFileIntoTheAppFolder() throws Exception {
        // DownloadTask saves into an Oruxdownloader folder under external storage, which here is
        // the temp folder.
        ShadowEnvironment.setExternalStorageDirectory(temp.getRoot().toPath());
        // DownloadTask is an inner class and needs an enclosing NTask; this one has no activity
        // and is never executed itself.
        NTask task = new NTask(NTask.HttpMethod.GET, url("/"), null, recorder());

        task.new DownloadTask(url("/mapa.zip"), "mapa.zip", consumer, recorder()).execute();
        waitFor(() -> answers.size() == 1);
        File saved = new File(temp.getRoot(), "Oruxdownloader/mapa.zip");
        // A finished download reaches onResponse off the main thread, with the saved file's path
        // as its response.
        assertEquals("false " + saved.getPath(), answers.get(0));
        assertEquals("hecho", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertTrue(received.get(0), received.get(0).startsWith("GET null  OAuth "));

        task.new DownloadTask(url("/roto"), "roto.zip", consumer, recorder()).execute();
        waitFor(() -> answers.size() == 2);
        // An HTTP failure while downloading reaches onError, with the status as both the code and
        // the state.
        assertTrue(answers.get(1), answers.get(1).startsWith("false 404 ") && answers.get(1).endsWith(" 404"));

        // The URL is built before stopping the server, because url() reads the port from the
        // running server. An unreachable peer then gives the generic code with state -1.
        String unreachable = url("/mapa.zip");
        server.stop(0);
        task.new DownloadTask(unreachable, "mapa.zip", consumer, recorder()).execute();
        waitFor(() -> answers.size() == 3);
        assertTrue(answers.get(2), answers.get(2).startsWith("false " + NTask.Error.GENERIC_ERROR_CODE + " ") && answers.get(2).endsWith(" -1"));
    }
}
