package es.fenvoza.cartoapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import es.fenvoza.cartoapp.dto.MapPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: the main looper run until a condition holds, packages written for the map server. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Forgets the snackbar that an earlier test left showing: the support library keeps it in a static queue,
     * which a new app process would start empty, and a new snackbar waits behind it for ever.
     */
    static void forgetSnackbars() throws ReflectiveOperationException {
        Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** Runs the main looper (the app's callbacks, broadcasts and delayed tasks) until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** Writes a ZIP package with a folder, a file in a subfolder and the map file, and its description, into the served folder. */
    static File zipPackage(File folder, String name, String description) throws IOException {
        File zip = new File(folder, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("capas/"));
            out.putNextEntry(new ZipEntry("capas/relieve/leyenda.txt"));
            out.write(description.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(name + ".otrk2.xml"));
            out.write(("<map>" + name + "</map>").getBytes(StandardCharsets.UTF_8));
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".txt"))) {
            out.write(description.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    /** The text of the snackbar shown in the activity, or null. */
    static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String textOf(Activity activity, int id) {
        return textOf(activity.getWindow().getDecorView(), id);
    }

    static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A package as the list's JSON gives it. */
    static MapPackage map(String name, String extension, boolean thumbnail) {
        return new Gson().fromJson("{\"name\":\"" + name + "\",\"description\":\"Mapa\",\"url\":\"http://downloads.example/cartoapp/rest/download/"
                + name + "\",\"fileSize\":1000,\"fileExtension\":\"" + extension + "\",\"thumbnail\":" + thumbnail + "}", MapPackage.class);
    }

    /** The package's screen, started as the list starts it. */
    static DetailActivity open(MapPackage map) {
        return Robolectric.buildActivity(DetailActivity.class,
                DetailActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), map)).setup().get();
    }
}
