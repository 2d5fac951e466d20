/*
 * Checks start-up and the registration input rules. The first test drives the emulated MIDlet from
 * its first message screen to the registration form, sends two bad inputs, and expects an error
 * message followed by a return to the form. The second test calls the static login and e-mail
 * validators directly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.Test;

class AppStartTest {
    @Test
    void welcomeThenRegistrationFormRejectsBadInput() throws Exception {
        // Emulator.start launches the MIDlet only when App.instance is still null, so every test
        // class in the same JVM shares one running app.
        App app = Emulator.start();
        Emulator.waitFor(App.messageForm);
        assertEquals(App.getText(40), App.messageForm.getTitle());
        app.commandAction(App.okCommand, App.messageForm);
        Emulator.waitFor(App.loginForm);

        // Each row holds login, password and e-mail. The first row has a two-character login, and
        // the second has no dot after the @.
        String[][] bad = {{"ab", "secret1", "anna@host.com"}, {"anna", "secret1", "anna@hostcom"}};
        for (String[] input : bad) {
            app.loginField.setString(input[0]);
            app.passwordField.setString(input[1]);
            app.emailField.setString(input[2]);
            app.commandAction(App.okCommand, App.loginForm);
            Emulator.waitFor(App.messageForm);
            // Both bad inputs are expected to give a message that begins with the same text,
            // number 38.
            assertTrue(((StringItem) App.messageForm.get(0)).getText().startsWith(App.getText(38)));
            app.commandAction(App.okCommand, App.messageForm);
            Emulator.waitFor(App.loginForm);
            // The form keeps the rejected login instead of clearing it, so the user can correct
            // it.
            assertEquals(input[0], app.loginField.getString());
        }
    }

    @Test
    void loginAndEmailRules() {
        // With 3 as the second argument, a leading space, an underscore, a digit and a trailing
        // dot are accepted. Two characters, an inner space and null are rejected.
        assertTrue(App.isValidLogin(" Anna_1.", 3));
        assertFalse(App.isValidLogin("ab", 3));
        assertFalse(App.isValidLogin("an na", 3));
        assertFalse(App.isValidLogin(null, 3));
        assertTrue(App.isValidEmail("anna@host.com"));
        assertTrue(App.isValidEmail("anna@host.de"));
        assertFalse(App.isValidEmail("an@na@host.com"));
        assertFalse(App.isValidEmail("anna.host@com"));
        assertFalse(App.isValidEmail("anna@host.info"));
        assertFalse(App.isValidEmail("a@b.cd"));
        assertFalse(App.isValidEmail(null));
    }
}
