/*
 * Shows a full-screen camera overlay that scans a QR code and passes its text to a listener, with
 * at most one overlay attached at a time through a static reference. Surface callbacks open the
 * camera, size and orient the preview, and start it with two reusable NV21 frame buffers. Each
 * frame is decoded on one background thread, trying the whole frame, a centered crop and then a
 * rotating crop, each with two binarizers on normal and inverted luminance. A flag skips frames
 * that arrive while a decode is running. Results and buffer returns are posted back to the view
 * thread and are dropped if the overlay or camera has changed since. The drawn finder square also
 * sets the default focus and metering point, and taps refocus the camera.
 */
package com.mitavik.subtitleprompter.actor;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.InvertedLuminanceSource;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class QrScannerOverlay extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Request code the host activity must route to handlePermissionResult, so that a granted
     * camera permission restarts the camera here.
     */
    static final int REQUEST_CAMERA = 397;

    /**
     * onResult receives the trimmed, non-empty decoded text. onClosed fires from every close,
     * including the one that follows a result, so a scan delivers onResult and then onClosed.
     */
    interface Listener {
        void onResult(String scannedBaseUrl);
        void onClosed();
    }

    /**
     * The overlay that is attached now. show replaces it, and posted decode callbacks compare
     * against it so that work from a closed overlay is ignored.
     */
    private static QrScannerOverlay sActive;

    private final Activity activity;
    private final Listener listener;
    private final SurfaceView surface;
    private final TextView status;
    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by every decode on the worker thread and reset after each attempt; the hints set in
     * the constructor stay on it.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * One thread, so decodes on the shared reader run one after another and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null whenever no camera is held. Posted callbacks compare against it to detect a camera that
     * was released or reopened.
     */
    private Camera camera;
    /**
     * True from the moment a frame goes to the executor until the posted finally step clears it.
     * Frames that arrive in between go back to the camera undecoded.
     */
    private boolean decoding;
    private long lastAutofocusAt;
    private int frameCounter;
    private long lastStatusAt;
    /**
     * Counts decode runs, not frames. decodeFrame uses it to pick the crop to try on this run.
     */
    private int decodeAttemptCounter;
    /**
     * Rotation applied to the preview, kept so focusRect can map view points back into sensor
     * coordinates.
     */
    private int displayRotationDegrees;
    /**
     * Byte size of one NV21 frame. It stays zero until startCamera computes it, and restartPreview
     * then falls back to unbuffered callbacks.
     */
    private int callbackBufferSize;

    private QrScannerOverlay(Activity activity, Listener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        setBackgroundColor(Color.rgb(10, 12, 16));
        // Clickable, so touches are consumed here instead of reaching views beneath the overlay,
        // and taps on empty areas reach the click listener set below.
        setClickable(true);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, true);
        reader.setHints(hints);

        // Children stack in the order they are added: preview surface at the bottom, then the
        // finder drawing, hint text, status bar and close button on top.
        surface = new SurfaceView(activity);
        surface.getHolder().addCallback(this);
        addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        addView(new FinderView(activity), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        TextView hint = new TextView(activity);
        hint.setText(t("Помести QR-код в рамку", "Place the QR code inside the square"));
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(20);
        hint.setGravity(Gravity.CENTER);
        hint.setShadowLayer(4, 0, 2, Color.BLACK);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(56));
        hintParams.gravity = Gravity.TOP;
        addView(hint, hintParams);

        status = new TextView(activity);
        status.setText(t("Наведи рамку на QR-код.", "Point the square at the QR code."));
        status.setTextColor(Color.rgb(220, 225, 232));
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(Color.argb(180, 10, 12, 16));
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(44));
        statusParams.gravity = Gravity.BOTTOM;
        addView(status, statusParams);

        Button close = new Button(activity);
        close.setText(t("Закрыть", "Close"));
        close.setAllCaps(false);
        close.setTextColor(Color.WHITE);
        close.setTextSize(13);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { close(); }
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(100),
                dp(44));
        closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
        closeParams.setMargins(0, dp(8), dp(8), 0);
        addView(close, closeParams);

        // Runs when a tap lands on no clickable child, and refocuses on the center of the scan
        // square.
        setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                requestAutofocus();
            }
        });
    }

    static void show(Activity activity, FrameLayout root, Listener listener) {
        // Closing the previous overlay releases its camera and sends its listener onClosed before
        // the new overlay is added.
        if (sActive != null) sActive.close();
        sActive = new QrScannerOverlay(activity, listener);
        root.addView(sActive, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returns false for other request codes so the host can handle them. With no active
        // overlay the result is ignored. Only the first grant entry is read, matching the single
        // CAMERA permission requested in startCamera.
        if (requestCode != REQUEST_CAMERA || sActive == null) return false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sActive.startCamera();
        } else {
            sActive.setStatus(t("Для сканера QR нужен доступ к камере.",
                    "Camera permission is required for QR scanning."));
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked before the children see the event, so lifting a finger anywhere, even over the
        // close button, focuses at that point. The event then goes on to the children unchanged.
        if (ev != null && ev.getAction() == MotionEvent.ACTION_UP) {
            requestAutofocus(ev.getX(), ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the static slot only if it still points here, so detaching an old overlay after
        // show replaced it keeps the new one. shutdownNow drops decodes still queued.
        if (sActive == this) sActive = null;
        releaseCamera();
        executor.shutdownNow();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera opens only once the surface exists, because setPreviewDisplay needs a valid
        // holder.
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Any size change restarts the preview, which queues fresh callback buffers and resets the
        // frame counters.
        restartPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Nothing to decode. requeueBuffer returns at once for null data, so this only ends the
        // callback.
        if (data == null) {
            requeueBuffer(camera, data);
            return;
        }
        frameCounter++;
        long now = SystemClock.uptimeMillis();
        // Status text changes at most every 700 ms rather than on every frame; at 30 frames per
        // second that is about every 21st frame.
        if (now - lastStatusAt > 700) {
            lastStatusAt = now;
            setStatus(t("Сканирую QR... кадр ", "Scanning QR... frame ") + frameCounter
                    + t(" / попытка ", " / try ") + decodeAttemptCounter);
        }
        // Periodic refocus on the scan square once 2200 ms have passed since the last focus
        // request of any kind.
        if (now - lastAutofocusAt > 2200) requestAutofocus();
        // One decode at a time; this frame's buffer goes straight back so the camera can fill it
        // again.
        if (decoding) {
            requeueBuffer(camera, data);
            return;
        }
        decoding = true;
        final Camera.Size previewSize;
        try {
            // Read here so the worker gets fixed dimensions. If getParameters throws, the flag is
            // cleared and the frame is skipped.
            previewSize = camera.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            decoding = false;
            requeueBuffer(camera, data);
            return;
        }
        // The worker reads the camera's buffer in place. It is not queued again until the finally
        // step runs, so the camera does not write into it during the decode.
        executor.execute(() -> {
            try {
                Result result = decodeFrame(data, previewSize.width, previewSize.height);
                // Blank or whitespace-only text counts as no result, and scanning goes on with
                // later frames.
                if (result != null && result.getText() != null && result.getText().trim().length() > 0) {
                    final String text = result.getText().trim();
                    post(new Runnable() {
                        @Override public void run() {
                            // The callback's camera must still be the current one; a result from a
                            // camera released or reopened since then is discarded.
                            if (sActive == QrScannerOverlay.this && QrScannerOverlay.this.camera == camera) {
                                setStatus(t("QR найден. Подключаюсь...", "QR found. Connecting..."));
                                if (listener != null) listener.onResult(text);
                                close();
                            }
                        }
                    });
                }
            } catch (Exception ignored) {
            } finally {
                // Clears decoder state even when decodeFrame threw.
                reader.reset();
                // The flag is cleared through post, on the view thread. The buffer is handed back
                // only while this overlay and this camera are still current.
                post(() -> {
                    decoding = false;
                    if (sActive == QrScannerOverlay.this && QrScannerOverlay.this.camera == camera) {
                        requeueBuffer(camera, data);
                    }
                });
            }
        });
    }

    private void startCamera() {
        // Without permission, asks for it and stops; handlePermissionResult calls back in here
        // once it is granted.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            setStatus(t("Разреши доступ к камере, чтобы сканировать QR.",
                    "Allow camera access to scan the QR code."));
            return;
        }
        try {
            // Both surfaceCreated and a permission grant reach this point, so any camera already
            // held is released before opening again.
            releaseCamera();
            // Camera.open() returns null on devices without a back-facing camera; the
            // NullPointerException that follows lands in the catch below and shows the
            // manual-entry message.
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            // Each parameter change has its own guard, so an unsupported value skips only that
            // step instead of ending the whole open.
            try { p.setPreviewFormat(ImageFormat.NV21); } catch (Exception ignored) {}
            // The view size can still be zero here; choosePreviewSize then aims at the display
            // size.
            Camera.Size size = choosePreviewSize(p.getSupportedPreviewSizes(), getWidth(), getHeight());
            if (size != null) p.setPreviewSize(size.width, size.height);
            try {
                List<String> focusModes = p.getSupportedFocusModes();
                // Prefers AUTO, then MACRO, the modes in which autoFocus calls run a focus pass,
                // and falls back to continuous modes only when neither is offered.
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                // Metering is aimed at the center of the scan square, so exposure suits the code
                // rather than the whole scene.
                Rect focusRect = focusRect(scanRect().centerX(), scanRect().centerY());
                if (p.getMaxNumMeteringAreas() > 0) {
                    p.setMeteringAreas(Collections.singletonList(new Camera.Area(focusRect, 1000)));
                }
                List<String> scenes = p.getSupportedSceneModes();
                if (scenes != null && scenes.contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
                    p.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
                }
            } catch (Exception ignored) {}
            try { camera.setParameters(p); } catch (Exception ignored) {}
            displayRotationDegrees = setCameraDisplayOrientation();
            // The driver may not apply the requested size, so the size in effect is read back for
            // the buffer and the layout. NV21 has 12 bits per pixel, so 1920x1080 needs
            // 1920*1080*12/8 = 3110400 bytes.
            Camera.Size actual = camera.getParameters().getPreviewSize();
            callbackBufferSize = actual.width * actual.height
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            fitSurfaceToPreview(actual.width, actual.height, displayRotationDegrees);
            camera.setPreviewDisplay(surface.getHolder());
            restartPreview();
        } catch (Exception e) {
            setStatus(t("Не удалось открыть камеру. Адрес можно ввести вручную.",
                    "Could not open the camera. You can enter the address manually."));
            releaseCamera();
        }
    }

    /**
     * Frames are dropped while no buffer is queued, so each buffer taken out must come back here.
     * A failure to add is ignored.
     */
    private void requeueBuffer(Camera camera, byte[] data) {
        if (camera == null || data == null) return;
        try { camera.addCallbackBuffer(data); } catch (Exception ignored) {}
    }

    private void requestAutofocus() {
        RectF rect = scanRect();
        requestAutofocus(rect.centerX(), rect.centerY());
    }

    private void requestAutofocus(float x, float y) {
        if (camera == null) return;
        // Stamped before the attempt, so even a failed request delays the periodic refocus in
        // onPreviewFrame by another 2200 ms.
        lastAutofocusAt = SystemClock.uptimeMillis();
        try {
            Camera.Parameters p = camera.getParameters();
            try {
                List<String> modes = p.getSupportedFocusModes();
                // Only AUTO or MACRO is set here; with neither, the mode chosen in startCamera
                // stays.
                if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                }
                // The same area drives focus and metering, each set only if the device supports at
                // least one area. 1000 is the top of the Camera.Area weight range.
                Rect focusRect = focusRect(x, y);
                if (p.getMaxNumFocusAreas() > 0) {
                    p.setFocusAreas(Collections.singletonList(new Camera.Area(focusRect, 1000)));
                }
                if (p.getMaxNumMeteringAreas() > 0) {
                    p.setMeteringAreas(Collections.singletonList(new Camera.Area(focusRect, 1000)));
                }
                camera.setParameters(p);
            } catch (Exception ignored) {}
            // Cancels any focus pass still running so the new area takes effect.
            try { camera.cancelAutoFocus(); } catch (Exception ignored) {}
            setStatus(t("Фокусируюсь...", "Focusing..."));
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override public void onAutoFocus(boolean success, Camera camera) {
                    setStatus(success
                            ? t("Фокус готов. Сканирую QR...", "Focused. Scanning QR...")
                            : t("Сканирую QR... нажми для фокуса", "Scanning QR... tap to focus"));
                }
            });
        } catch (Exception ignored) {}
    }

    // Maps a view point to the camera's -1000..1000 area coordinate space. The point is taken on
    // the surface, which may overflow the view, and turned back by the display orientation.
    private Rect focusRect(float screenX, float screenY) {
        // Width and height are floored at 1 so a surface not yet laid out cannot divide by zero.
        // On a 1080x1920 surface at 0,0, the point (540, 960) maps to (0, 0), stays there after
        // rotation, and gives -160..160 on both axes. A center at x = 950 has its right edge
        // clamped to 1000, making the area narrower.
        int w = Math.max(1, surface.getWidth());
        int h = Math.max(1, surface.getHeight());
        float[] point = {((screenX - surface.getLeft()) / w) * 2000f - 1000f,
                ((screenY - surface.getTop()) / h) * 2000f - 1000f};
        Matrix toSensor = new Matrix();
        // Rotating about the origin is enough, because the normalized space is centered on zero.
        toSensor.setRotate(-displayRotationDegrees);
        toSensor.mapPoints(point);
        int centerX = Math.round(point[0]);
        int centerY = Math.round(point[1]);
        int focusHalf = 160;
        return new Rect(
                clampInt(centerX - focusHalf, -1000, 1000),
                clampInt(centerY - focusHalf, -1000, 1000),
                clampInt(centerX + focusHalf, -1000, 1000),
                clampInt(centerY + focusHalf, -1000, 1000));
    }

    private int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Tries the full frame, then a centered crop, then one crop per attempt cycling through positions and sizes.
    private Result decodeFrame(byte[] data, int previewW, int previewH) {
        // Counted before any early return, so each run moves the crop cycle forward even when an
        // earlier try succeeds.
        decodeAttemptCounter++;
        int[][] centers = {
                {50, 50}, {34, 50}, {66, 50}, {50, 34}, {50, 66},
                {28, 65}, {72, 65}, {24, 50}, {76, 50}
        };
        Result result = decodeSource(makeSource(data, previewW, previewH, 100, 50, 50, false));
        if (result != null) return result;
        result = decodeSource(makeSource(data, previewW, previewH, 66, 50, 50, false));
        if (result != null) return result;

        // 9 centers times 3 sizes give 27 combinations. All centers are tried at 84, then at 66,
        // then at 48. Run 12 gives step 11, center {66, 50} and size 66.
        int step = (decodeAttemptCounter - 1) % 27;
        int[] c = centers[step % centers.length];
        int sizes[] = {84, 66, 48};
        int size = sizes[step / centers.length];
        return decodeSource(makeSource(data, previewW, previewH, size, c[0], c[1], false));
    }

    private PlanarYUVLuminanceSource makeSource(byte[] data, int previewW, int previewH,
                                                int rectPctOfMinSide, int centerXPct, int centerYPct,
                                                boolean inverted) {
        // 100 or more takes the whole frame without cropping.
        if (rectPctOfMinSide >= 100) {
            return new PlanarYUVLuminanceSource(data, previewW, previewH,
                    0, 0, previewW, previewH, inverted);
        }
        int minSide = Math.min(previewW, previewH);
        // The square side is the given percentage of the shorter side, at least 180 px but never
        // longer than the shorter side. A 1920x1080 frame at 66 gives minSide 1080, rectSize 712,
        // center (960, 540), left 604 and top 184.
        int rectSize = Math.max(180, minSide * rectPctOfMinSide / 100);
        rectSize = Math.min(rectSize, minSide);
        int cx = Math.max(0, Math.min(previewW, previewW * centerXPct / 100));
        int cy = Math.max(0, Math.min(previewH, previewH * centerYPct / 100));
        // Clamped so the square stays inside the frame; near an edge it shifts instead of
        // shrinking.
        int left = Math.max(0, Math.min(previewW - rectSize, cx - rectSize / 2));
        int top = Math.max(0, Math.min(previewH - rectSize, cy - rectSize / 2));
        return new PlanarYUVLuminanceSource(data, previewW, previewH, left, top,
                rectSize, rectSize, inverted);
    }

    private Result decodeSource(LuminanceSource source) {
        // Hybrid (local) thresholds come first, then a global histogram, then both again on
        // inverted luminance for light-on-dark codes. The first non-null result wins, so one
        // source can cost four decode attempts.
        Result result = decodeBitmap(new BinaryBitmap(new HybridBinarizer(source)));
        if (result != null) return result;
        result = decodeBitmap(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
        if (result != null) return result;
        InvertedLuminanceSource inverted = new InvertedLuminanceSource(source);
        result = decodeBitmap(new BinaryBitmap(new HybridBinarizer(inverted)));
        if (result != null) return result;
        return decodeBitmap(new BinaryBitmap(new GlobalHistogramBinarizer(inverted)));
    }

    private Result decodeBitmap(BinaryBitmap bitmap) {
        try {
            // A failed decode's exception becomes null. The reset clears reader state between
            // attempts.
            return reader.decodeWithState(bitmap);
        } catch (Exception ignored) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private byte[] rotateLuma(byte[] data, int w, int h, boolean clockwise) {
        byte[] out = new byte[w * h];
        int outIndex = 0;
        if (clockwise) {
            for (int x = 0; x < w; x++) {
                for (int y = h - 1; y >= 0; y--) {
                    out[outIndex++] = data[y * w + x];
                }
            }
        } else {
            for (int x = w - 1; x >= 0; x--) {
                for (int y = 0; y < h; y++) {
                    out[outIndex++] = data[y * w + x];
                }
            }
        }
        return out;
    }

    private byte[] rotate180Luma(byte[] data, int w, int h) {
        byte[] out = new byte[w * h];
        int len = w * h;
        for (int i = 0; i < len; i++) {
            out[i] = data[len - 1 - i];
        }
        return out;
    }

    private Camera.Size choosePreviewSize(List<Camera.Size> sizes, int viewW, int viewH) {
        // Null when no sizes are reported; startCamera then keeps the default preview size.
        if (sizes == null || sizes.isEmpty()) return null;
        int targetW = viewW > 0 ? viewW : getResources().getDisplayMetrics().widthPixels;
        int targetH = viewH > 0 ? viewH : getResources().getDisplayMetrics().heightPixels;
        if (viewW <= 0 || viewH <= 0) {
            targetW = getResources().getDisplayMetrics().widthPixels;
            targetH = getResources().getDisplayMetrics().heightPixels;
        }
        // Long side over short side, so the orientation of the view and of the sizes does not
        // matter.
        float targetAspect = (float) Math.max(targetW, targetH) / Math.max(1, Math.min(targetW, targetH));
        Camera.Size best = null;
        float bestScore = Float.MAX_VALUE;
        for (Camera.Size s : sizes) {
            float aspect = (float) Math.max(s.width, s.height) / Math.max(1, Math.min(s.width, s.height));
            float pixels = s.width * s.height;
            // Lowest score wins: 1000 points per unit of aspect difference, plus one point per
            // 12000 pixels away from 2073600, plus the fixed penalties below. Against a 1080x2220
            // view, 1920x1080 scores about 277.8 + 0; 1280x720 scores 277.8 + 96 = 373.8 and is
            // not penalized, since 921600 is not below 921600.
            float score = Math.abs(aspect - targetAspect) * 1000f
                    + Math.abs(pixels - 2073600f) / 12000f;
            if (s.width < 640 || s.height < 480) score += 500f;
            if (pixels < 921600f) score += 180f;
            if (pixels > 2985984f) score += 240f;
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    private int setCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras add and then mirror; back cameras subtract. A back camera at 90 with
            // the display at rotation 0 gives (90 - 0 + 360) % 360 = 90. A front camera at 270
            // gives 270, then (360 - 270) % 360 = 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        try {
            camera.setDisplayOrientation(result);
        } catch (Exception ignored) {}
        return result;
    }

    private void fitSurfaceToPreview(final int previewW, final int previewH, final int displayRotation) {
        // Posted so it runs after layout, when getWidth and getHeight are known. It does nothing
        // while any size is still zero.
        post(new Runnable() {
            @Override public void run() {
                int containerW = getWidth();
                int containerH = getHeight();
                if (containerW <= 0 || containerH <= 0 || previewW <= 0 || previewH <= 0) return;
                // At 90 or 270 the preview is shown turned, so its width and height swap for the
                // aspect.
                boolean portraitish = displayRotation == 90 || displayRotation == 270;
                float aspect = portraitish ? (float) previewH / previewW
                        : (float) previewW / previewH;
                // Fills rather than fits: starts at the container width and grows to the container
                // height if short, so the centered surface covers the container and overflows on
                // one axis. A 1080x2220 container with a 1920x1080 preview at 90 gives aspect
                // 0.5625 and h = 1920 < 2220, so h = 2220 and w = 1249.
                int w = containerW;
                int h = Math.round(w / aspect);
                if (h < containerH) {
                    h = containerH;
                    w = Math.round(h * aspect);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                params.gravity = Gravity.CENTER;
                surface.setLayoutParams(params);
            }
        });
    }

    private void restartPreview() {
        if (camera == null) return;
        try { camera.stopPreview(); } catch (Exception ignored) {}
        try {
            // Counters restart so the status shows frames since this preview began.
            frameCounter = 0;
            lastStatusAt = 0;
            // With two buffers, the camera can fill one while the decoder holds the other.
            if (callbackBufferSize > 0) {
                camera.addCallbackBuffer(new byte[callbackBufferSize]);
                camera.addCallbackBuffer(new byte[callbackBufferSize]);
                camera.setPreviewCallbackWithBuffer(this);
            } else {
                // Unbuffered fallback used while the frame size is still unknown.
                camera.setPreviewCallback(this);
            }
            camera.startPreview();
            setStatus(t("Сканирую QR...", "Scanning QR..."));
            requestAutofocus();
        } catch (Exception e) {
            setStatus(t("Не удалось показать камеру.", "Camera preview failed."));
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        try {
            // Both callback styles are cleared before stopping, so no frames arrive during
            // release. Setting camera to null then makes pending posted work skip the requeue and
            // the result.
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        } catch (Exception ignored) {}
        try { camera.release(); } catch (Exception ignored) {}
        camera = null;
    }

    private void close() {
        // removeView detaches the overlay and runs onDetachedFromWindow. Without a FrameLayout
        // parent nothing is removed, but the camera is still released and the listener still hears
        // onClosed, which comes last.
        releaseCamera();
        if (getParent() instanceof FrameLayout) {
            ((FrameLayout) getParent()).removeView(this);
        }
        if (sActive == this) sActive = null;
        if (listener != null) listener.onClosed();
    }

    private void setStatus(String text) {
        status.setText(text);
    }

    private static boolean isRu() {
        // Read on every call, so each string follows the default locale at the moment it is built;
        // any language other than Russian gets English.
        return "ru".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

    private static String t(String ru, String en) {
        return isRu() ? ru : en;
    }

    private int dp(float dp) {
        // Rounded to the nearest pixel; at density 3, dp(44) is 132.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private RectF scanRect() {
        // The side is 72% of the shorter view side, kept between 220 and 460 dp and moved 8 dp
        // below center. A 1080x2220 view at density 3 gives 777.6 px, inside 660..1380, with left
        // 151.2 and top 745.2.
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        float side = Math.min(w, h) * 0.72f;
        side = Math.min(side, dp(460));
        side = Math.max(side, dp(220));
        float left = (w - side) / 2f;
        float top = (h - side) / 2f + dp(8);
        return new RectF(left, top, left + side, top + side);
    }

    /**
     * Draws with the overlay's own scanRect, so it must match the overlay's size; its MATCH_PARENT
     * layout keeps that true.
     */
    private final class FinderView extends View {
        FinderView(Activity activity) {
            super(activity);
            setWillNotDraw(false);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            RectF rect = scanRect();
            // The four bands tile the area outside the square without overlapping, so the shade
            // stays even and the square stays clear.
            dim.setStyle(Paint.Style.FILL);
            dim.setColor(Color.argb(118, 0, 0, 0));
            canvas.drawRect(0, 0, getWidth(), rect.top, dim);
            canvas.drawRect(0, rect.bottom, getWidth(), getHeight(), dim);
            canvas.drawRect(0, rect.top, rect.left, rect.bottom, dim);
            canvas.drawRect(rect.right, rect.top, getWidth(), rect.bottom, dim);

            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(dp(3));
            line.setColor(Color.WHITE);
            canvas.drawRoundRect(rect, dp(16), dp(16), line);

            line.setStrokeWidth(dp(7));
            line.setColor(Color.rgb(255, 189, 69));
            // Corner brackets are 16% of the side and drawn thicker, on top of the outline.
            float len = Math.min(rect.width(), rect.height()) * 0.16f;
            canvas.drawLine(rect.left, rect.top, rect.left + len, rect.top, line);
            canvas.drawLine(rect.left, rect.top, rect.left, rect.top + len, line);
            canvas.drawLine(rect.right, rect.top, rect.right - len, rect.top, line);
            canvas.drawLine(rect.right, rect.top, rect.right, rect.top + len, line);
            canvas.drawLine(rect.left, rect.bottom, rect.left + len, rect.bottom, line);
            canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - len, line);
            canvas.drawLine(rect.right, rect.bottom, rect.right - len, rect.bottom, line);
            canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - len, line);
        }
    }
}
