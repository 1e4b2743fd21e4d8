package dev.talretix.unofficial.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NativeActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The window the game runs in.
 *
 * <p>It also exports the crash log: at the start of a run it writes the
 * previous run's log and the reasons the process died to Downloads.
 */
public class HorizonActivity extends NativeActivity {

    /** Display name of the exported log in Downloads. */
    private static final String LAST_LOG = "Ferrite-last-log.txt";

    /** Whether the game asked for pointer capture; renewed when the window regains focus. */
    private volatile boolean wantsCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which starts the native game, so latest.log still holds the
        // previous run's log rather than this run's. The work is synchronous and delays the first
        // frame.
        exportLastLog();
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        // Lets the game draw into the display cutout area.
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        this.getWindow().setAttributes(attrs);
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The system may show the bars again when focus leaves, so the flags are reapplied.
            hideSystemBars();
            if (wantsCapture) {
                // Capture is lost with focus and can only be requested by a focused window, so it
                // is requested again here.
                setPointerCapture(true);
            }
        }
    }

    /* Pointer capture is requested on the UI thread. The request is remembered
       so it can be applied again when the window regains focus. */
    public void setPointerCapture(boolean capture) {
        // Stored before posting so a later focus change, or a queued runnable, applies the latest
        // request.
        wantsCapture = capture;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View decor = getWindow().getDecorView();
                /* Capture only when requested and a mouse is connected; otherwise release it. */
                if (wantsCapture && hasMouse()) {
                    decor.requestPointerCapture();
                } else {
                    decor.releasePointerCapture();
                }
            }
        });
    }

    private void exportLastLog() {
        StringBuilder report = new StringBuilder();
        report.append("Ferrite crash report, written when the app started again.\n\n");

        appendExitReasons(report);

        try {
            /* The log of the previous run. */
            File externalDir = getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable.
            File log = externalDir == null ? null : new File(externalDir, "home/logs/latest.log");
            report.append("\n== The game's log (home/logs/latest.log) ==\n");
            if (log == null || !log.isFile()) {
                report.append("(none: the last run ended before its log began)\n");
            } else {
                appendStream(report, new FileInputStream(log), 512 * 1024);
            }
        } catch (Exception e) {
            report.append("(could not read it: ").append(e).append(")\n");
        }

        report.append("\n== The system log (this app's lines) ==\n");
        try {
            /* Dumps the most recent 800 lines of logcat. */
            Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "800"});
            appendStream(report, logcat.getInputStream(), 512 * 1024);
        } catch (Exception e) {
            report.append("(could not read it: ").append(e).append(")\n");
        }

        writeToDownloads(report.toString());
    }

    /** Appends what the system recorded about how the last processes of this app ended. */
    private void appendExitReasons(StringBuilder report) {
        report.append("== How the last runs ended ==\n");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            /* The exit history is only available from Android 11 on. */
            report.append("(Android 10 doesn't say)\n");
            return;
        }
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(
                    getPackageName(), 0, 3);
            for (ApplicationExitInfo exit : exits) {
                report.append(exit).append('\n');
                int reason = exit.getReason();
                // The trace stream is read only for ANRs and native crashes.
                if (reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    /* The stack traces the OS took of the process before it died. */
                    InputStream trace = exit.getTraceInputStream();
                    if (trace != null) {
                        report.append("-- its report --\n");
                        appendStream(report, trace, 128 * 1024);
                    }
                }
            }
        } catch (Exception e) {
            report.append("(could not read them: ").append(e).append(")\n");
        }
    }

    /** Appends at most maxBytes of the stream, then closes it. */
    private static void appendStream(StringBuilder out, InputStream in, int maxBytes) throws IOException {
        try (in) {
            byte[] buffer = new byte[64 * 1024];
            ByteArrayOutputStream taken = new ByteArrayOutputStream();
            int total = 0;
            int n;
            // A read of 0 or -1 ends the loop. The bytes are decoded together, after it.
            while (total < maxBytes && (n = in.read(buffer)) > 0) {
                // The last chunk is trimmed to the limit: with 500 KiB taken, a 64 KiB read adds
                // only 12 KiB.
                int take = Math.min(n, maxBytes - total);
                taken.write(buffer, 0, take);
                total += take;
            }
            out.append(new String(taken.toByteArray(), StandardCharsets.UTF_8));
        }
        // The newline is added even when nothing was read, so the next section starts on its own
        // line.
        out.append('\n');
    }

    private void writeToDownloads(String text) {
        try {
            ContentResolver resolver = getContentResolver();
            /* Replace any copy left by an earlier run. */
            try {
                // Without this delete, insert would add a second entry instead of replacing the
                // old one, so the newest report could lose the fixed name.
                resolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[]{LAST_LOG});
            } catch (Exception ignored) {
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, LAST_LOG);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // If MediaStore refuses the entry, the report is dropped without notice.
            if (uri == null) return;
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out != null) out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            /* Losing the crash report must not lose the game with it. */
        }
    }

    private static boolean hasMouse() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && device.supportsSource(InputDevice.SOURCE_MOUSE)) {
                return true;
            }
        }
        return false;
    }

    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
