/*
 * Checks the first start with a lazily created application, so each test can set the network state
 * and start a server before the application exists. The first app() call creates the application
 * and its database, and the tests then read the catalog counts. Offline, the catalog comes from
 * the assets. Online, the catalog comes from the local API server, or from the assets again when
 * no server answers. A server that returns unparseable pages leaves the tables empty, and an
 * upgrade from version 1 to 2 empties the content tables.
 */
package com.telvenor.ic.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telvenor.ic.base.activity.MainActivity;
import com.telvenor.ic.base.activity.TestActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The first start creates the database and fills the catalog, then opens the first test. */
@LazyApplication(LazyLoad.ON)
public class FirstStartTest extends AppTestBase {

    /**
     * The same counts are expected from the assets and from the server, so every loading path must
     * yield an identical catalog. Steps are only checked to be more than 6.
     */
    private void assertCatalogFilled(TelvenorApplication app) throws Exception {
        assertEquals(1, app.troubleDao.countOf());
        assertEquals(12, app.tagDao.countOf());
        assertEquals(6, app.treatmentDao.countOf());
        assertTrue(app.stepDao.countOf() > 6);
        assertEquals(28, app.treatmentTagDao.countOf());
        assertEquals(13, app.tipDao.countOf());
        assertEquals(2, app.yaoShanDao.countOf());
        assertEquals(2, app.pianFangDao.countOf());
        assertEquals(3, app.sosInfoDao.countOf());
    }

    @Test
    public void offlineStartFillsCatalogFromAssetsAndOpensFirstTest() throws Exception {
        // This has to run before app(), because under LazyApplication the application starts on
        // that first call and reads the network state then.
        setConnected(false);
        TelvenorApplication app = app();
        // The counts are checked right after creation, with no looper idle, because the base class
        // runs the loader's background work inline.
        assertCatalogFilled(app);

        MainActivity main = start(MainActivity.class);
        // The first screen started by MainActivity on a first start is TestActivity, and the FIRST
        // extra marks it.
        Intent next = nextStarted(main);
        assertEquals(TestActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FIRST", false));
    }

    @Test
    public void onlineStartDownloadsCatalogFromServer() throws Exception {
        // The server is up before app() creates the application, so the downloads made during
        // startup reach it.
        startServer();
        setConnected(true);
        assertCatalogFilled(app());
        // containsAll only checks that these seven paths were requested; other requests may also
        // have been made.
        assertTrue(server.served().containsAll(Arrays.asList("/iC/Trouble/101", "/iC/Trouble/101/Treatment",
                "/iC/Trouble/101/TreatmentTags", "/iC/Trouble/101/Tips", "/iC/Trouble/101/YaoShan",
                "/iC/Trouble/101/PianFang", "/iC/Trouble/101/SosList")));
    }

    /**
     * The network is reported as connected, but nothing listens on the API ports, so every
     * download fails and the asset copy is expected.
     */
    @Test
    public void failedDownloadFallsBackToAssets() throws Exception {
        setConnected(true);
        assertCatalogFilled(app());
    }

    @Test
    public void unreadableTroubleAndSosDownloadsStopNothing() throws Exception {
        // A server that answers a page for everything but the treatments.
        HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        pages.createContext("/", exchange -> {
            // Only paths ending in /Treatment get the real asset JSON; every other path gets an
            // HTML body that cannot be read as catalog data.
            byte[] body = exchange.getRequestURI().getPath().endsWith("/Treatment")
                    ? Files.readAllBytes(Paths.get("src/main/assets/Treatment.json"))
                    : "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pages.start();
        try {
            setConnected(true);
            TelvenorApplication app = app();
            // Joining the three counts puts all of them in one failure message. The treatment
            // table is expected to stay empty too, even though its response was valid.
            assertEquals("0 0 0", app.troubleDao.countOf() + " " + app.treatmentDao.countOf() + " " + app.sosInfoDao.countOf());
        } finally {
            // Stopping in finally frees port 80 even when the assertion fails, so later tests can
            // bind it.
            pages.stop(0);
        }
    }

    @Test
    public void upgradeEmptiesTheContentTablesWithTheirLinks() throws Exception {
        setConnected(false);
        TelvenorApplication app = app();
        // onUpgrade is called directly on the open database, from version 1 to 2, and only the
        // treatment and treatment-tag tables are checked afterwards.
        app.dbHelper.onUpgrade(app.dbHelper.getWritableDatabase(), app.dbHelper.getConnectionSource(), 1, 2);
        assertEquals(0, app.treatmentDao.countOf());
        assertEquals(0, app.treatmentTagDao.countOf());
    }
}
