/*
 * Adds, edits and deletes cameras through the camera form and the delete alert. A fixed order is
 * needed because each test works on the list the previous one left in the shared MIDlet.
 * assertListed opens a category and searches its camera rows; assertCount looks for a "name
 * (count)" entry in the webcam list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ListEditingTest {
    static void assertListed(String category, String title, boolean listed) throws Exception {
        Emulator.openCategory(category);
        boolean found = false;
        // The search starts at 1 because the first result row is not a camera.
        for (int i = 1; i < App.resultList.size(); ++i) {
            found |= title.equals(App.resultList.getString(i));
        }
        assertEquals(listed, found);
    }

    static void assertCount(String entry) {
        boolean found = false;
        for (int i = 0; i < App.instance.webcamList.size(); ++i) {
            found |= entry.equals(App.instance.webcamList.getString(i));
        }
        assertTrue(found, entry);
    }

    @Test
    @Order(1)
    void addedCameraIsListedAndOpens() throws Exception {
        App app = Emulator.register();
        Emulator.openWebcamList();
        app.commandAction(App.addCommand, app.webcamList);
        Emulator.waitFor(app.cameraForm);
        app.addressField.setString("http://cam.new.example/a.png");
        app.titleField.setString("New camera");
        // Index 51 is "zoo" in App.codeList, as StoreRulesTest shows. The shipped Zoo count of 2
        // should therefore become 3.
        app.categoryGroup.setSelectedIndex(51, true);
        app.commandAction(App.okCommand, app.cameraForm);
        Emulator.waitFor(app.webcamList);
        assertCount("Zoo (3)");
        assertListed("Zoo", "New camera", true);
        // The new camera is the last row. A single request to its address shows that the typed URL
        // is fetched as entered.
        Emulator.view(App.resultList.size() - 1);
        assertEquals(1, Responder.count("cam.new.example/a.png"));
    }

    @Test
    @Order(2)
    void editedCameraMovesToItsNewCategory() throws Exception {
        App app = App.instance;
        Emulator.openCategory("Russia");
        App.resultList.setSelectedIndex(1, true);
        app.commandAction(App.editCommand, App.resultList);
        Emulator.waitFor(app.cameraForm);
        // The edit form is filled from the stored entry: its address and category index 44, which
        // is "rus".
        assertEquals("http://cam.kremlin.example/square.png", app.addressField.getString());
        assertEquals(44, app.categoryGroup.getSelectedIndex());
        app.titleField.setString("Red Square at night");
        // Judging by the counts checked below, index 22 files the camera under Germany, moving it
        // from Russia (3 to 2) to Germany (3 to 4).
        app.categoryGroup.setSelectedIndex(22, true);
        app.commandAction(App.okCommand, app.cameraForm);
        Emulator.waitFor(app.webcamList);
        assertCount("Germany (4)");
        assertCount("Russia (2)");
        assertListed("Germany", "Red Square at night", true);
        // The old title is gone from Russia, so editing replaced the entry instead of copying it.
        assertListed("Russia", "Moscow, Red Square", false);
    }

    @Test
    @Order(3)
    void deletedCameraIsGone() throws Exception {
        App app = App.instance;
        Emulator.openCategory("Germany");
        App.resultList.setSelectedIndex(1, true);
        // The title is read before deleting, because the row no longer exists afterwards.
        String title = App.resultList.getString(1);
        app.commandAction(App.deleteCommand, App.resultList);
        Emulator.waitFor(app.deleteAlert);
        // okCommand on the delete alert confirms the deletion and returns to the webcam list.
        app.commandAction(App.okCommand, app.deleteAlert);
        Emulator.waitFor(app.webcamList);
        assertCount("Germany (3)");
        assertListed("Germany", title, false);
    }
}
