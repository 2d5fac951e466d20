/*
 * Tests run in order and share state. Order 1 leaves registration undone, 2 registers, and 3
 * leaves the Russia result list open. Tests 4 to 6 select rows in that list, and Responder's
 * request counts accumulate throughout.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs that talk to the server and the webcams, in the order a new user meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {
    @Test
    @Order(1)
    void registrationRefusedKeepsTheForm() throws Exception {
        // The login "taken" makes Responder refuse the registration. After the message, the form
        // returns and no login record is stored.
        Emulator.submitRegistration("taken");
        Emulator.waitFor(App.loginForm);
        assertEquals(null, StoreUtil.readRecord("login"));
    }

    @Test
    @Order(2)
    void registrationAcceptedStoresCredentials() throws Exception {
        Emulator.register();
        assertArrayEquals("anna".getBytes(), StoreUtil.readRecord("login"));
        assertArrayEquals("secret1".getBytes(), StoreUtil.readRecord("passw"));
        // The + and @ of the e-mail must be percent-encoded. The trailing & and the fixed order of
        // the parameters are part of the match.
        assertEquals(1, Responder.count("login=anna&passw=secret1&email=anna%2Bcams%40host.com&"));
    }

    @Test
    @Order(3)
    void webcamListCountsTheShippedCategories() throws Exception {
        Emulator.openCategory("Russia");
        App app = App.instance;
        // ".." and "Favourites" come first, then the shipped categories in index order, each with
        // its camera count.
        String[] expected = {"..", "Favourites", "Germany (3)", "Russia (3)", "USA (1)", "Zoo (2)"};
        assertEquals(expected.length, app.webcamList.size());
        for (int i = 0; i < expected.length; ++i) {
            assertEquals(expected[i], app.webcamList.getString(i));
        }
        // Russia's three cameras plus the first row.
        assertEquals(4, App.resultList.size());
    }

    @Test
    @Order(4)
    void stopDuringDownloadReturnsToTheList() throws Exception {
        // Holding the picture reply for 1.5 seconds makes the stop command arrive while the
        // download is still running.
        Responder.delay = 1500;
        App.resultList.setSelectedIndex(2, true);
        App.instance.commandAction(App.okCommand, App.resultList);
        Emulator.waitFor(App.instance.mainScreen);
        App.instance.commandAction(App.stopCommand, App.instance.mainScreen);
        Emulator.waitFor(App.resultList);
        // After the delayed reply has had time to arrive, the list must still be current. A late
        // reply must not bring up the picture screen.
        Thread.sleep(2000);
        Responder.delay = 0;
        Emulator.waitFor(App.resultList);
    }

    @Test
    @Order(5)
    void directAddressIsDecoded() throws Exception {
        // Row 1 has a direct address, so its picture is requested once and decoded to the served
        // 320-pixel width.
        Emulator.view(1);
        assertNotNull(ImageCanvas.photo);
        assertEquals(320, ImageCanvas.imageWidth);
        assertEquals(1, Responder.count("cam.kremlin.example/square.png"));
    }

    @Test
    @Order(6)
    void serverIdIsLookedUpOnce() throws Exception {
        // Row 3 is found by server ID. Two views give two picture downloads but only one getid.php
        // request, so the looked-up address is remembered.
        Emulator.view(3);
        Emulator.view(3);
        assertEquals(1, Responder.count("getid.php"));
        assertEquals(2, Responder.count("cam.tverskaya.example/street.png"));
    }
}
