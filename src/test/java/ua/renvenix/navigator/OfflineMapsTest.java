/*
 * Tests OfflineMapManager and NavpackBinaryPreflightValidator against region packs published under
 * the route.stub.files and route.stub.dir directories. Each manager publishes state through
 * states::add, and after() polls that list until the expected number of new publishes arrives,
 * then returns the newest regions object. The cases cover map jobs refused through the bridge,
 * SHA-256 checks, and serving limited to one revision. They also cover trip pins that delay
 * activation, rollback after a load failure, and header checks on the binary pack format.
 */
package ua.renvenix.navigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ua.renvenix.navigator.stub.RouteServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class OfflineMapsTest {
    private static final String CITY = "odesa_city";
    private static final String OBLAST = "odesa_oblast";
    // Revisions pinned by src/main/assets/offline_maps/catalog.json.
    private static final String CITY_NEW = "pack-v2-5f5f71786789eb30ad989a33c2b73aa4";
    private static final String CITY_OLD = "pack-v2-cb0431f4610d4ecf9017255399556b2b";
    private static final String OBLAST_REV = "pack-v2-201b809c110fa6276b846e30aa13870c";
    private static final String ORIGIN = "https://appassets.androidplatform.net/offline-maps/";

    /**
     * Synchronized because the manager publishes from background work while the test thread polls
     * size().
     */
    private final List<JSONObject> states = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private OfflineMapManager manager;

    @After
    public void stopManager() {
        // Shuts down the manager's background work so it cannot run on into the next test.
        if (manager != null) manager.shutdown();
    }

    @Test
    public void mapJobsThroughTheBridgeStopAtTheLicence() throws Exception {
        AppHost host = AppHost.launch();
        JSONObject regions = new JSONObject((String) host.call("getOfflineMapState")).getJSONObject("regions");
        assertEquals(2, regions.length());
        for (String id : new String[] {CITY, OBLAST}) {
            assertFalse(regions.getJSONObject(id).getBoolean("installed"));
            assertEquals("not_installed", regions.getJSONObject(id).getString("status"));
        }

        // The bridge answers false and shows a toast instead of starting a job, so busy stays
        // false and no region can be loaded.
        assertEquals(false, host.call("installOfflineMap", CITY));
        assertEquals("Спочатку увійдіть через Telegram, щоб завантажити карту.", ShadowToast.getTextOfLatestToast());
        assertFalse(new JSONObject((String) host.call("getOfflineMapState")).getBoolean("busy"));
        assertEquals(false, host.call("setLoadedMapRegion", CITY));
    }

    @Test
    public void installVerifiesEveryFileAndServesOnlyTheServingRevision() throws Exception {
        newManager();
        // Allows activation before installing, so a finished install can become serving without
        // waiting.
        after(manager::allowActivationAndReleaseStaleTrips);
        // Same size, one byte changed: only the catalog's SHA-256 can tell.
        Path served = Paths.get(System.getProperty("route.stub.dir"), "www", "navigator-maps/v1", CITY, CITY_NEW,
                "odesa_city.json");
        byte[] original = Files.readAllBytes(served);
        byte[] tampered = original.clone();
        // Flipping the low bit of one byte keeps the length, so a size check passes and only the
        // hash differs.
        tampered[tampered.length - 2] ^= 1;
        try {
            Files.write(served, tampered);
            JSONObject city = install(CITY).getJSONObject(CITY);
            assertFalse(city.getBoolean("installed"));
            assertEquals("error", city.getString("status"));
            assertEquals("install_failed", city.getString("error"));
        } finally {
            // The served file is restored even when an assertion fails, because later installs
            // read it.
            Files.write(served, original);
        }

        JSONObject oblast = install(OBLAST).getJSONObject(OBLAST);
        assertEquals("installed", oblast.getString("status"));
        assertEquals(OBLAST_REV, oblast.getString("servingRevision"));
        WebResourceResponse pack = manager.openInstalledMap(Uri.parse(ORIGIN + OBLAST + "/" + OBLAST_REV
                + "/odesa_oblast.vnp"));
        assertEquals(200, pack.getStatusCode());
        assertEquals("no-store", pack.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(Files.readAllBytes(committed(OBLAST, OBLAST_REV).resolve("odesa_oblast.vnp")),
                pack.getData().readAllBytes());
        // Another revision, a file outside the revision, an encoded path, a page asset.
        assertEquals(404, manager.openInstalledMap(Uri.parse(ORIGIN + CITY + "/" + CITY_NEW + "/odesa_city.vnp"))
                .getStatusCode());
        assertEquals(404, manager.openInstalledMap(Uri.parse(ORIGIN + OBLAST + "/" + OBLAST_REV + "/other.vnp"))
                .getStatusCode());
        assertEquals(403, manager.openInstalledMap(Uri.parse(ORIGIN + OBLAST + "/" + OBLAST_REV
                + "/%2e%2e")).getStatusCode());
        assertNull(manager.openInstalledMap(Uri.parse("https://appassets.androidplatform.net/assets/index.html")));
    }

    @Test
    public void tripPinHoldsItsRevisionAndAFailedNewRevisionRollsBack() throws Exception {
        // The activity is built first so the old revision can be written into its storage before
        // newManager reuses it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The older trusted revision as an earlier release left it in the app's storage.
        File old = new File(activity.getNoBackupFilesDir(), "offline_maps/" + CITY + "/" + CITY_OLD);
        assertTrue(old.mkdirs());
        for (String name : new String[] {"odesa_city.vnp", "odesa_city.json"}) {
            Files.copy(committed(CITY, CITY_OLD).resolve(name), new File(old, name).toPath());
        }
        newManager();
        // servingRevision reports the revision found on disk before any install.
        assertEquals(CITY_OLD, manager.servingRevision(CITY));
        assertTrue(manager.pinTrip(CITY, CITY_OLD));

        // With CITY pinned to CITY_OLD, the new install completes but waits to activate.
        assertTrue(install(CITY).getJSONObject(CITY).getBoolean("activationPending"));
        JSONObject city = after(manager::allowActivationAndReleaseStaleTrips).getJSONObject(CITY);
        assertEquals(CITY_OLD, city.getString("servingRevision"));
        // Allowing activation does not override the pin, so CITY_OLD keeps serving.
        assertTrue(city.getBoolean("activationPending"));

        city = after(() -> manager.releaseTrip(CITY)).getJSONObject(CITY);
        assertEquals(CITY_NEW, city.getString("servingRevision"));
        assertFalse(city.getBoolean("activationPending"));

        // A load failure on the new revision switches serving back to CITY_OLD and records
        // rolled_back.
        city = after(() -> manager.reportLoadFailure(CITY, CITY_NEW)).getJSONObject(CITY);
        assertEquals(CITY_OLD, city.getString("servingRevision"));
        assertEquals("rolled_back", city.getString("loadFailure"));
        assertTrue(manager.isServingRevision(CITY, CITY_OLD));
    }

    @Test
    public void preflightRefusesBadMagicVersionLengthAndBounds() throws Exception {
        byte[] good = Files.readAllBytes(committed(OBLAST, OBLAST_REV).resolve("odesa_oblast.vnp"));
        NavpackBinaryPreflightValidator.Summary summary = NavpackBinaryPreflightValidator.validate(pack(good), 1);
        assertEquals(1, summary.packVersion);
        assertArrayEquals(new long[] {450532000, 282139400, 482332900, 313049800}, summary.bounds);

        // Each case writes one big-endian int, ByteBuffer's default order, into a copy of the good
        // pack.
        assertRefused(patched(good, 0, 0x4e56504c));                 // magic
        assertRefused(patched(good, 4, 2));                          // format version
        // One extra byte makes the file longer than its header declares.
        assertRefused(Arrays.copyOf(good, good.length + 1));         // declared length
        assertRefused(Arrays.copyOf(good, 20));                      // header cut short
        assertRefused(patched(good, 20, 482332901));                 // min latitude above max
        assertRefused(patched(good, 32, 1_800_000_001));             // max longitude beyond 180°
    }

    private void newManager() {
        RouteServiceStandIn.ensureStarted();
        if (activity == null) activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new OfflineMapManager(activity, states::add);
    }

    /** Starts a download and waits for its two states: begun and done. */
    private JSONObject install(String regionId) throws Exception {
        // An install publishes twice, when it begins and when it ends, and the final state must no
        // longer be busy.
        JSONObject regions = after(2, () -> assertTrue(manager.install(regionId)));
        assertFalse(states.get(states.size() - 1).getBoolean("busy"));
        return regions;
    }

    /** Runs a call whose background part publishes once when done; returns the regions then. */
    private JSONObject after(Runnable call) throws Exception {
        return after(1, call);
    }

    private JSONObject after(int publishes, Runnable call) throws Exception {
        // Only publishes after call starts are counted, measured from the size taken before it;
        // after 20 seconds the loop fails instead of hanging.
        int before = states.size();
        call.run();
        long deadline = System.currentTimeMillis() + 20_000;
        while (states.size() < before + publishes) {
            assertTrue("no state published", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return states.get(states.size() - 1).getJSONObject("regions");
    }

    private static Path committed(String regionId, String revision) {
        return Paths.get(System.getProperty("route.stub.files"), "navigator-maps/v1", regionId, revision);
    }

    /**
     * Overwrites four bytes at the offset in a copy, leaving the input untouched.
     */
    private static byte[] patched(byte[] pack, int offset, int value) {
        byte[] copy = pack.clone();
        ByteBuffer.wrap(copy).putInt(offset, value);
        return copy;
    }

    private static File pack(byte[] bytes) throws IOException {
        // Each case gets its own temp file, removed when the JVM exits.
        File file = File.createTempFile("navpack", ".vnp");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void assertRefused(byte[] bytes) throws IOException {
        File file = pack(bytes);
        assertThrows(IOException.class, () -> NavpackBinaryPreflightValidator.validate(file, 1));
    }
}
