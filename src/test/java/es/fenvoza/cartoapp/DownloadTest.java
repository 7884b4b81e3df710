/*
 * Robolectric tests of downloading and installing a package. A tap on the detail screen's FAB
 * checks the network and wifi, lists the storages in a dialog and asks for the storage
 * permissions; then the screen requests DownloadService, which the tests build and run by hand.
 * The service downloads the archive from the local map server, unpacks it into the maps viewer's
 * mapfiles folder, registers the map and broadcasts each step, and the screen's state line follows
 * those broadcasts. Before each test the device gets an internal storage with that folder, known
 * free space, wifi on and the write permission. After each test the server stops and both folders
 * the service writes under the storage are deleted.
 */
package es.fenvoza.cartoapp;

import static es.fenvoza.cartoapp.TestSupport.forgetSnackbars;
import static es.fenvoza.cartoapp.TestSupport.map;
import static es.fenvoza.cartoapp.TestSupport.open;
import static es.fenvoza.cartoapp.TestSupport.snackbarText;
import static es.fenvoza.cartoapp.TestSupport.textOf;
import static es.fenvoza.cartoapp.TestSupport.waitFor;
import static es.fenvoza.cartoapp.TestSupport.zipPackage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import es.fenvoza.cartoapp.business.DecompresserTask;
import es.fenvoza.cartoapp.network.DownloadService;
import es.fenvoza.cartoapp.utils.OruxdownloaderUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mapserver.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The FAB of the package screen downloads the package from the map server and installs it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** The device's internal storage, as the storage list finds it under /storage. */
    private static final File STORAGE = new File("/storage/emulated/0");
    /**
     * Installed maps land here. Removing its oruxmaps parent makes the app treat the maps viewer
     * as absent.
     */
    private static final File MAPFILES = new File(STORAGE, "oruxmaps/mapfiles");

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started by layOutTheDevice and stopped by clearTheDevice for each test.
     */
    private HttpServer server;

    /** The host's part: storage with the maps viewer's folder, 10 of 30 GB free, wifi on, the write permission. */
    @Before
    public void layOutTheDevice() throws Exception {
        forgetSnackbars();
        // Needed every time, because clearTheDevice deletes the whole oruxmaps folder after each
        // test.
        MAPFILES.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        // The counts are blocks: total, free and available. Robolectric's StatFs shadow uses
        // 4096-byte blocks, so 7864320 blocks are 32212254720 bytes, 30 × 2^30, and 2621440 blocks
        // are 10 × 2^30. These are the "10 de 30 GB" the storage row must show.
        ShadowStatFs.registerStats(STORAGE, 7864320, 2621440, 2621440);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // Granted by default; the first test revokes it to see the screen ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server serves this test's temp folder, so only archives the test zips there can be
        // downloaded.
        server = MapServer.start(served.getRoot(), 80);
    }

    @After
    public void clearTheDevice() throws Exception {
        server.stop(0);
        // Both folders sit under the fixed storage path, outside any JUnit temp folder. Without
        // this, the next test would find earlier maps and archives.
        delete(new File(STORAGE, "oruxmaps"));
        delete(new File(STORAGE, "Oruxdownloader"));
    }

    @Test
    public void theFabDownloadsAndInstallsThePackage() throws Exception {
        // Another package's screen is opened first, so the test can check afterwards that the
        // install only changes the screen of the package it concerns.
        zipPackage(served.getRoot(), "Sierra Nevada", "Granada");
        DetailActivity other = open(map("Picos de Europa", "zip", false));
        DetailActivity detail = open(map("Sierra Nevada", "zip", false));

        detail.findViewById(R.id.fab).performClick();
        // The FAB opens a dialog listing the storages. Row 0 is the internal storage set up in
        // layOutTheDevice.
        ListView storages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.modalListView);
        View row = storages.getAdapter().getView(0, null, storages);
        assertEquals("Almacenamiento interno", textOf(row, R.id.storageTitle));
        assertEquals("10 de 30 GB", textOf(row, R.id.freeSpace));
        assertEquals(STORAGE.getPath(), textOf(row, R.id.path));

        // With write permission denied, choosing the storage requests both read and write
        // permissions and starts no service.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storages.performItemClick(row, 0, 0);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(detail).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storages.performItemClick(row, 0, 0);
        // The screen only asks for the service to start; here it is built from that intent and
        // started.
        runDownloadService();

        // The screen learns each step through broadcasts: DOWNLOADED, then INSTALLED, both
        // successful.
        waitFor(() -> app.getString(R.string.installed_text).equals(textOf(detail, R.id.stateText)));
        assertEquals(List.of(DownloadService.ACTION_DOWNLOADED + " true", DownloadService.ACTION_INSTALLED + " true"), broadcasts());
        assertEquals("<map>Sierra Nevada</map>",
                new String(Files.readAllBytes(new File(MAPFILES, "Sierra Nevada/Sierra Nevada.otrk2.xml").toPath())));
        // Folders inside the archive are kept when it is unpacked.
        assertTrue(new File(MAPFILES, "Sierra Nevada/capas/relieve/leyenda.txt").isFile());
        assertEquals("another package's screen keeps its state", app.getString(R.string.not_downloaded_text), textOf(other, R.id.stateText));
        // The download folder is empty once the archive has been unpacked.
        assertEquals(0, new File(STORAGE, "Oruxdownloader").list().length);
        assertFalse("the archive is removed, not moved to the working folder",
                Arrays.stream(new File("").getAbsoluteFile().list()).anyMatch(name -> name.startsWith("Sierra Nevada.zip")));
        assertTrue(OruxdownloaderUtils.isMapRegistered("Sierra Nevada", app));
        assertTrue(detail.findViewById(R.id.fab).isEnabled());
        // The service's notification with id 1 carries the installed title.
        assertEquals(app.getString(R.string.notification_installed_text), shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).extras.getString("android.title"));
    }

    @Test
    public void theFabChecksNetworkAndWifiFirst() throws Exception {
        // The controller is kept so the screen can be paused and resumed, as happens on returning
        // from the wifi settings.
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class,
                DetailActivity.getLaunchIntent(app, map("Sierra Nevada", "zip", false))).setup();
        DetailActivity detail = controller.get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the FAB only shows a snackbar and opens no dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        detail.findViewById(R.id.fab).performClick();
        waitFor(() -> app.getString(R.string.no_internet_connection).equals(snackbarText(detail)));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With wifi off the FAB asks first; the positive button goes on to the storage list
        // anyway.
        wifi.setWifiEnabled(false);
        detail.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button handling is posted to the main looper, so the looper is idled before
        // checking what opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.modalListView));

        detail.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.android.settings.wifi.WifiSettings", settings.getComponent().getClassName());
        wifi.setWifiEnabled(true);
        // Resuming with wifi on brings the screen on to the storage list without another tap.
        controller.pause().resume();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.modalListView));
    }

    @Test
    public void twoQueuedDownloadsInstallEachItsOwnPackage() throws Exception {
        zipPackage(served.getRoot(), "Sierra Nevada", "Granada");
        zipPackage(served.getRoot(), "Picos de Europa", "Cantabria");
        // One service instance receives both starts directly, so the second arrives while the
        // first may still be working. Each intent carries its own package and the storage root.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();

        for (String name : new String[] {"Sierra Nevada", "Picos de Europa"}) {
            service.get().onStartCommand(new Intent(app, DownloadService.class).putExtra(DetailActivity.EXTRA_MAP,
                    map(name, "zip", false)).putExtra(DetailActivity.EXTRA_FILE, STORAGE), 0, 0);
        }
        // Four broadcasts: a DOWNLOADED and an INSTALLED for each of the two packages.
        waitFor(() -> broadcasts().size() == 4);
        assertTrue(OruxdownloaderUtils.isMapRegistered("Sierra Nevada", app));
        assertTrue(OruxdownloaderUtils.isMapRegistered("Picos de Europa", app));
        // A package is no longer marked as processing once its install has finished.
        assertFalse(OruxdownloaderUtils.isMapProcessing("Sierra Nevada", app));
    }

    @Test
    public void failuresShowInThePackageState() throws Exception {
        zipPackage(served.getRoot(), "Sierra Nevada", "Granada");
        byte[] cutShort = Files.readAllBytes(zipPackage(served.getRoot(), "Roto", "Roto").toPath());
        // cut two bytes into the map file's data, after the first files are unpacked
        int cut = new String(cutShort, StandardCharsets.ISO_8859_1).indexOf("Roto.otrk2.xml") + 16;
        // The truncated bytes replace the served Roto archive, so its download succeeds and only
        // unpacking fails.
        Files.write(new File(served.getRoot(), "Roto.zip").toPath(), Arrays.copyOf(cutShort, cut));

        // Without the viewer's oruxmaps folder, the install stops with the no-viewer state.
        delete(new File(STORAGE, "oruxmaps"));
        DetailActivity noViewer = open(map("Sierra Nevada", "zip", false));
        startDownload(noViewer);
        waitFor(() -> app.getString(R.string.no_oruxmaps).equals(textOf(noViewer, R.id.stateText)));

        MAPFILES.mkdirs();
        // The server has no archive under this name, so the failure happens at the download step.
        DetailActivity missing = open(map("Ninguno", "zip", false));
        startDownload(missing);
        waitFor(() -> app.getString(R.string.download_error_text).equals(textOf(missing, R.id.stateText)));

        DetailActivity broken = open(map("Roto", "zip", false));
        startDownload(broken);
        waitFor(() -> app.getString(R.string.install_error_text).equals(textOf(broken, R.id.stateText)));
        // A failed install still leaves the download folder empty, and the toast starts with the
        // install error text.
        assertEquals(0, new File(STORAGE, "Oruxdownloader").list().length);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al instalar el mapa."));
    }

    @Test
    public void unpacksARarPackage() throws Exception {
        // DecompresserTask is run directly with a parent path rather than through the service, so
        // a temp folder can serve as the storage root.
        File parent = served.newFolder("storage");
        new File(parent, "Oruxdownloader").mkdirs();
        // The archive goes where the service would have downloaded it: the Oruxdownloader folder
        // under the storage root.
        Files.copy(new File("stubs/sample/Picos de Europa.rar").toPath(), new File(parent, "Oruxdownloader/Picos de Europa.rar").toPath());
        List<String> result = new ArrayList<>();

        DecompresserTask task = new DecompresserTask("Picos de Europa", "rar", parent.getPath(), app);
        // The delegate receives the success flag and the path of the unpacked .otrk2.xml file.
        task.delegate = (success, outputPath) -> result.add(success + " " + outputPath);
        task.execute();

        waitFor(() -> !result.isEmpty());
        File unpacked = new File(parent, "oruxmaps/mapfiles/Picos de Europa/Picos de Europa.otrk2.xml");
        assertEquals("true " + unpacked.getPath(), result.get(0));
        assertTrue(new String(Files.readAllBytes(unpacked.toPath())).contains("<MapName>Picos de Europa</MapName>"));

        byte[] damaged = Files.readAllBytes(new File("stubs/sample/Picos de Europa.rar").toPath());
        // Flipping one bit of the sample archive makes it fail its check. The task then reports
        // false with a null path.
        damaged[0x60] ^= 1;
        Files.write(new File(parent, "Oruxdownloader/Roto.rar").toPath(), damaged);
        task = new DecompresserTask("Roto", "rar", parent.getPath(), app);
        task.delegate = (success, outputPath) -> result.add(success + " " + outputPath);
        task.execute();
        waitFor(() -> result.size() == 2);
        assertEquals("a file that fails its check is no install", "false null", result.get(1));
    }

    /** A tap on the FAB and on the storage, then the service that the screen asked for. */
    private void startDownload(DetailActivity detail) {
        detail.findViewById(R.id.fab).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.modalListView)).performItemClick(null, 0, 0);
        runDownloadService();
    }

    private void runDownloadService() {
        // Takes the service intent the screen requested from Robolectric's queue and builds and
        // starts the service from it.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        // Each broadcast becomes its action extra followed by its success flag, for example
        // ACTION_DOWNLOADED followed by " true".
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent.add(intent.getStringExtra(DownloadService.EXTRA_ACTION) + " " + intent.getBooleanExtra(DownloadService.EXTRA_SUCCESS, false));
        }
        return sent;
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
