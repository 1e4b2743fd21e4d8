/*
 * Robolectric tests that start the app through Launcher, as a tap on its icon would, and check
 * what HorizonActivity does while starting and running. They cover the full-screen layout under
 * the display cutout, a plain-text report in Downloads built from the previous run's log and the
 * recorded process exits, and pointer capture that follows both the game's requests and window
 * focus. Launcher.downloads registers DownloadsProvider under MediaStore's authority before each
 * start, so the report lands among its entries, which the report helper reads back under the
 * activity's LAST_LOG name. The ActivityManager and InputManager shadows supply the exit records
 * and a mouse.
 */
package dev.talretix.unofficial.android;

import static android.app.ApplicationExitInfo.REASON_ANR;
import static android.app.ApplicationExitInfo.REASON_CRASH;
import static android.app.ApplicationExitInfo.REASON_CRASH_NATIVE;
import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HorizonActivityTest {

    /** The six flags of hideSystemBars. */
    private static final int HIDDEN_BARS = 0x1706;

    @Test
    public void startsFromTheLauncherFullScreenUnderTheCutout() throws Exception {
        Activity activity = Launcher.start().get();
        assertTrue(activity instanceof HorizonActivity && activity.isResumed());
        // Masking keeps only the bits of HIDDEN_BARS, so the check needs all of them set and
        // ignores any other visibility flags.
        assertEquals(HIDDEN_BARS, activity.getWindow().getDecorView().getSystemUiVisibility() & HIDDEN_BARS);
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void exportsTheLastRunsLogExitsAndTheirTracesToDownloads() throws Exception {
        DownloadsProvider downloads = Launcher.downloads();
        // The log and the exit records must exist before Launcher.start, since the report is
        // written while the activity starts.
        Files.write(Launcher.latestLog().toPath(), "the previous run's log".getBytes(UTF_8));
        List<ApplicationExitInfo> exits = Arrays.asList(exit(REASON_CRASH, "crash trace"),
                exit(REASON_ANR, "ANR trace"), exit(REASON_CRASH_NATIVE, "native trace"));
        exits.forEach(shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                ::addApplicationExitInfo);
        Launcher.start();
        String report = report(downloads);
        assertTrue(report.contains("the previous run's log"));
        exits.forEach(exit -> assertTrue(report.contains(exit.toString())));
        // Every exit's toString appears, but only the ANR and native-crash traces are copied; the
        // Java crash's trace must stay out.
        assertTrue(report.contains("ANR trace") && report.contains("native trace"));
        assertFalse(report.contains("crash trace"));
    }

    @Test
    public void eachStartReplacesTheReportAndCutsTheLogAt512KiB() throws Exception {
        DownloadsProvider downloads = Launcher.downloads();
        Launcher.start();
        // With no latest.log yet, a report is still written, holding this placeholder line instead
        // of a log.
        assertTrue(report(downloads).contains("(none: the last run ended before its log began)"));
        byte[] log = new byte[600 * 1024];
        Arrays.fill(log, (byte) '#');
        // 0xC3 0xA9 is the UTF-8 encoding of é, placed at 65535 and 65536 so that it straddles the
        // 64 KiB mark; the é check fails if decoding breaks the pair there.
        log[65535] = (byte) 0xC3;
        log[65536] = (byte) 0xA9;
        Files.write(Launcher.latestLog().toPath(), log);
        // report() must still find exactly one entry under the name, and it must hold the new log,
        // so this start has to remove the first report rather than add a numbered copy beside it.
        Launcher.start();
        String report = report(downloads);
        assertTrue(report.contains("\u00e9"));
        // The log is 614400 bytes and the report keeps 524288 of them, including the é pair, so
        // 524288 - 2 = 524286 '#' remain. The kept bytes must include offset 65535, which the last
        // 512 KiB, starting at 90112, do not. The count also needs the rest of the report to hold
        // no '#'.
        assertEquals(512 * 1024 - 2, report.chars().filter(c -> c == '#').count());
    }

    @Test
    public void capturesTheMouseOnlyWhenAskedAndOneIsConnected() throws Exception {
        HorizonActivity game = (HorizonActivity) Launcher.start().get();
        View decor = game.getWindow().getDecorView();
        game.setPointerCapture(true);
        // idleMainLooper runs any work queued on the main looper before each check.
        idleMainLooper();
        // No mouse is connected yet, so the request must not take the capture.
        assertFalse(decor.hasPointerCapture());
        connectMouse();
        game.setPointerCapture(true);
        idleMainLooper();
        assertTrue(decor.hasPointerCapture());
        game.setPointerCapture(false);
        idleMainLooper();
        assertFalse(decor.hasPointerCapture());
    }

    @Test
    public void regainingFocusHidesTheBarsAndCapturesAgainWhileTheGameWantsIt() throws Exception {
        ActivityController<? extends Activity> controller = Launcher.start();
        HorizonActivity game = (HorizonActivity) controller.get();
        View decor = game.getWindow().getDecorView();
        connectMouse();
        game.setPointerCapture(true);
        // Clearing the visibility first means the later check proves that regaining focus hid the
        // bars again.
        decor.setSystemUiVisibility(0);
        controller.windowFocusChanged(false);
        idleMainLooper();
        // Losing focus drops the capture even though the game still wants it.
        assertFalse(decor.hasPointerCapture());
        controller.windowFocusChanged(true);
        idleMainLooper();
        assertTrue(decor.hasPointerCapture());
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);
        game.setPointerCapture(false);
        // Once the game stops asking, a loss and regain of focus must not capture again.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        idleMainLooper();
        assertFalse(decor.hasPointerCapture());
    }

    private static ApplicationExitInfo exit(int reason, String trace) {
        return ApplicationExitInfoBuilder.newBuilder().setReason(reason)
                .setTraceInputStream(new ByteArrayInputStream(trace.getBytes(UTF_8))).build();
    }

    /** The text of the one entry under the report's name. */
    private static String report(DownloadsProvider downloads) throws Exception {
        // LAST_LOG is read from HorizonActivity by reflection, so the test never copies the
        // display name.
        String name = ReflectionHelpers.getStaticField(HorizonActivity.class, "LAST_LOG");
        List<DownloadsProvider.Entry> found = downloads.entries().stream()
                .filter(entry -> entry.file.getName().equals(name)).collect(Collectors.toList());
        // Exactly one entry must carry the name; DownloadsProvider gives a later insert with the
        // same name a numbered name instead.
        assertEquals(1, found.size());
        assertEquals("text/plain", found.get(0).mimeType);
        return found.get(0).text();
    }

    private static void connectMouse() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
                .addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setSources(InputDevice.SOURCE_MOUSE).build());
    }
}
