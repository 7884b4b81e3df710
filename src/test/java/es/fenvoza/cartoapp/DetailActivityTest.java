/*
 * Robolectric tests of the package detail screen: the thumbnail it fetches from the local map
 * server, the share and about items of its right-hand drawer, and the state line. The state line
 * depends on the map registry, on whether the registered file still exists, and on whether
 * DownloadService is running and which package it is processing. Each test opens the screen
 * through TestSupport.open with a package built by TestSupport.map.
 */
package es.fenvoza.cartoapp;

import static es.fenvoza.cartoapp.TestSupport.forgetSnackbars;
import static es.fenvoza.cartoapp.TestSupport.map;
import static es.fenvoza.cartoapp.TestSupport.open;
import static es.fenvoza.cartoapp.TestSupport.snackbarText;
import static es.fenvoza.cartoapp.TestSupport.textOf;
import static es.fenvoza.cartoapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import es.fenvoza.cartoapp.dto.MapPackage;
import es.fenvoza.cartoapp.network.DownloadService;
import es.fenvoza.cartoapp.utils.OruxdownloaderUtils;

import java.io.File;
import java.util.Collections;

import mapserver.MapServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // Runs before every test, so snackbar checks never see a message recorded by an earlier
        // test.
        forgetSnackbars();
    }

    @Test
    public void showsTheThumbnailOfThePackage() throws Exception {
        // The server serves the sample stubs folder, and the thumbnail is fetched from it. It is
        // stopped in finally so the port is free for the next test even when an assertion fails.
        HttpServer server = MapServer.start(new File("stubs/sample"), 80);
        try {
            DetailActivity detail = open(map("Sierra Nevada", "zip", true));
            ImageView image = (ImageView) detail.findViewById(R.id.image_paralax);

            // The image loads asynchronously, so the test polls until a bitmap has replaced
            // whatever drawable was there. The sample thumbnail is 64 pixels wide.
            waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
            assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharesTheNameAndUrlFromTheDrawer() throws Exception {
        DetailActivity detail = open(map("Sierra Nevada", "zip", false));
        openDrawer(detail);
        detail.findViewById(R.id.item_share).performClick();

        // Sharing wraps an ACTION_SEND intent in a chooser. The shared text is the map's name
        // followed by its download address on the service.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Nombre del mapa: Sierra Nevada\n URL: http://downloads.example/cartoapp/rest/download/Sierra Nevada",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutClosesTheDrawerAndOpensTheAboutScreen() throws Exception {
        DetailActivity detail = open(map("Sierra Nevada", "zip", false));
        DrawerLayout drawer = openDrawer(detail);

        detail.findViewById(R.id.item_about).performClick();

        // The drawer closes by an animation that only advances when computeScroll runs, so each
        // poll goes through slid until the END drawer reports closed.
        waitFor(() -> !slid(drawer).isDrawerOpen(GravityCompat.END));
        Intent about = shadowOf(detail).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Building the About screen from the captured intent shows that this intent really
        // launches it and that its layout inflates.
        Robolectric.buildActivity(AboutActivity.class, about).setup();
    }

    @Test
    public void theStateFollowsRegistrationAndDownload() throws Exception {
        MapPackage map = map("Sierra Nevada", "zip", false);
        // Registering an existing file under the map's name makes a newly opened screen report the
        // map as installed.
        File installed = temp.newFile("Sierra Nevada.otrk2.xml");
        OruxdownloaderUtils.registerMap(map.getName(), installed.getPath(), app);
        assertEquals(app.getString(R.string.installed_text), textOf(open(map), R.id.stateText));

        // With the file deleted, the same registration reads as not downloaded, and opening the
        // screen also drops the name from the registered maps.
        installed.delete();
        assertEquals(app.getString(R.string.not_downloaded_text), textOf(open(map), R.id.stateText));
        assertFalse(OruxdownloaderUtils.getRegisteredMaps(app).contains(map.getName()));

        // Robolectric's ActivityManager now lists DownloadService as running, with a different
        // package marked as processing. This screen stays not downloaded, and its FAB only shows
        // the wait-for-download message instead of starting a second download.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        OruxdownloaderUtils.setMapProcessing("Picos de Europa", app);
        DetailActivity other = open(map);
        assertEquals(app.getString(R.string.not_downloaded_text), textOf(other, R.id.stateText));
        other.findViewById(R.id.fab).performClick();
        waitFor(() -> app.getString(R.string.wait_for_download_message).equals(snackbarText(other)));

        // Once the processing package is this one, the screen shows it as downloading and disables
        // the FAB.
        OruxdownloaderUtils.setMapProcessing(map.getName(), app);
        DetailActivity detail = open(map);
        assertEquals(app.getString(R.string.downloading_text), textOf(detail, R.id.stateText));
        assertFalse(detail.findViewById(R.id.fab).isEnabled());
    }

    /** Opens the right-hand drawer from the toolbar. */
    private static DrawerLayout openDrawer(DetailActivity detail) throws InterruptedException {
        DrawerLayout drawer = (DrawerLayout) detail.findViewById(R.id.drawer_layout);
        // The toolbar's settings item is what opens the drawer.
        shadowOf(detail).clickMenuItem(R.id.action_settings);
        waitFor(() -> slid(drawer).isDrawerOpen(GravityCompat.END));
        return drawer;
    }

    /** Moves the drawer's slide on, as drawing the screen does. */
    private static DrawerLayout slid(DrawerLayout drawer) {
        drawer.computeScroll();
        return drawer;
    }
}
