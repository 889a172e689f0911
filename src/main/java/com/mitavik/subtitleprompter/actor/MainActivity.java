/*
 * Runs a full-screen WebView on a bundled page and links it to a server over HTTP. An address from
 * preferences, an intent, the page or a QR scan goes through connect, which clears the key and
 * bumps the revisions; authorize then posts the client id to /api/actor/connect and retries every
 * 2.1 s until a token arrives. The page reaches the server only through AppBridge.call, which
 * forwards a fixed set of requests on a thread pool and returns the JSON through ActorApp.receive.
 * Background work captures connectionRevision at its start and drops its result when the revision
 * has moved on.
 */
package com.mitavik.subtitleprompter.actor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Pairing and page requests run here so the blocking HTTP in request never runs on the UI
     * thread; onDestroy shuts it down.
     */
    private final ExecutorService network =
            Executors.newFixedThreadPool(4);
    private SharedPreferences preferences;
    private WebView screen;
    private FrameLayout root;
    private VideoProxy videoProxy;
    private String clientId;
    private volatile boolean closed;
    private volatile boolean resumed;
    private volatile boolean videoEnabled;
    /**
     * Incremented by each accepted address; pairing results, retries and call results compare it
     * with the revision they started under.
     */
    private volatile long connectionRevision;
    /**
     * Incremented with each new address and each new key, so pageRevision changes on both.
     */
    private volatile long accessRevision;
    /**
     * Set when the page finishes loading; configure does nothing before that.
     */
    private boolean loaded;
    private volatile String base = "";
    private volatile String actorKey = "";
    /**
     * Time of the last pairing attempt in elapsedRealtime ms, used to keep attempts at least 2000
     * ms apart.
     */
    private long lastAuthorization;
    /**
     * These three hold the connectionRevision they refer to, or -1; comparing by equality means a
     * new revision clears them without a reset.
     */
    private long authorizationPending = -1;
    private long authorizationFailed = -1;
    private long authorizationDenied = -1;
    /**
     * Last approval error shown to the page, replayed by configure after a reload.
     */
    private String approvalStatus = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        preferences = getSharedPreferences("actor-screen", MODE_PRIVATE);
        // The id is created once as 32 hex chars and persisted, so the server sees the same device
        // on every launch.
        clientId = preferences.getString("clientId", "");
        if (clientId.isEmpty()) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("clientId", clientId).apply();
        }
        // The saved address connects first and intent data then replaces it; an empty saved value
        // makes parse throw, so connect just returns false.
        connect(preferences.getString("baseUrl", ""));
        if (getIntent().getData() != null)
            connect(getIntent().getData().toString());
        try {
            // The supplier lets the proxy serve only while video is enabled and the activity is
            // open; if construction fails, videoProxy stays null and videoUrl returns "".
            videoProxy = new VideoProxy(this::videoTarget,
                    () -> videoEnabled && !closed);
        } catch (IOException ignored) {
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(17, 20, 24));
        screen = new WebView(this);
        screen.setBackgroundColor(Color.rgb(17, 20, 24));
        screen.getSettings().setJavaScriptEnabled(true);
        screen.getSettings().setDomStorageEnabled(true);
        screen.getSettings().setMediaPlaybackRequiresUserGesture(false);
        screen.getSettings().setAllowFileAccess(true);
        screen.getSettings().setAllowContentAccess(false);
        screen.getSettings().setAllowFileAccessFromFileURLs(false);
        screen.getSettings().setAllowUniversalAccessFromFileURLs(false);
        screen.addJavascriptInterface(new AppBridge(), "ActorNative");
        screen.setWebViewClient(new WebViewClient() {
            // Scripts evaluated before load would find no ActorApp, so configuration is pushed
            // once the page is ready.
            @Override public void onPageFinished(WebView view, String url) {
                loaded = true;
                configure();
            }

            // Returning true cancels every navigation, keeping the WebView on the bundled page.
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    String url) {
                return true;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                return true;
            }
        });
        root.addView(screen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        immersive();
        screen.loadUrl("file:///android_asset/actor/index.html");
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Re-applied on focus because the hidden bars can reappear after dialogs or app switches.
        if (focused)
            immersive();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        evaluate("window.ActorApp && ActorApp.visibility(true)");
    }

    @Override protected void onPause() {
        // Cleared before the page is told, so setVideoEnabled from the page cannot turn video back
        // on while paused.
        resumed = false;
        enableVideo(false);
        evaluate("window.ActorApp && ActorApp.visibility(false)");
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // configure runs after connect even if the address was rejected, re-sending the unchanged
        // state.
        if (intent.getData() != null) {
            connect(intent.getData().toString());
            configure();
        }
    }

    @Override protected void onDestroy() {
        // Set first so pending evaluations, retries and the proxy supplier see the activity as
        // closed; shutdownNow interrupts running requests.
        closed = true;
        enableVideo(false);
        if (videoProxy != null)
            videoProxy.close();
        network.shutdownNow();
        if (screen != null) {
            screen.removeJavascriptInterface("ActorNative");
            screen.destroy();
        }
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // super is not called, so Back goes to the page instead of finishing the activity.
        evaluate("window.ActorApp && ActorApp.back()");
    }

    @Override public void onRequestPermissionsResult(int code,
            String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        QrScannerOverlay.handlePermissionResult(code, permissions, results);
    }

    /**
     * Synchronized with authorize, videoTarget and the call snapshot, so base, key and revision
     * change together; returns false and changes nothing when parse throws.
     */
    private synchronized boolean connect(String source) {
        try {
            ConnectionAddress address = ConnectionAddress.parse(source);
            enableVideo(false);
            base = address.base;
            actorKey = "";
            approvalStatus = "";
            connectionRevision++;
            accessRevision++;
            // Resetting the throttle lets the first attempt for a new address run at once.
            lastAuthorization = 0;
            preferences.edit().putString("baseUrl", base).apply();
            authorize(connectionRevision, base);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private void authorize(long revision, final String target) {
        final long now;
        synchronized (this) {
            now = SystemClock.elapsedRealtime();
            // Skips when closed, stale, denied for this revision, already in flight, or within
            // 2000 ms of the last attempt.
            if (closed || revision != connectionRevision
                    || authorizationDenied == revision
                    || authorizationPending == revision
                    || now - lastAuthorization < 2000)
                return;
            authorizationPending = revision;
            lastAuthorization = now;
        }
        network.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("client", clientId);
                body.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                body.put("platform",
                        "Android " + Build.VERSION.RELEASE);
                JSONObject response = request(
                        target + "/api/actor/connect", "POST",
                        body.toString(), "");
                String error = response.optString("error", "");
                // A pending approval leaves retries running, while a denial sets
                // authorizationDenied and stops further attempts for this revision.
                if (error.equals("actor_approval_pending")
                        || error.equals("actor_connection_denied")) {
                    synchronized (this) {
                        if (closed || revision != connectionRevision)
                            return;
                        if (error.equals("actor_connection_denied"))
                            authorizationDenied = revision;
                        // The page is told only when the status changes, so a pending reply every
                        // 2.1 s does not repeat the message.
                        if (!approvalStatus.equals(error)) {
                            approvalStatus = error;
                            evaluate("window.ActorApp && ActorApp.approval("
                                    + JSONObject.quote(error) + ")");
                        }
                    }
                    return;
                }
                String key = response.optString("accessToken", "");
                // Anything but ok with exactly 64 lowercase hex digits throws and is handled as a
                // failure below.
                if (!response.optBoolean("ok")
                        || !key.matches("[a-f0-9]{64}"))
                    throw new IOException("actor_pairing_required");
                synchronized (this) {
                    if (closed || revision != connectionRevision)
                        return;
                    // Video stops before the key changes so streams using the old key end; the
                    // accessRevision bump changes pageRevision.
                    enableVideo(false);
                    actorKey = key;
                    approvalStatus = "";
                    accessRevision++;
                    configure();
                }
            } catch (Exception ignored) {
                synchronized (this) {
                    // The connection error is shown at most once per revision and only while no
                    // key is held.
                    if (!closed && revision == connectionRevision
                            && actorKey.isEmpty()
                            && authorizationFailed != revision) {
                        authorizationFailed = revision;
                        evaluate("window.ActorApp && ActorApp.connectionError()");
                    }
                }
            } finally {
                synchronized (this) {
                    // Cleared so the scheduled retry is not blocked by its own pending mark.
                    if (authorizationPending == revision)
                        authorizationPending = -1;
                }
                runOnUiThread(() -> {
                    if (!closed && screen != null)
                        screen.postDelayed(() -> {
                            if (!closed && revision == connectionRevision
                                    && actorKey.isEmpty())
                                authorize(revision, target);
                        }, 2100);
                });
            }
        });
    }

    // The revision the page is configured with; a new address or key changes it.
    private String pageRevision() {
        return connectionRevision + ":" + accessRevision;
    }

    private void configure() {
        if (!loaded)
            return;
        // 600 dp or more selects tablet, so 600 gives "tablet" and 411 gives "phone".
        int smallest = getResources().getConfiguration()
                .smallestScreenWidthDp;
        String layout = smallest >= 600 ? "tablet" : "phone";
        evaluate("ActorApp.configure("
                + JSONObject.quote(base) + ","
                + JSONObject.quote(Locale.getDefault().getLanguage()) + ","
                + !actorKey.isEmpty() + ","
                + JSONObject.quote(layout) + ","
                + JSONObject.quote(pageRevision()) + ")");
        if (!approvalStatus.isEmpty())
            evaluate("window.ActorApp && ActorApp.approval("
                    + JSONObject.quote(approvalStatus) + ")");
    }

    /**
     * WebView must be used on the UI thread, and this is called from network and bridge threads.
     */
    private void evaluate(final String script) {
        runOnUiThread(() -> {
            if (!closed && screen != null)
                screen.evaluateJavascript(script, null);
        });
    }

    private void scan() {
        runOnUiThread(() -> QrScannerOverlay.show(MainActivity.this, root,
                new QrScannerOverlay.Listener() {
                    @Override public void onResult(String text) {
                        // The page is reconfigured only when the scanned text parsed as an
                        // address.
                        if (connect(text))
                            configure();
                    }

                    @Override public void onClosed() {
                    }
                }));
    }

    /**
     * Synchronized so the proxy gets a base and key from the same connection.
     */
    private synchronized VideoProxy.Target videoTarget() {
        return new VideoProxy.Target(base, actorKey);
    }

    private void enableVideo(boolean enabled) {
        videoEnabled = enabled;
        // Disabling also stops open proxy streams; enabling only lets the supplier accept new
        // ones.
        if (!enabled && videoProxy != null)
            videoProxy.stopStreams();
    }

    /**
     * These methods run on a WebView bridge thread, not the UI thread, so shared state is read
     * under locks or through volatile fields.
     */
    final class AppBridge {
        // The page's waveform drag runs through this; the page passes its own clock. A drag belongs
        // to the connection it began under.
        private final WaveformDrag drag = new WaveformDrag();

        @JavascriptInterface public void dragBegin(double time, double x,
                double width, double duration) {
            synchronized (drag) {
                drag.begin(time, x, width, duration, pageRevision());
            }
        }

        @JavascriptInterface public boolean dragMove(double x, double threshold) {
            synchronized (drag) {
                return drag.move(x, threshold);
            }
        }

        /**
         * Returns the seek target, or NaN for a tap that moved too little to be a drag.
         */
        @JavascriptInterface public double dragEnd(long now) {
            synchronized (drag) {
                drag.end(now);
                return drag.target;
            }
        }

        @JavascriptInterface public double dragPreview(double current, long sentAt,
                long now, boolean playing) {
            synchronized (drag) {
                return drag.preview(current, sentAt, now, playing, pageRevision());
            }
        }

        @JavascriptInterface public void setVideoEnabled(boolean enabled) {
            // The page can enable video only while the activity is resumed and open.
            enableVideo(enabled && resumed && !closed);
        }

        @JavascriptInterface public String videoUrl(String mode) {
            return videoProxy == null ? ""
                    : videoProxy.url(mode);
        }

        @JavascriptInterface public void scanQr() {
            scan();
        }

        @JavascriptInterface public void connectTo(String address) {
            connect(address);
            configure();
        }

        @JavascriptInterface public void call(final String id,
                final String method, final String path, final String body) {
            // The id is echoed back in ActorApp.receive; a bad id or a closed activity gets no
            // reply at all.
            if (!id.matches("[a-zA-Z0-9_-]{1,80}") || closed)
                return;
            final String target;
            final String key;
            final long revision;
            // A snapshot under the activity lock keeps base, key and revision consistent for the
            // whole request.
            synchronized (MainActivity.this) {
                target = base;
                key = actorKey;
                revision = connectionRevision;
            }
            network.execute(() -> {
                JSONObject response;
                try {
                    // Only five method and path pairs pass; anything else, a body over 2,097,152
                    // characters or no base answers actor_offline.
                    boolean allowed = (method.equals("GET")
                            && (path.equals("/api/state?wave=0")
                            || path.equals("/api/state")
                            || path.equals("/api/actor")))
                            || (method.equals("POST")
                            && (path.equals("/api/command")
                            || path.equals("/api/actor/video")));
                    if (!allowed || body.length() > 2097152
                            || target.isEmpty())
                        throw new Exception("actor_offline");
                    // Without a key, pairing is started and this request fails.
                    if (key.isEmpty()) {
                        authorize(revision, target);
                        throw new Exception("actor_pairing_required");
                    }
                    // A request to turn video on is refused while video is disabled; requests to
                    // turn it off still pass.
                    if (path.equals("/api/actor/video") && !videoEnabled) {
                        JSONObject request = new JSONObject(body);
                        if (request.optBoolean("enabled"))
                            throw new Exception("actor_offline");
                    }
                    response = request(target + path, method, body, key);
                    // A reply is discarded when the address or key changed while the request was
                    // running.
                    if (revision != connectionRevision
                            || !key.equals(actorKey))
                        throw new Exception("actor_connection_changed");
                    // A server reply of actor_pairing_required starts pairing again but is still
                    // passed to the page.
                    if (key.isEmpty() || response.optString("error")
                            .equals("actor_pairing_required"))
                        authorize(revision, target);
                } catch (Exception error) {
                    // Every failure reaches the page as actor_offline; a 401 or 403, which request
                    // turns into actor_pairing_required, also restarts pairing.
                    if ("actor_pairing_required".equals(error.getMessage()))
                        authorize(revision, target);
                    response = new JSONObject();
                    try {
                        response.put("ok", false);
                        response.put("error", "actor_offline");
                    } catch (Exception ignored) {
                    }
                }
                // The response JSON is placed in the script as an object literal, after the quoted
                // id.
                evaluate("ActorApp.receive(" + JSONObject.quote(id)
                        + "," + response.toString() + ")");
            });
        }
    }

    /**
     * Blocking call that returns the parsed JSON body; redirects are not followed, so the key
     * header goes only to the given address.
     */
    private static JSONObject request(String address, String method,
            String body, String key) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(
                    "X-SubtitlePrompter-Client", "android");
            if (!key.isEmpty())
                connection.setRequestProperty("X-Actor-Key", key);
            if (method.equals("POST")) {
                byte[] data = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/json; charset=utf-8");
                // The body is encoded as UTF-8 first, so the fixed length counts bytes, not
                // characters.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            int status = connection.getResponseCode();
            // 401 and 403 are turned into the pairing error that call and authorize react to;
            // other error codes make getInputStream throw.
            if (status == 401 || status == 403)
                throw new IOException("actor_pairing_required");
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output =
                            new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    // Reading stops with an error once the body exceeds 16,777,216 bytes.
                    if (output.size() > 16 * 1024 * 1024)
                        throw new Exception("actor_response_size");
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
