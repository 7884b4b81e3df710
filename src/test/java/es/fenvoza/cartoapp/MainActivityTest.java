package es.fenvoza.cartoapp;

import static es.fenvoza.cartoapp.TestSupport.snackbarText;
import static es.fenvoza.cartoapp.TestSupport.waitFor;
import static es.fenvoza.cartoapp.TestSupport.zipPackage;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.reciclador);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        assertEquals("Picos de Europa", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Granada", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void anEmptyAnswerShowsTheEmptyListMessage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.empty_list), snackbarText(activity));
    }
}
