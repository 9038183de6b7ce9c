/*
 * Checks the copy service's visible behaviour through the helpers of CopyServiceStart. Each test
 * starts from mounted storage and fires copy intents. It drives the looper until CopyTask no
 * longer lists the type, then checks the notification by id, the service's stopSelf, the toast and
 * the copied bytes against the bundled assets. Ids 2, 4 and 5 are the notifications these tests
 * see for sketch, frame_decoration and frame_collage.
 */
package com.prisario.photores;

import static com.prisario.photores.CopyServiceStart.copyIntent;
import static com.prisario.photores.CopyServiceStart.destination;
import static com.prisario.photores.CopyServiceStart.runDelayed;
import static com.prisario.photores.CopyServiceStart.runUntilEnded;
import static com.prisario.photores.CopyServiceStart.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import photo.decoration.photores.R;

@RunWith(RobolectricTestRunner.class)
public class CopyServiceTest {

    private Application app;
    /**
     * Robolectric's record of posted notifications, looked up by id after each step.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void assertCopiedWhole(String type) throws Exception {
        String[] names = app.getAssets().list(type);
        // Guards against a missing asset folder, which would otherwise let the loop pass with
        // nothing compared.
        assertTrue(names.length > 0);
        for (String name : names) {
            try (InputStream in = app.getAssets().open(type + "/" + name)) {
                // The file name is the failure message, so a mismatch names the file that differs.
                assertArrayEquals(name, in.readAllBytes(), Files.readAllBytes(new File(destination(type), name).toPath()));
            }
        }
    }

    @Test
    public void copiesTypeUnderItsNotificationAndStops() throws Exception {
        var service = start(copyIntent("sketch"));
        // The notification is already up right after startCommand, before the looper has run.
        assertNotNull(notifications.getNotification(2));
        runUntilEnded("sketch");
        // It stays up after the task has ended and is only removed once the delay has passed.
        assertNotNull(notifications.getNotification(2));
        runDelayed();
        assertNull(notifications.getNotification(2));
        assertCopiedWhole("sketch");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void skipsFilesAlreadyThere() throws Exception {
        // A file with made-up content stands in the way, so the test can tell whether the copy
        // overwrote it.
        File kept = new File(destination("element"), "element_1.png");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "kept".getBytes());
        start(copyIntent("element"));
        runUntilEnded("element");
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath())));
        // element_3.png shows that the other files were still copied around the skipped one.
        assertTrue(new File(destination("element"), "element_3.png").exists());
    }

    @Test
    public void unmountedStorageToastsAndCopiesNothing() throws Exception {
        // Overrides the mounted state from setUp; it has to happen before start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start(copyIntent("oilpainting"));
        runUntilEnded("oilpainting");
        assertEquals("Mobile phone sdcard does not exist", ShadowToast.getTextOfLatestToast());
        // Not even the destination folder is created.
        assertFalse(destination("oilpainting").exists());
    }

    @Test
    public void cancelControlCancelsItsOwnTypeOnly() throws Exception {
        var service = start(copyIntent("frame_decoration"));
        // The second type goes to the same service instance with startId 2, so both tasks run at
        // once.
        service.withIntent(copyIntent("frame_collage")).startCommand(0, 2);

        FrameLayout parent = new FrameLayout(app);
        // The notification's RemoteViews are inflated into a throwaway parent so its cancel
        // control can be clicked.
        notifications.getNotification(4).contentView.apply(app, parent)
                .findViewById(R.id.content_view_cancel).performClick();
        // The click fires a service intent, which Robolectric only records, so it is taken from
        // the queue and checked for the cancelled type.
        var exit = shadowOf(app).getNextStartedService();
        assertEquals("frame_decoration", exit.getStringExtra("type"));
        // Delivered by hand with startId 3, as Robolectric does not route it to the running
        // service.
        service.withIntent(exit).startCommand(0, 3);
        assertNull(notifications.getNotification(4));
        // Only the cancelled type's notification goes; frame_collage's stays.
        assertNotNull(notifications.getNotification(5));

        // frame_decoration is included in case the cancelled task is still listed in CopyTask.
        runUntilEnded("frame_decoration", "frame_collage");
        runDelayed();
        assertCopiedWhole("frame_collage");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Starting the cancelled type again with startId 4 must give a fresh, complete copy, so
        // cancelling leaves nothing behind that blocks a new run.
        service.withIntent(copyIntent("frame_decoration")).startCommand(0, 4);
        assertNotNull(notifications.getNotification(4));
        runUntilEnded("frame_decoration");
        assertCopiedWhole("frame_decoration");
    }
}
