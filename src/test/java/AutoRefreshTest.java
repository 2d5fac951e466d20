/*
 * Checks that a picture on screen is downloaded again only when the options hold a refresh
 * interval. setOptions reaches the options form through main menu entry 1, selects option 0, types
 * the interval and saves.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AutoRefreshTest {
    static void setOptions(String interval) throws Exception {
        App app = App.instance;
        // This relies on the main menu already being current, as Emulator.register leaves it.
        app.mainMenu.setSelectedIndex(1, true);
        app.commandAction(App.okCommand, app.mainMenu);
        Emulator.waitFor(app.optionsForm);
        app.optionsGroup.setSelectedIndex(0, true);
        app.intervalField.setString(interval);
        app.commandAction(App.okCommand, app.optionsForm);
        Emulator.waitFor(app.mainMenu);
    }

    @Test
    void shownPictureIsFetchedAgainOnlyWithAnInterval() throws Exception {
        Emulator.register();
        setOptions("1");
        Emulator.openCategory("Zoo");
        Emulator.view(1);
        // Timing varies, so a 1-second interval over 2.5 seconds is only required to give at least
        // two requests.
        Thread.sleep(2500);
        assertTrue(Responder.count("penguins.png") >= 2);

        // An empty interval turns repeating off. A different picture is counted so that earlier
        // requests don't mix in.
        setOptions("");
        Emulator.openCategory("Russia");
        Emulator.view(1);
        Thread.sleep(1500);
        assertEquals(1, Responder.count("square.png"));
    }
}
