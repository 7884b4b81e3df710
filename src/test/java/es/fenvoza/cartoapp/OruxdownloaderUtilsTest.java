package es.fenvoza.cartoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import es.fenvoza.cartoapp.utils.OruxdownloaderUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OruxdownloaderUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void registrationKeepsMapsAndPathsAligned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String a = temp.newFile("a.xml").getPath();
        String b = temp.newFile("b.xml").getPath();
        String c = temp.newFile("c.xml").getPath();

        OruxdownloaderUtils.registerMap("a", a, app);
        OruxdownloaderUtils.registerMap("b", b, app);
        OruxdownloaderUtils.registerMap("a", "other", app);
        OruxdownloaderUtils.registerMap("c", c, app);
        assertEquals(Arrays.asList("c", "b", "a"), OruxdownloaderUtils.getRegisteredMaps(app));
        assertEquals(Arrays.asList(c, b, a), OruxdownloaderUtils.getRegisteredPaths(app));

        OruxdownloaderUtils.deleteRegisteredMap("b", app);
        assertEquals(Arrays.asList("c", "a"), OruxdownloaderUtils.getRegisteredMaps(app));
        assertEquals(Arrays.asList(c, a), OruxdownloaderUtils.getRegisteredPaths(app));

        assertTrue(OruxdownloaderUtils.isMapRegistered("a", app));
        new File(a).delete();
        assertFalse(OruxdownloaderUtils.isMapRegistered("a", app));
        assertEquals(Collections.singletonList(c), OruxdownloaderUtils.getRegisteredPaths(app));
        assertFalse(OruxdownloaderUtils.isMapRegistered("b", app));
    }
}
