/*
 * Drives MainActivity under Robolectric against LoopbackPrompter servers to check pairing, the
 * ActorNative bridge, video streaming, lifecycle and QR scanning. The checks read the scripts the
 * activity evaluated into its RecordingWebView. launch() also reports the page as loaded, and
 * await or waitFor then advance the main looper while prompters answer on their own threads. Most
 * checks read the arguments of the last ActorApp.configure: the quoted base, language, a flag that
 * turns true after a successful connect, and the device class.
 */
package com.mitavik.subtitleprompter.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A 32-hex take id passed to videoUrl.
     */
    private static final String TAKE = "0123456789abcdef0123456789abcdef";
    private static final String CONNECT = "POST /api/actor/connect";
    private final List<LoopbackPrompter> prompters = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void bootedDevice() {
        // A device has been up for a while before the app starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    /**
     * Only the last launched controller is torn down here; a test that relaunches destroys the
     * earlier one itself.
     */
    @After public void close() {
        controller.pause().stop().destroy();
        prompters.forEach(LoopbackPrompter::close);
    }

    /**
     * After the first connect sends a 32-hex client id, a relaunch with no intent connects to the
     * same prompter with the same client.
     */
    @Test public void startsFromALinkPairedAndKeepsItsIdAndAddress() throws Exception {
        LoopbackPrompter prompter = prompter();
        launch("subprompter://connect?url=" + URLEncoder.encode(prompter.base, "UTF-8"));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("file:///android_asset/actor/index.html", RecordingWebView.of(activity).getLastLoadedUrl());
        assertTrue(bridge().videoUrl(TAKE).startsWith("http://127.0.0.1:"));
        await(() -> lastConfigure().startsWith(JSONObject.quote(prompter.base) + ",\"en\",true,\"phone\","));
        String client = connectBody(prompter, 0).getString("client");
        assertTrue(client.matches("[a-f0-9]{32}"));

        controller.pause().stop().destroy();
        launch(null);
        await(() -> prompter.count(CONNECT) == 2);
        assertEquals(client, connectBody(prompter, 1).getString("client"));
    }

    @Test public void pairingReportsFailureOnceAndApprovalUntilADenial() throws Exception {
        // Answers run 500, 500, pending, denied, and the denial repeats.
        LoopbackPrompter prompter = prompter("500", "500", "{\"ok\":false,\"error\":\"actor_approval_pending\"}",
                "{\"ok\":false,\"error\":\"actor_connection_denied\"}");
        launch(prompter.base);
        await(() -> evaluated("ActorApp.approval(\"actor_connection_denied\")"));
        assertTrue(evaluated("ActorApp.approval(\"actor_approval_pending\")"));
        // Two failures produce a single connectionError, and 3 s more looper time adds no connect
        // after the denial.
        assertEquals(1, scripts().stream().filter(s -> s.contains("connectionError()")).count());
        waitFor(3000);
        assertEquals(4, prompter.count(CONNECT));
        assertFalse(lastConfigure().contains(",true,"));
    }

    @Test public void linksAndTypedAddressesPairWithTheirOwnAddress() throws Exception {
        LoopbackPrompter first = prompter(), second = prompter();
        launch("subprompter://connect?url=" + URLEncoder.encode(first.base, "UTF-8"));
        await(() -> lastConfigure().startsWith(JSONObject.quote(first.base) + ",\"en\",true"));
        // A link carrying a path still pairs with second's base; typing first's host and port then
        // reconnects first, while second sees one connect only.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(second.base + "/any")));
        await(() -> lastConfigure().startsWith(JSONObject.quote(second.base) + ",\"en\",true"));
        bridge().connectTo(first.base.substring("http://".length()));
        await(() -> first.count(CONNECT) == 2 && lastConfigure().startsWith(JSONObject.quote(first.base) + ",\"en\",true"));
        assertEquals(1, second.count(CONNECT));
    }

    @Test public void callsCarryTheKeyAndARefusalOrA401AnswersOffline() throws Exception {
        LoopbackPrompter prompter = prompter();
        launch(prompter.base);
        await(() -> lastConfigure().contains(",true,"));
        bridge().call("s1", "GET", "/api/state?wave=0", "");
        await(() -> evaluated("ActorApp.receive(\"s1\",{\"ok\":true,\"path\":\"\\/api\\/state\"})"));
        // The record is method, URI with query, key, and an empty body.
        assertTrue(prompter.requests.contains("GET /api/state?wave=0 " + LoopbackPrompter.KEY + " "));

        bridge().call("x1", "GET", "/api/command", "");
        bridge().call("x2", "DELETE", "/api/actor", "");
        bridge().call("x3", "GET", "/api/other", "");
        await(() -> evaluated("ActorApp.receive(\"x3\",{\"ok\":false,\"error\":\"actor_offline\"})")
                && evaluated("ActorApp.receive(\"x1\",{\"ok\":false,\"error\":\"actor_offline\"})")
                && evaluated("ActorApp.receive(\"x2\",{\"ok\":false,\"error\":\"actor_offline\"})"));
        // Only the connect and the state call reached the prompter; the three other calls were
        // answered actor_offline without a request.
        assertEquals(2, prompter.requests.size());

        prompter.key = "another";
        waitFor(2100);
        bridge().call("s2", "GET", "/api/state", "");
        await(() -> prompter.count(CONNECT) == 2
                && evaluated("ActorApp.receive(\"s2\",{\"ok\":false,\"error\":\"actor_offline\"})"));
    }

    @Test public void takeVideoStreamsWhileResumedAndStopsOnPause() throws Exception {
        LoopbackPrompter prompter = prompter();
        launch(prompter.base);
        await(() -> lastConfigure().contains(",true,"));
        bridge().setVideoEnabled(true);
        String url = bridge().videoUrl(TAKE);
        String host = "Host: " + url.substring(7, url.indexOf("/api"));
        assertTrue(LoopbackPrompter.fetch(url, host, "Range: bytes=2-5").endsWith("\r\n\r\n2345"));

        // Once paused, the same URL answers 403 even after video is enabled again.
        controller.pause();
        bridge().setVideoEnabled(true);
        assertTrue(LoopbackPrompter.fetch(url, host).startsWith("HTTP/1.1 403 "));
        controller.resume();
        activity.onBackPressed();
        await(() -> evaluated("ActorApp.back()"));
        List<String> scripts = scripts();
        // The visibility(false) from the pause must come before the last visibility(true) from the
        // resume.
        assertTrue(scripts.indexOf("window.ActorApp && ActorApp.visibility(false)")
                < scripts.lastIndexOf("window.ActorApp && ActorApp.visibility(true)"));
    }

    @Test public void waveformDragThroughTheBridgeGivesTheSeekTarget() {
        launch(null);
        MainActivity.AppBridge bridge = bridge();
        bridge.dragBegin(20, 50, 100, 50);
        assertTrue(bridge.dragMove(60, 6));
        assertEquals(15, bridge.dragEnd(1000), 1e-9);
        assertEquals(15, bridge.dragPreview(20, 900, 1500, false), 1e-9);
    }

    /**
     * CameraPlay feeds a generated QR code of a connect link. Each pass grants the camera
     * permission if it is asked and not yet held, and the test ends once the prompter saw one
     * connect and the scanner is gone.
     */
    @Test public void aQrCodeConnectsAndClosesTheScanner() throws Exception {
        LoopbackPrompter prompter = prompter();
        launch(null);
        ActorScreenHost.CameraPlay camera = new ActorScreenHost.CameraPlay(qrCode(
                "subprompter://connect?url=" + URLEncoder.encode(prompter.base, "UTF-8")));
        bridge().scanQr();
        assertTrue(scanner() != null);
        await(() -> {
            camera.step(activity);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && activity.checkSelfPermission(request.requestedPermissions[0])
                    != PackageManager.PERMISSION_GRANTED)
                ActorScreenHost.grant(activity, request.requestCode, request.requestedPermissions, true);
            return prompter.count(CONNECT) == 1 && scanner() == null;
        });
    }

    @Test public void aRefusedCameraShowsItsMessageAndCloseRemovesTheScanner() {
        launch(null);
        bridge().scanQr();
        // step fires the overlay's surfaceCreated, which leads to the camera permission request
        // checked next.
        new ActorScreenHost.CameraPlay(qrCode("unused")).step(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(QrScannerOverlay.REQUEST_CAMERA, request.requestCode);
        ActorScreenHost.grant(activity, request.requestCode, request.requestedPermissions, false);
        QrScannerOverlay scanner = scanner();
        assertTrue(texts(scanner).contains("Camera permission is required for QR scanning."));
        for (int i = 0; i < scanner.getChildCount(); i++)
            if (scanner.getChildAt(i) instanceof android.widget.Button)
                scanner.getChildAt(i).performClick();
        assertEquals(null, scanner());
    }

    /**
     * The qualifiers give Russian and a smallest width of 600dp.
     */
    @Config(qualifiers = "ru-sw600dp")
    @Test public void russianAndTabletReachThePage() {
        launch(null);
        assertTrue(lastConfigure().startsWith("\"\",\"ru\",false,\"tablet\","));
    }

    private LoopbackPrompter prompter(String... connectAnswers) throws Exception {
        LoopbackPrompter prompter = new LoopbackPrompter(connectAnswers);
        prompters.add(prompter);
        return prompter;
    }

    /**
     * A camera is registered before every launch. A null link launches with a null intent, and
     * onPageFinished stands in for the page load, as /loaded does for the host.
     */
    private void launch(String link) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        controller = Robolectric.buildActivity(MainActivity.class,
                link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        activity = controller.get();
        RecordingWebView.of(activity).getWebViewClient().onPageFinished(
                RecordingWebView.screen(activity), "file:///android_asset/actor/index.html");
    }

    private MainActivity.AppBridge bridge() {
        return (MainActivity.AppBridge) RecordingWebView.of(activity).getJavascriptInterface("ActorNative");
    }

    private List<String> scripts() {
        RecordingWebView web = RecordingWebView.of(activity);
        // Copied under the list's lock, since scripts may be added while it is read.
        synchronized (web.scripts) {
            return new ArrayList<>(web.scripts);
        }
    }

    private boolean evaluated(String script) {
        return scripts().stream().anyMatch(s -> s.contains(script));
    }

    /**
     * The arguments of the last configure the page got.
     */
    private String lastConfigure() {
        // Keeps the text after the last "ActorApp.configure(", e.g.
        // "\"\",\"ru\",false,\"tablet\",..."; empty when the page was never configured.
        String last = "";
        for (String script : scripts())
            if (script.startsWith("ActorApp.configure("))
                last = script.substring("ActorApp.configure(".length());
        return last;
    }

    private static JSONObject connectBody(LoopbackPrompter prompter, int index) throws Exception {
        // index counts connect requests only; the JSON body is taken from the record's first '{'.
        String request = prompter.requests.stream().filter(r -> r.startsWith(CONNECT)).toList().get(index);
        return new JSONObject(request.substring(request.indexOf('{')));
    }

    /**
     * Runs the main looper, its clock going 50 ms a step, until the condition holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after 10 s of real time; each pass advances the looper 50 ms and sleeps 10 ms so
        // server threads can answer.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void waitFor(long millis) throws InterruptedException {
        // Each step adds 50 ms of looper time for 5 ms of real sleep, e.g. waitFor(3000) runs 60
        // steps.
        for (long step = 0; step < millis; step += 50, Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private QrScannerOverlay scanner() {
        return ActorScreenHost.scanner(activity);
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView)
                texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }

    private static BufferedImage qrCode(String text) {
        try {
            // The 240x240 matrix becomes black modules on white, which CameraPlay scales into the
            // preview frame.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 240; y++)
                for (int x = 0; x < 240; x++)
                    image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            return image;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
