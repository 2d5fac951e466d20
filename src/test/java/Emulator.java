import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless emulator inside the test JVM. */
final class Emulator {
    /**
     * Starts the MIDlet at most once per JVM; later calls reuse it.
     */
    static App start() throws InterruptedException {
        if (null == App.instance) {
            // With the system class loader, App is the same class the tests use, so App.instance
            // and its screens can be reached from here.
            Headless.main(new String[]{"--usesystemclassloader", "App"});
            // Waits up to 100 x 50 ms = 5 s. A set deleteAlert is taken as the sign that startup
            // has built its screens.
            for (int i = 0; i < 100 && (null == App.instance || null == App.instance.deleteAlert); ++i) {
                Thread.sleep(50);
            }
        }
        return App.instance;
    }

    /** Registers through the welcome message and the form; the main menu is then current. */
    static App register() throws Exception {
        App app = submitRegistration("anna");
        waitFor(app.mainMenu);
        return app;
    }

    /** Sends the registration form with this login and confirms the server's message. */
    static App submitRegistration(String login) throws Exception {
        // Must run before the app's first request, because it sets the proxy its HTTP goes
        // through.
        Responder.start();
        App app = start();
        app.commandAction(App.okCommand, App.messageForm);
        waitFor(App.loginForm);
        app.loginField.setString(login);
        app.passwordField.setString("secret1");
        // The '+' and '@' here test the query encoding checked in ServerJobsTest.
        app.emailField.setString("anna+cams@host.com");
        app.commandAction(App.okCommand, App.loginForm);
        waitFor(App.messageForm);
        app.commandAction(App.okCommand, App.messageForm);
        return app;
    }

    static void openWebcamList() throws InterruptedException {
        App.instance.mainMenu.setSelectedIndex(0, true);
        App.instance.commandAction(App.okCommand, App.instance.mainMenu);
        waitFor(App.instance.webcamList);
    }

    /** Opens the webcam list from the main menu, then the category whose entry starts with label. */
    static void openCategory(String label) throws InterruptedException {
        App app = App.instance;
        openWebcamList();
        // There is no break, so the last matching entry is selected. With no match, the current
        // selection is opened.
        for (int i = 0; i < app.webcamList.size(); ++i) {
            if (app.webcamList.getString(i).startsWith(label)) {
                app.webcamList.setSelectedIndex(i, true);
            }
        }
        app.commandAction(App.okCommand, app.webcamList);
        waitFor(App.resultList);
    }

    /** Opens the camera at this position of the result list and waits for its picture. */
    static void view(int position) throws InterruptedException {
        App.resultList.setSelectedIndex(position, true);
        App.instance.commandAction(App.okCommand, App.resultList);
        waitForPicture();
    }

    static void waitForPicture() throws InterruptedException {
        // Waits up to 200 x 25 ms = 5 s for mode 2; the assertion below fails if it never comes.
        for (int i = 0; i < 200 && 2 != ImageCanvas.mode; ++i) {
            Thread.sleep(25);
        }
        waitFor(App.instance.mainScreen);
        assertEquals(2, ImageCanvas.mode);
    }

    /** Display.setCurrent takes effect asynchronously: wait until the screen is shown. */
    static void waitFor(Displayable screen) throws InterruptedException {
        // Polls for up to 5 s. assertSame then reports the screen actually shown.
        for (int i = 0; i < 200 && App.instance.display.getCurrent() != screen; ++i) {
            Thread.sleep(25);
        }
        assertSame(screen, App.instance.display.getCurrent());
    }
}
