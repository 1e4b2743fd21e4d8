/* Stand-in for the phone's launcher: starts the app from its manifest's launcher entry, as a tap on its icon does.
   -Dlog=FILE first places FILE as the previous run's log. */
package dev.talretix.unofficial.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Puts the Downloads stand-in in MediaStore's place. */
    static DownloadsProvider downloads() {
        return Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);
    }

    /** Where the game leaves its log: home/logs/latest.log in the app's external files dir. */
    static File latestLog() {
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "home/logs/latest.log");
        log.getParentFile().mkdirs();
        return log;
    }

    /** Starts the activity of the app's launch intent, as the phone does. */
    static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void launch() throws Exception {
        DownloadsProvider downloads = downloads();
        String log = System.getProperty("log");
        if (log != null) {
            Files.copy(Paths.get(log), latestLog().toPath());
        }
        Activity activity = start().get();
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + (activity.isResumed() ? ", resumed" : ", not resumed"));
        for (DownloadsProvider.Entry entry : downloads.entries()) {
            System.out.println("\nDownloads/" + entry.file.getName() + " (" + entry.mimeType + "):\n" + entry.text());
        }
    }
}
