import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless emulator inside the test JVM. */
final class Emulator {
    static App start() throws InterruptedException {
        if (null == App.instance) {
            Headless.main(new String[]{"--usesystemclassloader", "App"});
            for (int i = 0; i < 100 && (null == App.instance || null == App.instance.deleteAlert); ++i) {
                Thread.sleep(50);
            }
        }
        return App.instance;
    }

    /** Display.setCurrent takes effect asynchronously: wait until the screen is shown. */
    static void waitFor(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 200 && App.instance.display.getCurrent() != screen; ++i) {
            Thread.sleep(25);
        }
        assertSame(screen, App.instance.display.getCurrent());
    }
}
