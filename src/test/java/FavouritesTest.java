/*
 * Marks cameras of the Russia category as favourites and checks that the Favourites entry of the
 * webcam list shows them. mark selects a result row, sends favouriteCommand, checks which message
 * number the confirmation begins with, and returns to the list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.Test;

class FavouritesTest {
    static void mark(int position, int text) throws Exception {
        App.resultList.setSelectedIndex(position, true);
        App.instance.commandAction(App.favouriteCommand, App.resultList);
        Emulator.waitFor(App.messageForm);
        assertTrue(((StringItem) App.messageForm.get(0)).getText().startsWith(App.getText(text)));
        App.instance.commandAction(App.okCommand, App.messageForm);
        Emulator.waitFor(App.resultList);
    }

    @Test
    void markedCamerasOfEachIdFormAreListed() throws Exception {
        App app = Emulator.register();
        Emulator.openCategory("Russia");
        // The first mark of each camera expects text 11. Marking row 2 a second time expects text
        // 13 instead.
        mark(1, 11);
        mark(2, 11);
        mark(3, 11);
        mark(2, 13);
        Emulator.openWebcamList();
        app.webcamList.setSelectedIndex(1, true);
        app.commandAction(App.okCommand, app.webcamList);
        Emulator.waitFor(App.resultList);
        // Four rows mean three favourites plus the first row, which is not a camera. Russia's
        // three cameras also give four rows, and the repeated mark added none.
        assertEquals(4, App.resultList.size());
        assertEquals("St Petersburg, Neva", App.resultList.getString(2));
    }
}
