/*
 * Robolectric tests for the upgrade service: each test starts it with a download id and folder,
 * fakes the DownloadManager completion broadcast, then checks the effect. A system upgrade must
 * start an activity, and a logo upgrade must copy logo.img into the partition file. start queues a
 * shadowed download whose status is fixed in advance and launches the service. complete broadcasts
 * the completion and runs the main looper. await polls, because the service finishes its work off
 * the test thread.
 */
package com.android.internal.upgrade;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static com.android.internal.upgrade.NetworkUpgradeService.LOGO_UPGRADE;
import static com.android.internal.upgrade.NetworkUpgradeService.SYSTEM_UPGRADE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NetworkUpgradeServiceTest {

    /**
     * The bytes put in logo.img; a successful logo upgrade must copy exactly these (4 bytes) into
     * the partition.
     */
    private static final byte[] LOGO = "logo".getBytes();

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same logo.partition property the shadow writeLogo writes to; if it is unset, new File
     * throws on null.
     */
    private final File partition = new File(System.getProperty("logo.partition"));
    /**
     * Kept so a test can restart or destroy the same service instance.
     */
    private ServiceController<NetworkUpgradeService> service;

    @Before
    public void setUp() throws Exception {
        // The partition lies outside the per-test temporary folder, so an earlier test's write
        // must be removed.
        partition.delete();
        Files.write(folder.newFile("logo.img").toPath(), LOGO);
    }

    private long start(String action, int status) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://localhost/x"));
        // The shadow reports this status when the download is queried, so no network is needed.
        shadowOf(request).setStatus(status);
        long id = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // download_id ties this start to one download, and download_path points at the folder
        // holding logo.img.
        Intent intent = new Intent(action).setComponent(NetworkUpgradeService.COMPONENT_NAME)
                .putExtra("download_id", id).putExtra("download_path", folder.getRoot().getPath());
        // Start id 1; the restart in the last test uses 2.
        service = Robolectric.buildService(NetworkUpgradeService.class, intent).create().startCommand(0, 1);
        return id;
    }

    private void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the queued main-looper work, including delivery of the broadcast, before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The service works on threads of its own: waits up to a second for a result.
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // 20 tries 50 ms apart give about one second; a null after that is how the negative tests
        // show that nothing happened.
        for (int i = 0; i < 20; i++) {
            T value = result.get();
            if (value != null) return value;
            Thread.sleep(50);
        }
        return null;
    }

    private void assertLogoWritten() throws Exception {
        // Waits for the full length so a half-written file is not read; on timeout, the byte
        // comparison below fails instead.
        await(() -> partition.length() == LOGO.length ? partition : null);
        assertArrayEquals(LOGO, Files.readAllBytes(partition.toPath()));
    }

    @Test
    public void systemDownloadStartsTheUpgradeScreen() throws Exception {
        long id = start(SYSTEM_UPGRADE, STATUS_SUCCESSFUL);
        complete(id);
        Intent screen = await(shadowOf(app)::getNextStartedActivity);
        assertEquals("com.netupgrade.intent.action.downloaded", screen.getAction());
        // An exact match, so NEW_TASK must be the only flag; a service context needs it to start
        // an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, screen.getFlags());
        assertEquals(id, screen.getLongExtra("download_id", -1));
        assertEquals(folder.getRoot().getPath(), screen.getStringExtra("download_path"));
    }

    @Test
    public void otherDownloadOrDestroyedServiceStartsNothing() throws Exception {
        long id = start(SYSTEM_UPGRADE, STATUS_SUCCESSFUL);
        // id + 1 was never queued, so this completion belongs to a download the service does not
        // track.
        complete(id + 1);
        assertNull(await(shadowOf(app)::getNextStartedActivity));
        // After destroy, even the matching id must start nothing.
        service.destroy();
        complete(id);
        assertNull(await(shadowOf(app)::getNextStartedActivity));
    }

    @Test
    public void logoDownloadIsWrittenToThePartition() throws Exception {
        complete(start(LOGO_UPGRADE, STATUS_SUCCESSFUL));
        assertLogoWritten();
    }

    @Test
    public void failedRemovedOrMissingLogoWritesNothing() throws Exception {
        // An array so the lambda can record an exception thrown on one of the service's threads.
        Throwable[] crash = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        // First case: the download reports failure.
        complete(start(LOGO_UPGRADE, STATUS_FAILED));
        long id = start(LOGO_UPGRADE, STATUS_SUCCESSFUL);
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        complete(id);
        // Third case: the download succeeds but the image file is gone.
        new File(folder.getRoot(), "logo.img").delete();
        complete(start(LOGO_UPGRADE, STATUS_SUCCESSFUL));
        // Passes only if no partition file and no crash appears within the wait.
        assertNull(await(() -> partition.exists() ? partition : crash[0]));
    }

    @Test
    public void startWithoutDownloadIdKeepsTheDownloadItHad() throws Exception {
        long id = start(LOGO_UPGRADE, STATUS_SUCCESSFUL);
        // A restart without download_id and with another path; the logo still comes from the first
        // folder, so the first id and path must be kept.
        service.withIntent(new Intent(LOGO_UPGRADE).putExtra("download_path", "/elsewhere")).startCommand(0, 2);
        complete(id);
        assertLogoWritten();
    }
}
