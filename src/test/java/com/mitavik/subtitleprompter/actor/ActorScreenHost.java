/*
 * Runs MainActivity under Robolectric and serves it over a loopback HTTP server, so a desktop
 * browser stands in for the activity's WebView. The loop in run() acts as the main thread. It runs
 * tasks that HTTP handler threads queue, advances the main looper by real elapsed time, grants
 * each new permission request and, when an image is given, feeds camera frames to the QR overlay.
 * The served page carries an injected script. That script forwards ActorNative calls to /native/,
 * long-polls /scripts for what the activity evaluated into its RecordingWebView, and reports load,
 * visibility and the Escape key. MainActivityTest reuses CameraPlay, scanner and grant.
 */
package com.mitavik.subtitleprompter.actor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: Robolectric plays Android and runs MainActivity; a browser plays its
 * WebView. Runs until stopped:
 * mvn test -Dtest=ActorScreenHost -Dactor.link=127.0.0.1:8787 [-Dactor.port=8790] [-Dactor.camera=IMAGE]
 */
@RunWith(RobolectricTestRunner.class)
public class ActorScreenHost {
    private static final String PAGE = "/android_asset/actor/index.html";
    /**
     * Work from HTTP pool threads that must run on the thread owning Robolectric's main looper;
     * run() takes at most one task per pass.
     */
    private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();
    private ActivityController<MainActivity> controller;
    private RecordingWebView web;
    /**
     * The object registered as ActorNative; hostScript and callBridge reflect over its annotated
     * methods.
     */
    private Object bridge;
    /**
     * Starts true because setup() leaves the activity resumed; it keeps resume and pause
     * alternating when the browser reports the same visibility twice.
     */
    private boolean resumed = true;

