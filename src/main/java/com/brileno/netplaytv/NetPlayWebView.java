/*
 * Hosts one full-screen WebView inside a FrameLayout, configures it from settings gathered by the
 * setters, loads a URL and keeps it refreshed. Callers set fields such as url, credentials, scale
 * and scroll first, then call startLoading, which installs one of two WebViewClients and starts
 * the reload and URL-update timers. Both clients send requests for the localproxy.net host to
 * handleProxyRequest, which fetches the real target over OkHttp and caches the last good body per
 * target. reset and releaseWebView stop the timers and clear per-page settings; the three maps
 * keep their contents across resets.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import net.brimeza.AuthClient;
import kotlin.Pair;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NetPlayWebView {
    private Context context;
    private WebView webView;
    private FrameLayout container;
    private int reloadInterval = 0;
    private String url = "";
    private boolean wantsFocus = false;
    private int initialScale = 0;
    private int scrollOffset = 0;
    private int scrollPercent = 0;
    private float elevation;
    private String credentials = "";
    private boolean transparentBackground = false;
    private boolean wideViewport = true;
    private boolean customUserAgent = false;
    /**
     * One AuthClient per trimmed target URL, created with the first user and password seen for
     * that URL and reused afterwards, so later credentials for the same URL are ignored.
     */
    private ConcurrentHashMap<String, AuthClient> digesters;
    /**
     * Charset string and last successful body per trimmed target URL; handleProxyRequest always
     * fills both together and uses them as a fallback when a later fetch fails.
     */
    private ConcurrentHashMap<String, String> contentEncodings;
    private ConcurrentHashMap<String, byte[]> cachedBodies;

    /**
     * Waits 300 ms after load so content height is settled, then scrolls to a fraction of it:
     * contentHeight 2000, scaleY 1.0 and scrollPercent 25 give scrollY = 2000*1.0*25/100 = 500.
     */
    private void scrollAfterLoad() {
        if (webView == null) {
            return;
        }
        webView.postDelayed(new Runnable() {
            public void run() {
                int scrollY = (int) (webView.getContentHeight() * webView.getScaleY() * scrollPercent / 100);
                webView.scrollTo(0, scrollY);
                Log.d("VSWEB", "Scroll to  0," + scrollY);
            }
        }, 300);
    }

    /**
     * True only when the host equals localproxy.net, ignoring case; a URL with no host is never a
     * proxy URL.
     */
    public static boolean isProxyUrl(Uri url) {
        if (url.getHost() != null && url.getHost().toString().equalsIgnoreCase("localproxy.net")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the URL's file extension to an image MIME type, falling back to image/jpeg for a null
     * or unknown extension.
     */
    public static String guessImageMimeType(String urlstr) {
        String retval = "image/jpeg";
        String ext = MimeTypeMap.getFileExtensionFromUrl(urlstr);
        if (ext == null) {
            return retval;
        }

        switch(ext) {
            case "apng":
                retval = "image/apng";
                break;
            case "avif":
                retval = "image/avif";
                break;
            case "svg":
                retval = "image/svg+xml";
                break;
            case "gif":
                retval = "image/gif";
                break;
            case "jpg":
                retval = "image/jpeg";
                break;
            // jpeg and jfif keep the image/jpeg default.
            case "jpeg":
                break;
            case "jfif":
                break;
            case "png":
                retval = "image/png";
                break;
            case "webp":
                retval = "image/webp";
                break;
        }

        return retval;
    }

    /**
     * Builds the first WebView filling the container and hides the container, so nothing shows
     * until startLoading calls show.
     */
    public NetPlayWebView(Context c, FrameLayout container, float elevation, boolean isBackground) {
        context = c;
        this.container = container;
        this.elevation = elevation;
        webView = new WebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setElevation(elevation);
        Log.d("VSWEB", "Elevation is " + webView.getElevation());
        this.container.addView(webView);
        hide();
        digesters = new ConcurrentHashMap<String, AuthClient>();
        contentEncodings = new ConcurrentHashMap<String, String>();
        cachedBodies = new ConcurrentHashMap<String, byte[]>();
    }

    /**
     * Both timers exist only after startLoading; reset cancels them and nulls the fields.
     */
    private CountDownTimer reloadTimer = null;
    private CountDownTimer urlUpdateTimer = null;

    /**
     * Replaces the current WebView with a new one of the given pixel size, offset by translation
     * rather than layout margins; the new view has no client or settings until startLoading runs.
     */
    public void placeWebView(int x, int y, int width, int height) {
        if (webView != null) {
            if (container != null) {
                container.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }

        webView = new WebView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        webView.setLayoutParams(params);
        webView.setElevation(elevation);
        container.addView(webView);

        webView.setTranslationX(x);
        webView.setTranslationY(y);
    }

    /**
     * Same teardown as placeWebView, but the new view fills the container again.
     */
    public void recreateWebView() {
        if (webView != null) {
            if (container != null) {
                container.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        webView = new WebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setElevation(elevation);
        Log.d("VSWEB", "Elevation is " + webView.getElevation());
        container.addView(webView);
    }

    public void show() {
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears per-page state so the object can be reused; transparentBackground, wideViewport,
     * customUserAgent and the proxy caches are left as they are.
     */
    public void reset(boolean recreate) {
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
        if (urlUpdateTimer != null) {
            urlUpdateTimer.cancel();
            urlUpdateTimer = null;
            // stopURL is only reached when startLoading had created the update timer, and it gets
            // the old url before url is cleared below.
            vsmedia.stopURL(url);
        }
        if (webView != null && recreate) {
            recreateWebView();
        }
        reloadInterval = 0;
        url = "";
        wantsFocus = false;
        initialScale = 0;
        scrollOffset = 0;
        scrollPercent = 0;
        credentials = "";
        hide();
    }

    /**
     * Client used for transparent pages; besides proxying it diverts two paths on one host to
     * SyncActivity.
     */
    private class RedirectingWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The background is made transparent again after each page finishes, in addition to
            // the setup done in startLoading.
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            Log.d("MBT", "Setting background transparent");
            if (wantsFocus) {
                if (webView.requestFocus() == false) {
                    Log.d("MBT","Could not request focus!");
                }
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Log.d("MBT", "Received Auth request");
            // Credentials are expected as user:password; the split keeps everything after the
            // first colon, so "user:pa:ss" gives password "pa:ss", and a string with no colon
            // gives an empty password. Strings of three characters or fewer cancel the challenge.
            if (credentials.length() > 3) {
                Log.d("MBT", "Send credentials");

                String[] parts = credentials.split(":", 2);
                String user = parts[0];
                String pass = parts.length > 1 ? parts[1] : "";
                handler.proceed(user, pass);
            } else {
                handler.cancel();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // shouldInterceptRequest runs off the UI thread, so handleProxyRequest blocks that
            // thread for the whole OkHttp call.
            if (isProxyUrl(req.getUrl())) {
                return handleProxyRequest(req);
            } else if (req.getUrl().getHost() != null &&
                    req.getUrl().getPath() != null &&
                    req.getUrl().getHost().toString().equalsIgnoreCase("vendor.example") &&
                    (
                            req.getUrl().getPath().toString().equalsIgnoreCase("/store/checkout.php") ||
                            req.getUrl().getPath().toString().equalsIgnoreCase("/login/index.php")
                    )
            ) {
                // The activity is started, but returning null still lets the WebView load the
                // request itself.
                Intent intent = new Intent(context, SyncActivity.class);
                context.startActivity(intent);
                return null;
            }

            return super.shouldInterceptRequest(view, req);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is loaded inside this same WebView; returning true stops the
            // default handling from also acting on it.
            view.loadUrl(request.getUrl().toString());

            return true;
        }
    }

    /**
     * Client used for opaque pages: same focus, auth and proxy handling without the transparency
     * and SyncActivity redirect.
     */
    private class ProxyWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (wantsFocus) {
                if (webView.requestFocus() == false) {
                    Log.d("VSWEB", "Could not request focus!");
                }
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Log.d("VSWEB", "Received Auth request");
            if (credentials.length() > 3) {
                String[] parts = credentials.split(":", 2);
                String user = parts[0];
                String pass = parts.length > 1 ? parts[1] : "";

                Log.d("VSWEB", "Send credentials");
                handler.proceed(user, pass);
            } else {
                handler.cancel();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            if (isProxyUrl(req.getUrl())) {
                return handleProxyRequest(req);
            } else {
                return super.shouldInterceptRequest(view, req);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());

            return true;
        }
    }

    /**
     * Must run after the setters and after any placeWebView or recreateWebView, since it reads the
     * fields and configures the current webView; calling it again without reset starts a second
     * pair of timers.
     */
    public void startLoading() {
        if (transparentBackground) {
            webView.setWebViewClient(new RedirectingWebViewClient());
            webView.setBackgroundResource(android.R.color.transparent);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            Log.d("VSWEB", "Setting background resource transparent");
        } else {
            webView.setWebViewClient(new ProxyWebViewClient());
            webView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        WebSettings settings = webView.getSettings();

        Log.d("VSWEB", "webview version " + settings.getUserAgentString());
        // Compatibility mode lets an HTTPS page load some HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setUseWideViewPort(wideViewport);

        if (customUserAgent) {
            settings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.137 Safari/537.36");
        }

        // A positive initialScale is a fixed zoom percentage; otherwise the page is zoomed out to
        // fit its width.
        if (initialScale > 0) {
            webView.setInitialScale(initialScale);
            Log.d("VSWEB", "Using scale of " + initialScale);
        } else {
            settings.setLoadWithOverviewMode(true);
        }

        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);

        // Scrolling is only wired when either field is positive; the scroll position itself comes
        // from scrollPercent alone.
        if (scrollOffset > 0 || scrollPercent > 0) {
            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // onProgressChanged can report 100 more than once per load, and each report
                    // schedules another scroll.
                    if (view.getProgress() == 100) {
                        scrollAfterLoad();
                    }
                }
            });
        } else {
            webView.setWebChromeClient(new WebChromeClient());
        }

        show();
        webView.loadUrl(url);
        if (wantsFocus) {
            if (webView.requestFocus() == false) {
                Log.d("VSWEB","Could not request focus!");
            }
        }
        if (this.reloadInterval > 0) {
            // Ticks every reloadInterval seconds over a 500 s span, then onFinish restarts it, so
            // reloads repeat until reset cancels the timer; reloadInterval 30 gives a reload every
            // 30 000 ms.
            reloadTimer = new CountDownTimer(500000, reloadInterval * 1000) {
                public void onTick(long millisUntilFinished) {
                    webView.loadUrl(url);
                    Log.d("VSWEB", "Reloading page");
                }
                public void onFinish() {
                    reloadTimer.start();
                }
            };
            reloadTimer.start();
        }
        // Reports the current url to vsmedia every 5 s; the null check stops the restart once
        // reset has nulled the field.
        urlUpdateTimer = new CountDownTimer(500000, 5000) {
            public void onTick(long ms) {
                vsmedia.updateURL(url);
            }
            public void onFinish() {
                if (urlUpdateTimer != null) {
                    urlUpdateTimer.start();
                }
            }
        };
        urlUpdateTimer.start();
    }

    public void setReloadInterval(int reloadInterval) {
        this.reloadInterval = reloadInterval;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    /**
     * Dereferences webView, so it must be called while a WebView exists, not after releaseWebView.
     */
    public void setWantsFocus(boolean wantsFocus) {
        this.wantsFocus = wantsFocus;
        webView.setFocusable(true);
    }

    public void setInitialScale(int initialScale) {
        this.initialScale = initialScale;
    }

    public void setTransparentBackground(boolean transparentBackground) {
        this.transparentBackground = transparentBackground;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCredentials(String creds) {
        this.credentials = creds;
    }

    public void setScrollPercent(int scrollPercent) {
        this.scrollPercent = scrollPercent;
    }

    public boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        } else {
            return false;
        }
    }

    /**
     * reset(false) avoids building a new WebView that would be destroyed right away.
     */
    public void releaseWebView() {
        reset(false);
        if (webView != null) {
            if (this.container != null) {
                this.container.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Turns a localproxy.net request into a fetch of the target given in its query string and
     * hands the result back to the WebView. Returning null always passes the request back to the
     * WebView's normal loading, and any exception is logged and turns into null.
     */
    public WebResourceResponse handleProxyRequest(WebResourceRequest req) {
        try {
            String url = "";
            String user = "";
            String pass = "";
            boolean isMJPEG = false;
            StringBuilder params = new StringBuilder();

            Set<String> keys = req.getUrl().getQueryParameterNames();
            for (String key : keys) {
                String val = req.getUrl().getQueryParameter(key);
                if (key.equalsIgnoreCase("sturl")) {
                    url = val;
                } else if (key.equalsIgnoreCase("stuser")) {
                    user = val;
                } else if (key.equalsIgnoreCase("stmjpeg")) {
                    isMJPEG = true;
                } else if (key.equalsIgnoreCase("stasswd")) {
                    pass = val;
                } else {
                    // Only the value is URL-encoded; the key is forwarded as given.
                    String nextParam = "&" + key + "=" + URLEncoder.encode(val, "utf-8");
                    params.append(nextParam);
                }
            }

            String pstr = "";
            String credentials = "NULL";
            // substring(1) drops the leading ampersand of the first forwarded parameter.
            if (params.length() > 0) {
                pstr = "?" + params.substring(1);
            }
            credentials = user + ":" + pass;

            if (url.length() > 0) {
                if (!digesters.containsKey(url.trim())) {
                    Log.d("proxy","New digester for "+url);
                    AuthClient digester = new AuthClient(user, pass);
                    digesters.put(url.trim(), digester);
                }
                OkHttpClient client = digesters.get(url.trim()).client;

                Log.d("Proxy", "Proxy for url " + url + pstr);
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url.trim() + pstr);
                Request proxyRequest = requestBuilder.build();
                Log.d("Proxy", proxyRequest.toString());
                Long startTime = System.currentTimeMillis();
                Response serverResponse = client.newCall(proxyRequest).execute();
                Long diffTime = System.currentTimeMillis() - startTime;

                Log.d("Proxy", "Request complete " + diffTime + " ms size:" + serverResponse.body().contentLength() + " " + serverResponse.message());

                // MJPEG responses are streamed, not buffered, because the body is open-ended; the
                // response is left open so the WebView can keep reading the stream.
                if (isMJPEG) {
                    if (!serverResponse.isSuccessful()) {
                        Log.d("Proxy", "MJPEG Failed");
                        serverResponse.close();
                        client.connectionPool().evictAll();
                        return null;
                    }
                    // Raw Map is needed because WebResourceResponse takes a Map<String,String>;
                    // OkHttp headers iterate as Kotlin Pairs of name and value.
                    Map headers = new HashMap<>();
                    for (Pair<? extends String, ? extends String> h : serverResponse.headers()) {
                        headers.put(h.getFirst(), h.getSecond());
                    }

                    // The status code and reason are passed through unchanged, along with the
                    // upstream content type.
                    return new WebResourceResponse(serverResponse.header("content-type"), null, serverResponse.code(), serverResponse.message(), headers, serverResponse.body().byteStream());
                } else {
                    if (serverResponse.isSuccessful()) {
                        // The charset passed to the WebView is taken from the content-encoding
                        // header, with "utf-8" when that header is missing.
                        String charset = serverResponse.header("content-encoding", "utf-8");
                        byte[] body = serverResponse.body().bytes();
                        // Each success overwrites the cached body for this URL, so the fallback
                        // below always serves the latest good fetch.
                        contentEncodings.put(url.trim(), charset);
                        cachedBodies.put(url.trim(), body);
                        InputStream is = new ByteArrayInputStream(body);
                        serverResponse.close();
                        return new WebResourceResponse(guessImageMimeType(url), charset, is);
                    } else {
                        Log.d("Proxy", "Failed");
                        serverResponse.close();
                        client.connectionPool().evictAll();
                        // fall back to the last successfully fetched body for this url
                        if (contentEncodings.containsKey(url.trim())) {
                            InputStream is = new ByteArrayInputStream(cachedBodies.get(url.trim()));
                            return new WebResourceResponse(guessImageMimeType(url), contentEncodings.get(url.trim()), is);
                        }
                    }

                    // A failed fetch with no earlier success for this URL reaches here.
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Covers network errors from execute as well as a missing body or encoding failures.
            Log.d("Proxy", "Exception " + ex.toString());
            return null;
        }
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public void hide() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public boolean hasFocus() {
        if (webView != null) {
            return webView.isFocused();
        }
        return false;
    }
}
