/*
 * Supplies the shared steps that both this entry point and CopyServiceTest reuse through static
 * imports. copyIntent builds the request, and start hands it to whichever service the package
 * manager resolves. runUntilEnded then polls CopyTask's static task registry while draining the
 * main looper, and runDelayed advances the fake clock. destination reads CopyTask's private base
 * path so the result can be inspected. Storage state must be set before start, and runUntilEnded
 * must come before runDelayed.
 */
package com.prisario.photores;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does Android's part for one start of the app: mounts external storage, sends the copy intent
 * for the type given as -Dtype to the service that the manifest names, runs the main looper until
 * the copy has ended and its notification is gone, and prints the copied files. Robolectric stands
 * in for Android. Run it with: mvn test -Dtest=CopyServiceStart -Dtype=sketch
 */
@RunWith(RobolectricTestRunner.class)
public class CopyServiceStart {

    static Intent copyIntent(String type) {
        // start resolves the service by this action, and the service reads the "type" extra to
        // pick the asset folder.
        return new Intent("com.prisario.action_copy_photo_res").putExtra("type", type);
    }

    /** Starts the service that the manifest resolves for the intent, as Android would. */
    static ServiceController<? extends Service> start(Intent intent) throws Exception {
        // resolveService returns null when no service matches the intent, so a wrong action ends
        // here with a NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        // Flags 0 and startId 1; later commands on the same controller pass higher ids.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until no task of these types is left, at most ten seconds. */
    static void runUntilEnded(String... types) throws InterruptedException {
        for (String type : types) {
            // Each round sleeps 10 ms, so 1000 rounds give about ten seconds per type, or about
            // twenty for two types. The sleep gives time to work that is not on the main looper,
            // and idle runs whatever is queued on it.
            for (int i = 0; i < 1000 && CopyTask.contains(type); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    /** Lets the second that a finished notification stays up pass. */
    static void runDelayed() {
        // idleFor moves Robolectric's clock forward and runs the messages due by then, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The type's destination folder, under the storage that CopyTask saw when it loaded. */
    static File destination(String type) throws ReflectiveOperationException {
        // The field is private and static, so it is opened by reflection and read with a null
        // receiver.
        Field basePath = CopyTask.class.getDeclaredField("BASE_PATH");
        basePath.setAccessible(true);
        return new File(basePath.get(null) + type);
    }

    @Test
    public void start() throws Exception {
        // sketch is used when no -Dtype is given.
        String type = System.getProperty("type", "sketch");
        // This must come before start; with unmounted storage the service only shows a toast and
        // copies nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(copyIntent(type));
        runUntilEnded(type);
        runDelayed();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Expected to print 0 once the delayed removal has run.
        System.out.println("notifications up: " + shadowOf(manager).size());
        // listFiles returns null when the folder was never created, which is printed as 0 files.
        File[] files = destination(type).listFiles();
        System.out.println("Photo_Res/" + type + "/ holds " + (files == null ? 0 : files.length) + " files:");
        for (int i = 0; files != null && i < files.length; i++) {
            System.out.println("  " + files[i].getName() + " (" + files[i].length() + " bytes)");
        }
    }
}