    /**
     * Never returns; the loop runs until the process is stopped. With actor.link set, the activity
     * starts from an ACTION_VIEW intent for that link, otherwise from ACTION_MAIN.
     */
    @Test public void run() throws Exception {
        String link = System.getProperty("actor.link", "");
        controller = Robolectric.buildActivity(MainActivity.class, link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // One back-facing camera at id 0 with orientation 90 is registered before setup, so a
        // camera exists when the activity or QR overlay looks for one.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // A device has been up for a while before the app starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        MainActivity activity = controller.setup().get();
        // Both are fetched once here and later read from HTTP threads.
        web = RecordingWebView.of(activity);
        bridge = web.getJavascriptInterface("ActorNative");

        int port = Integer.getInteger("actor.port", 8790);
        // Bound to loopback only with a backlog of 16; the cached pool lets a 20 s /scripts long
        // poll and synchronous /native calls be served at the same time.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", exchange -> {
            // The exchange is closed after every request; an exception is printed and the server
            // goes on serving.
            try (exchange) {
                serve(exchange, activity);
            } catch (Exception error) {
                error.printStackTrace();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Actor screen: open http://127.0.0.1:" + port + PAGE);

        String image = System.getProperty("actor.camera", "");
        // The image file is read once and replayed as camera frames; an empty actor.camera leaves
        // camera null and the step is skipped.
        CameraPlay camera = image.isEmpty() ? null : new CameraPlay(ImageIO.read(new File(image)));
        ShadowActivity.PermissionsRequest answered = null;
        long last = System.nanoTime();
        while (true) {
            // The 10 ms bound keeps the looper and camera moving while the browser is idle.
            Runnable task = mainThread.poll(10, TimeUnit.MILLISECONDS);
            if (task != null)
                task.run();
            long now = System.nanoTime();
            // Advancing by the real time since the previous pass makes posted delays elapse at
            // wall-clock pace, e.g. a task posted 2 s ahead runs about 2 s later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            // The user grants what the activity asks for.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request, so the identity check
            // answers each request only once.
            if (request != null && request != answered) {
                answered = request;
                grant(activity, request.requestCode, request.requestedPermissions, true);
            }
            if (camera != null)
                camera.step(activity);
        }
    }

    /**
     * Answers a permission request as the user would. On grant, the application shadow records the
     * permissions before onRequestPermissionsResult runs, so checkSelfPermission inside the
     * callback already sees them. results holds one identical entry per requested permission.
     */
    static void grant(Activity activity, int code, String[] permissions, boolean granted) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (granted)
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(code, permissions, results);
    }

    /**
     * Runs on an HTTP pool thread: activity lifecycle and callbacks are queued onto mainThread,
     * while asset and resource reads and bridge calls run here directly. The body is read for
     * every path before routing.
     */
    private void serve(HttpExchange exchange, MainActivity activity) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A bare address redirects to PAGE.
        if (path.equals("/")) {
            exchange.getResponseHeaders().set("Location", PAGE);
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals(PAGE)) {
            String page;
            try (InputStream input = activity.getAssets().open("actor/index.html")) {
                page = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            int from;
            // from counts the scripts already evaluated when this copy of the page is served, so
            // the page's poll replays only scripts evaluated after that point.
            synchronized (web.scripts) {
                from = web.scripts.size();
            }
            // The host script goes right before the page's first <script> tag, so ActorNative
            // exists before the page's own scripts run.
            int at = page.indexOf("<script>");
            send(exchange, 200, "text/html; charset=utf-8", page.substring(0, at) + "<script>\n"
                    + hostScript(from) + "</script>\n" + page.substring(at));
        } else if (path.startsWith("/android_res/drawable/") && path.endsWith(".png")) {
            // Drops the directory and the ".png" suffix, e.g. /android_res/drawable/logo.png gives
            // logo.
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            // getIdentifier returns 0 for an unknown name, which is answered with 404.
            if (id == 0) {
                send(exchange, 404, "text/plain", "");
                return;
            }
            try (InputStream input = activity.getResources().openRawResource(id)) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                byte[] data = input.readAllBytes();
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            }
        } else if (path.startsWith("/native/")) {
            // The part after "/native/" names the method and the body is a JSON array of
            // arguments, e.g. POST /native/connectTo with ["host:8787"] calls
            // connectTo("host:8787").
            send(exchange, 200, "application/json", callBridge(path.substring(8), new JSONArray(body)));
        } else if (path.equals("/scripts")) {
            // Expects a query of the form from=N; substring(5) drops "from=". The answer can take
            // up to 20 s.
            send(exchange, 200, "application/json", scripts(
                    Integer.parseInt(exchange.getRequestURI().getQuery().substring(5))));
        } else if (path.equals("/loaded")) {
            mainThread.add(() -> web.getWebViewClient().onPageFinished(RecordingWebView.screen(activity),
                    "file://" + PAGE));
            send(exchange, 200, "text/plain", "");
        } else if (path.equals("/visibility")) {
            // Only the body "true" counts as visible; any other body means hidden.
            boolean shown = body.equals("true");
            mainThread.add(() -> {
                if (shown != resumed) {
                    resumed = shown;
                    if (shown)
                        controller.resume();
                    else
                        controller.pause();
                }
            });
            send(exchange, 200, "text/plain", "");
        } else if (path.equals("/back")) {
            // Escape in the browser acts as the back button.
            mainThread.add(activity::onBackPressed);
            send(exchange, 200, "text/plain", "");
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }

    // ActorNative in the page: each call runs the registered interface's method, off the main
    // thread, as a WebView runs them; the page's scripts arrive in order and run there.
    private String hostScript(int from) {
        List<String> names = new ArrayList<>();
        for (Method method : bridge.getClass().getDeclaredMethods())
            if (method.isAnnotationPresent(JavascriptInterface.class))
                names.add(method.getName());
        // A synchronous XMLHttpRequest lets each ActorNative call return a value, taken from the
        // answer's value field. poll() chains itself: each answer moves from to next and runs the
        // scripts with indirect eval in global scope. An error in one script is logged without
        // stopping the rest, and a network error retries after 1 s.
        return "(function () {\n"
                + "  var from = " + from + ";\n"
                + "  function send(path, body) { var x = new XMLHttpRequest(); x.open('POST', path, false);"
                + " x.send(body); return x.responseText; }\n"
                + "  window.ActorNative = {};\n"
                + "  " + new JSONArray(names) + ".forEach(function (name) {\n"
                + "    ActorNative[name] = function () {\n"
                + "      return JSON.parse(send('/native/' + name, JSON.stringify([].slice.call(arguments)))).value;\n"
                + "    };\n"
                + "  });\n"
                + "  function poll() {\n"
                + "    var x = new XMLHttpRequest();\n"
                + "    x.open('GET', '/scripts?from=' + from);\n"
                + "    x.onload = function () {\n"
                + "      var r = JSON.parse(x.responseText);\n"
                + "      from = r.next;\n"
                + "      r.scripts.forEach(function (s) { try { (0, eval)(s); } catch (e) { console.error(e); } });\n"
                + "      poll();\n"
                + "    };\n"
                + "    x.onerror = function () { setTimeout(poll, 1000); };\n"
                + "    x.send();\n"
                + "  }\n"
                + "  window.addEventListener('load', function () { send('/loaded', ''); poll(); });\n"
                + "  document.addEventListener('visibilitychange', function () { send('/visibility', String(!document.hidden)); });\n"
                + "  document.addEventListener('keydown', function (e) { if (e.key === 'Escape') send('/back', ''); });\n"
                + "})();\n";
    }

    /**
     * Picks the annotated method with this name and this argument count and converts each JSON
     * argument to its parameter type; any type other than String, boolean, double or long is read
     * as int. The result comes back as {"value":...}: null and non-finite doubles give JSON null,
     * strings are quoted, anything else uses its string form, e.g. true gives {"value":true}. With
     * no matching method the value is null.
     */
    private String callBridge(String name, JSONArray args) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)
                    || method.getParameterCount() != args.length())
                continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                values[i] = types[i] == String.class ? (args.isNull(i) ? null : String.valueOf(args.get(i)))
                        : types[i] == boolean.class ? args.getBoolean(i)
                        : types[i] == double.class ? args.getDouble(i)
                        : types[i] == long.class ? (Object) args.getLong(i) : args.getInt(i);
            // setAccessible lets the call go through even when the method or its class is not
            // accessible from this package.
            method.setAccessible(true);
            Object result = method.invoke(bridge, values);
            boolean number = result instanceof Double;
            return "{\"value\":" + (result == null || number && !Double.isFinite((Double) result) ? "null"
                    : result instanceof String ? JSONObject.quote((String) result) : result) + "}";
        }
        return "{\"value\":null}";
    }

    /**
     * Long poll: waits up to 20 s until more than from scripts exist, then returns those after
     * index from and the next index. Waiting in 1 s slices means a new script is noticed within a
     * second even without a notify. On timeout the list is empty and next equals from, so the page
     * polls again from the same place; Math.min keeps a from past the end from throwing.
     */
    private String scripts(int from) throws Exception {
        List<String> next;
        synchronized (web.scripts) {
            long end = System.currentTimeMillis() + 20000;
            while (web.scripts.size() <= from && System.currentTimeMillis() < end)
                web.scripts.wait(1000);
            next = new ArrayList<>(web.scripts.subList(Math.min(from, web.scripts.size()), web.scripts.size()));
        }
        for (String script : next)
            System.out.println("page <- " + script);
        return new JSONObject().put("next", from + next.size()).put("scripts", new JSONArray(next)).toString();
    }

    /**
     * Answers are never cached; an empty text is sent with length -1, which HttpServer treats as
     * no body.
     */
    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, data.length > 0 ? data.length : -1);
        if (data.length > 0)
            exchange.getResponseBody().write(data);
    }

    /**
     * Plays the camera for the QR overlay: creates its surface when it opens, then hands the
     * previewing camera frames of the image, one into each buffer the overlay gives back.
     */
    static final class CameraPlay {
        private final BufferedImage image;
        /**
         * The overlay last seen; a different one gets its surface created once.
         */
        private QrScannerOverlay overlay;
        /**
         * The overlay's camera last seen; a change resets used and picture.
         */
        private Camera camera;
        /**
         * How many callback buffers have been filled; also the index of the next one.
         */
        private int used;
        /**
         * Frames are delivered at least 200 ms apart.
         */
        private long shownAt;
        private byte[] picture;

        CameraPlay(BufferedImage image) {
            this.image = image;
        }

        /**
         * Each call first fires surfaceCreated on the SurfaceView callbacks of a newly shown
         * overlay, standing in for a real surface. Then it delivers at most one frame, and only
         * when the overlay's camera is previewing, an unfilled callback buffer is left and 200 ms
         * have passed. Buffers are filled in order and used only increases, so delivery stops once
         * every added buffer is filled.
         */
        void step(Activity activity) {
            QrScannerOverlay showing = scanner(activity);
            // The assignment sits inside the condition, so overlay also becomes null when the
            // scanner closes.
            if (showing != overlay && (overlay = showing) != null) {
                for (int i = 0; i < overlay.getChildCount(); i++)
                    if (overlay.getChildAt(i) instanceof SurfaceView) {
                        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) overlay.getChildAt(i)).getFakeSurfaceHolder();
                        // Callbacks are called over a copy of the list, so one that changes the
                        // holder's callbacks does not disturb the loop.
                        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                            callback.surfaceCreated(holder);
                    }
            }
            // Reads the overlay's private field named camera; it is null until the overlay opens
            // one.
            Camera open = overlay == null ? null : ReflectionHelpers.getField(overlay, "camera");
            if (open != camera) {
                camera = open;
                used = 0;
                picture = null;
            }
            List<byte[]> buffers = camera == null ? List.of() : shadowOf(camera).getAddedCallbackBuffers();
            if (camera == null || !shadowOf(camera).isPreviewing() || used >= buffers.size()
                    || System.currentTimeMillis() - shownAt < 200)
                return;
            shownAt = System.currentTimeMillis();
            if (picture == null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // Built at the camera's preview size, once per camera.
                picture = nv21(image, size.width, size.height);
            }
            byte[] frame = buffers.get(used++);
            // The picture fills the start of the buffer; the buffer must be at least
            // picture.length bytes.
            System.arraycopy(picture, 0, frame, 0, picture.length);
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    /**
     * The QR overlay showing over the activity's screen, or null.
     */
    static QrScannerOverlay scanner(Activity activity) {
        // The overlay is looked for among the WebView parent's children; the first one found is
        // returned.
        ViewGroup root = (ViewGroup) RecordingWebView.screen(activity).getParent();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof QrScannerOverlay)
                return (QrScannerOverlay) root.getChildAt(i);
        return null;
    }

    /**
     * An NV21 frame: the image's luminance scaled to fit the preview, centred on white, and grey
     * chroma.
     */
    static byte[] nv21(BufferedImage image, int width, int height) {
        // NV21 is a full luma plane followed by interleaved chroma at a quarter of the resolution,
        // hence 3/2 bytes per pixel, e.g. 640x480 gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // The smaller ratio makes the whole image fit, e.g. a 240x240 image in 640x480 scales by 2
        // to 480x480, with left 80 and top 0.
        double scale = Math.min(width / (double) image.getWidth(), height / (double) image.getHeight());
        int left = (int) (width - image.getWidth() * scale) / 2, top = (int) (height - image.getHeight() * scale) / 2;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // Maps each preview pixel back to a source pixel by truncation; pixels left,
                // above, right of or below the scaled image are white.
                int sx = (int) ((x - left) / scale), sy = (int) ((y - top) / scale);
                int rgb = x < left || y < top || sx >= image.getWidth() || sy >= image.getHeight()
                        ? 0xffffff : image.getRGB(sx, sy);
                // Luma uses weights 0.299, 0.587 and 0.114 in thousandths, so white gives 255 and
                // black 0.
                frame[y * width + x] = (byte) ((299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000);
            }
        // 128 in every chroma byte means no colour, so the frame is grey-scale.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
