/*
 * Robolectric tests of the package list screen against the local map server, which lists the
 * archives zipped into a temp folder. They cover the rows shown, empty and unparseable answers,
 * updating from the toolbar item and by pulling the list down, the no-network case, and opening a
 * package from its row. An update installs a new adapter on the list, so the tests read
 * list.getAdapter() again on every poll instead of keeping one adapter.
 */
package es.fenvoza.cartoapp;

import static es.fenvoza.cartoapp.TestSupport.forgetSnackbars;
import static es.fenvoza.cartoapp.TestSupport.snackbarText;
import static es.fenvoza.cartoapp.TestSupport.waitFor;
import static es.fenvoza.cartoapp.TestSupport.zipPackage;
import static es.fenvoza.cartoapp.TestSupport.textOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        forgetSnackbars();
        // A fresh server per test serves only that test's temp folder, which starts empty.
        server = MapServer.start(served.getRoot(), 80);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void showsOneRowPerPackageOfTheService() throws Exception {
        zipPackage(served.getRoot(), "Picos de Europa", "Cantabria");
        zipPackage(served.getRoot(), "Sierra Nevada", "Granada");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = listShowing(activity, 2);
        // RecyclerView creates no child views until it is measured and laid out; a 480 by 800
        // layout leaves room for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        assertEquals("Picos de Europa", textOf(list.getChildAt(0), R.id.name));
        // Rows follow the service's order, and the description is the second text given to
        // zipPackage.
        assertEquals("Granada", textOf(list.getChildAt(1), R.id.description));
    }

    @Test
    public void anEmptyAnswerShowsTheEmptyListMessage() throws Exception {
        // Nothing is zipped, so the service answers with an empty list, which the screen reports
        // in a snackbar.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.empty_list), snackbarText(activity));
    }

    @Test
    public void anAnswerThatIsNoListShowsAnEmptyList() throws Exception {
        // The first list request gets an HTML body and the update gets an empty one; remove(0)
        // hands them out in that order.
        List<String> bodies = new ArrayList<>(List.of("<html>", ""));
        // The map server is stopped so this hand-made server can bind the same loopback port 80
        // that the app calls.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/rest/list", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bodies.remove(0).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.reciclador);
        waitFor(() -> activity.getString(R.string.empty_list).equals(snackbarText(activity)));

        // Kept to detect the new adapter, since the item count is zero both before and after the
        // update.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        waitFor(() -> list.getAdapter() != shown);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void theToolbarItemFetchesTheListAgain() throws Exception {
        zipPackage(served.getRoot(), "Picos de Europa", "Cantabria");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = listShowing(activity, 1);

        zipPackage(served.getRoot(), "Sierra Nevada", "Granada");
        shadowOf(activity).clickMenuItem(R.id.action_update);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void withoutNetworkTheToolbarItemOnlyShowsAMessage() throws Exception {
        zipPackage(served.getRoot(), "Picos de Europa", "Cantabria");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = listShowing(activity, 1);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the server stopped, the update only shows the message and
        // leaves the list alone.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop(0);
        shadowOf(activity).clickMenuItem(R.id.action_update);
        waitFor(() -> activity.getString(R.string.no_internet_connection).equals(snackbarText(activity)));
        // Idling a further second lets any delayed work run before checking that the single row is
        // still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void pullingTheListDownUpdatesItAndStopsTheSpinner() throws Exception {
        zipPackage(served.getRoot(), "Picos de Europa", "Cantabria");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = listShowing(activity, 1);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout);

        zipPackage(served.getRoot(), "Sierra Nevada", "Granada");
        // What the layout does at the end of a pull: the spinner shows and the listener is told
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();

        // The screen must both reload the list and turn the spinner off; if either is missing, the
        // wait times out.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && !refresh.isRefreshing());
    }

    @Test
    public void tappingARowOpensThePackage() throws Exception {
        File zip = zipPackage(served.getRoot(), "Sierra Nevada", "Granada");
        try (RandomAccessFile sparse = new RandomAccessFile(zip, "rw")) {
            // The archive is extended without writing data to 1610612736 bytes, which is 1.5 ×
            // 2^30, so the detail screen shows its size as "1.5 GB".
            sparse.setLength(1610612736L);
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = listShowing(activity, 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        list.getChildAt(0).performClick();
        // The row tap starts DetailActivity. Building it from the captured intent shows that the
        // package reaches the screen through that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, started).setup().get();

        assertEquals("Sierra Nevada", ((CollapsingToolbarLayout) detail.findViewById(R.id.collapser)).getTitle().toString());
        assertEquals("Granada", textOf(detail, R.id.description_text));
        assertEquals("1.5 GB", textOf(detail, R.id.size_text));
        assertEquals(detail.getString(R.string.not_downloaded_text), textOf(detail, R.id.stateText));
    }

    /** The list of the screen, once it shows that many rows. */
    private static RecyclerView listShowing(MainActivity activity, int rows) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.reciclador);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }
}
