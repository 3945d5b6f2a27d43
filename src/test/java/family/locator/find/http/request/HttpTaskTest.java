/*
 * Sends real requests from CreateGroupRequest to an in-process HttpServer on a free loopback port.
 * The server records the path, headers and url-encoded form of the last request and replies with
 * whatever status, body and delay a test set beforehand. Two system properties give the request
 * this server's address and the key used in the md5 signatures. The tests check the signing, which
 * callback each outcome reaches and with what code, and that a request cancelled by its sign
 * delivers nothing.
 */
package family.locator.find.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import family.locator.find.Calls;
import family.locator.find.net.CreateCircleCallback;
import family.locator.find.net.CreateGroupRequest;
import family.locator.find.util.HttpSettings;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    private HttpServer server;
    private String path;
    private Headers headers;
    /**
     * The form fields of the last request. Keys from earlier requests in the same test stay in the
     * map unless overwritten.
     */
    private final Map<String, String> form = new HashMap<>();
    /**
     * With status 200 and a JSON body as defaults, an unchanged endpoint answers with success.
     */
    private int status = 200;
    private String body = "{\"ret\":200}";
    /**
     * Milliseconds the handler sleeps before replying, 0 unless a test sets it.
     */
    private long delay;

    @Before
    public void startEndpoint() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the server property
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            // Splits the body on '&', then each pair on its first '='. Values are URL-decoded and
            // a pair without '=' gets an empty value, so an empty body stores one empty key.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            try {
                // The sleep keeps a request in flight, which gives the cancel test time to act.
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
        // The request under test reads these values: this server's base address and the key that
        // the md5 checks below fold in.
        System.setProperty("family.locator.server", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("family.locator.cipher.key", "test-key");
    }

    @After
    public void stopEndpoint() {
        server.stop(0);
    }

    private CreateGroupRequest createGroup() {
        return new CreateGroupRequest.Builder().setUid("u1").setGroupName("Family").build();
    }

    @Test
    public void sendsSignedFieldsAndHeadersAndDeliversSuccess() {
        CreateCircleCallback callback = new CreateCircleCallback();
        Calls calls = new Calls();
        callback.setListener(calls);
        // The first argument is the request's "what" number; the callback passes the outcome on to
        // calls.
        createGroup().execute(1, callback);

        assertEquals("{\"ret\":200}", calls.await().message);
        assertEquals("/api/v1/android/CreateGroup", path);
        assertEquals("u1", form.get("uid"));
        assertEquals("Family", form.get("group_name"));
        // The form md5 covers uid, group name and key, concatenated in that order: "u1" + "Family"
        // + "test-key".
        assertEquals(HttpSettings.md5("u1Familytest-key".getBytes()), form.get("md5"));
        assertEquals("u1", headers.getFirst("UID"));
        assertEquals("Android", headers.getFirst("platform"));
        // RANDKEY is the md5 of uid, the TIMESTAMP header and the key, so it is checked against
        // the timestamp sent with this very request.
        assertEquals(HttpSettings.md5(("u1" + headers.getFirst("TIMESTAMP") + "test-key").getBytes()), headers.getFirst("RANDKEY"));
    }

    /** Records the code HttpTask sets and which outcome it chose. */
    private static class Recorder extends CreateCircleCallback {
        /**
         * The code last passed to setResponseCode; HttpTask sets it before choosing an outcome.
         */
        int code;
        /**
         * Null until a callback runs, which lets tests wait on it or check that no delivery
         * happened.
         */
        String outcome;

        @Override
        public void setResponseCode(int code) {
            this.code = code;
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            outcome = "failed";
        }

        @Override
        public void onSuccess(String response) throws JSONException {
            // Parsing throws JSONException on a body that isn't JSON. The bad-JSON case expects
            // that to end in onFailed with code -101.
            new JSONObject(response);
            outcome = "success";
        }
    }

    @Test
    public void otherStatusAndBadJsonReachOnFailedWithTheirCodes() {
        // A 500 reply reaches onFailed, and the code recorded is the HTTP status itself.
        status = 500;
        Recorder serverError = new Recorder();
        createGroup().execute(1, serverError);
        Calls.waitFor(() -> serverError.outcome != null);
        assertEquals("failed", serverError.outcome);
        assertEquals(500, serverError.code);

        status = 200;
        body = "not json";
        Recorder badJson = new Recorder();
        createGroup().execute(2, badJson);
        Calls.waitFor(() -> badJson.outcome != null);
        assertEquals("failed", badJson.outcome);
        assertEquals(-101, badJson.code);

        // Nothing listens on port 1. The test expects code -100 there and checks only the code,
        // not the outcome.
        System.setProperty("family.locator.server", "http://127.0.0.1:1");
        Recorder unreachable = new Recorder();
        createGroup().execute(3, unreachable);
        Calls.waitFor(() -> unreachable.outcome != null);
        assertEquals(-100, unreachable.code);
    }

    @Test
    public void cancelledBySignDeliversNothing() {
        // With the half-second reply delay, the cancel below arrives while the first request is
        // still waiting.
        delay = 500;
        Recorder cancelled = new Recorder();
        CreateGroupRequest request = createGroup();
        request.setCancelSign("CreateGroup");
        request.execute(1, cancelled);
        // The cancel is addressed by the sign set above, not by the request object.
        HttpManager.getInstance().cancel("CreateGroup");

        Recorder other = new Recorder();
        // A request without a sign must still succeed. Waiting for it gives the cancelled request
        // time in which a delivery would show up.
        createGroup().execute(2, other);
        Calls.waitFor(() -> other.outcome != null);
        assertEquals("success", other.outcome);
        assertNull(cancelled.outcome);
    }
}
