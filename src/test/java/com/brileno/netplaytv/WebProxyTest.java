/*
 * Runs NetPlayWebView's local image proxy against a loopback HTTP server and checks the bytes and
 * MIME type it returns, plus its fallback once the camera fails. The server has two camera paths,
 * one behind Digest login and one behind Basic login. answer serves IMAGE when the request is
 * authorized, a 401 with the given challenge when it is not, and a 500 while failing is set.
 * digestOk recomputes the Digest response that the proxy has to send. proxy wraps the target and
 * the credentials in a localproxy.net URL and hands it to handleProxyRequest as a GET.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebProxyTest {
    /**
     * Every proxied response must return exactly these bytes unchanged.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10};
    /**
     * A fixed nonce lets digestOk recompute the expected response.
     */
    private static final String NONCE = "5f2b1c";
    private HttpServer server;
    private String base;
    /**
     * volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile boolean failing;
    private NetPlayWebView web;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path under /cam/ needs Digest login as viewer/secret in realm cam; without it, the
        // reply is a 401 carrying a qop=auth MD5 challenge.
        server.createContext("/cam/", x -> answer(x, digestOk(x),
                "Digest realm=\"cam\", nonce=\"" + NONCE + "\", qop=\"auth\", algorithm=MD5"));
        // Base64 of viewer:secret, compared exactly with the Authorization header.
        String basic = "Basic " + Base64.getEncoder().encodeToString("viewer:secret".getBytes());
        server.createContext("/basic/", x -> answer(x, basic.equals(x.getRequestHeaders().getFirst("Authorization")),
                "Basic realm=\"basic\""));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        web = new NetPlayWebView(Host.app(), new FrameLayout(Host.app()), 1f, false);
    }

    @After
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange x, boolean authorized, String challenge) throws IOException {
        if (failing) {
            // A length of -1 sends the status with no body.
            x.sendResponseHeaders(500, -1);
        } else if (!authorized) {
            x.getResponseHeaders().add("WWW-Authenticate", challenge);
            x.sendResponseHeaders(401, -1);
        } else {
            x.sendResponseHeaders(200, IMAGE.length);
            x.getResponseBody().write(IMAGE);
        }
        x.close();
    }

    /** RFC 2617, qop=auth: MD5(MD5(user:realm:pass):nonce:nc:cnonce:qop:MD5(method:uri)). */
    private static boolean digestOk(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Digest "))
            return false;
        Map<String, String> p = new HashMap<>();
        // Captures name=value pairs, where group 2 is a quoted value and group 3 a bare one.
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(h);
        while (m.find())
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String ha2 = md5(x.getRequestMethod() + ":" + x.getRequestURI());
        // The signed uri must also equal the requested one, so a response computed for another
        // path fails.
        return md5(md5("viewer:cam:secret") + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":"
                + p.get("qop") + ":" + ha2).equals(p.get("response")) && x.getRequestURI().toString().equals(p.get("uri"));
    }

    private static String md5(String s) {
        try {
            // Signum 1 makes the digest positive, and %032x pads it back to 32 hex digits, which
            // keeps the leading zeros of a digest that starts with a zero byte.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private WebResourceResponse proxy(String target) {
        // Uri.encode keeps the target's own ? and & from splitting the outer query; the
        // credentials go in stuser and stasswd.
        return web.handleProxyRequest(request("http://localproxy.net/?sturl=" + Uri.encode(target) + "&stuser=viewer&stasswd=secret"));
    }

    private static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        // A bare GET with no headers; only getUrl and getMethod carry data.
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static void assertImage(String mime, WebResourceResponse r) throws IOException {
        assertEquals(mime, r.getMimeType());
        assertArrayEquals(IMAGE, r.getData().readAllBytes());
    }

    @Test
    public void digestCameraImageIsProxiedAndKeptWhenTheCameraFails() throws Exception {
        // Digest needs the nonce that only the 401 carries, so getting the image back shows that
        // the proxy answered the challenge.
        assertImage("image/png", proxy(base + "/cam/snap.png"));

        // With the camera now answering 500, the same URL still returns the earlier image, so the
        // proxy keeps the last good result for each URL.
        failing = true;
        assertImage("image/png", proxy(base + "/cam/snap.png"));
        // A failing URL never fetched before has nothing to fall back on.
        assertNull(proxy(base + "/cam/other.png"));
    }

    @Test
    public void basicCameraImageAndTheTypeFromTheExtension() throws Exception {
        // The server sends no Content-Type, so the type comes from the extension: .gif gives GIF,
        // and an unknown one such as .cgi is taken as JPEG.
        assertImage("image/gif", proxy(base + "/basic/snap.gif"));
        assertEquals("image/jpeg", NetPlayWebView.guessImageMimeType(base + "/cam/snap.cgi"));
    }

    @Test
    public void aTransparentPageOpensSyncForTheStorePages() {
        // Transparency is set before recreateWebView, so the webView read below is the view built
        // with it. A store checkout request from that page is expected to start SyncActivity.
        web.setTransparentBackground(true);
        web.recreateWebView();
        web.setUrl(base + "/page.html");
        web.startLoading();
        WebView view = Host.field(web, "webView");
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request("https://vendor.example/store/checkout.php"));
        assertEquals(SyncActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        web.releaseWebView();
    }
}
