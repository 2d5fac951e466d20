/*
 * Drives the picture screen's commands on the Russia list: back, refresh, previous at the first
 * camera, next and info. Each step checks the current screen, the selected row and how many times
 * the picture addresses were requested.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.Test;

class PictureCommandsTest {
    @Test
    void backReloadNextPreviousAndInfo() throws Exception {
        App app = Emulator.register();
        Emulator.openCategory("Russia");
        Emulator.view(1);
        app.commandAction(App.backCommand, app.mainScreen);
        Emulator.waitFor(App.resultList);

        Emulator.view(1);
        app.commandAction(App.refreshCommand, app.mainScreen);
        Emulator.waitForPicture();
        // The three requests are the first view, the view after going back, and the refresh.
        assertEquals(3, Responder.count("cam.kremlin.example/square.png"));

        // Previous on row 1 leaves row 1 selected and the picture shown, since row 1 is the first
        // camera.
        app.commandAction(App.previousCommand, app.mainScreen);
        assertEquals(1, App.resultList.getSelectedIndex());
        assertEquals(2, ImageCanvas.mode);

        // Next selects row 2 and fetches its picture once.
        app.commandAction(App.nextCommand, app.mainScreen);
        Emulator.waitForPicture();
        assertEquals(2, App.resultList.getSelectedIndex());
        assertEquals(1, Responder.count("cam.neva.example/river.png"));

        app.commandAction(App.infoCommand, app.mainScreen);
        Emulator.waitFor(App.messageForm);
        String info = ((StringItem) App.messageForm.get(0)).getText();
        // The info text begins with the address and then the picture's size. 320 x 240 is the size
        // Responder always serves.
        assertTrue(info.startsWith("http://cam.neva.example/river.png\n320 x 240\n"), info);
        app.commandAction(App.okCommand, App.messageForm);
        Emulator.waitFor(app.mainScreen);
    }
}
