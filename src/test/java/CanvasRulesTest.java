/*
 * Tests the picture screen's scroll and zoom keys without a download. show writes ImageCanvas's
 * static fields directly: a 176 x 176 screen, a blank picture of the given size at offset 0, and
 * mode 2, the value Emulator.waitForPicture waits for once a picture is shown. Each press then
 * checks the offsets or scaled sizes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class CanvasRulesTest {
    static ImageCanvas show(int width, int height) throws Exception {
        ImageCanvas canvas = Emulator.start().mainScreen;
        ImageCanvas.sized = true;
        ImageCanvas.screenWidth = ImageCanvas.screenHeight = 176;
        ImageCanvas.pixels = new int[176 * 176];
        ImageCanvas.rowBuffer = new int[width];
        ImageCanvas.photo = Image.createImage(width, height);
        ImageCanvas.imageWidth = ImageCanvas.scaledWidth = width;
        ImageCanvas.imageHeight = ImageCanvas.scaledHeight = height;
        ImageCanvas.offsetX = ImageCanvas.offsetY = 0;
        ImageCanvas.mode = 2;
        return canvas;
    }

    static void press(ImageCanvas canvas, int key, int x, int y) {
        canvas.keyPressed(key);
        assertEquals(x, ImageCanvas.offsetX);
        assertEquals(y, ImageCanvas.offsetY);
    }

    @Test
    void scrollingStopsAtTheEdgesAndCornerKeysJump() throws Exception {
        ImageCanvas c = show(320, 240);
        press(c, c.getKeyCode(Canvas.LEFT), 0, 0);
        press(c, c.getKeyCode(Canvas.UP), 0, 0);
        // A 320 x 240 picture on a 176 x 176 screen can move at most 320-176=144 left and
        // 240-176=64 up. Each step here moves 22 pixels, and the offsets go negative as the
        // picture moves.
        press(c, c.getKeyCode(Canvas.RIGHT), -22, 0);
        press(c, Canvas.KEY_NUM8, -22, -22);
        // Key 9 jumps to the bottom-right limit (-144, -64), and further right or down presses
        // stay clamped there. Keys 1, 3 and 7 jump to the other corners.
        press(c, Canvas.KEY_NUM9, -144, -64);
        press(c, c.getKeyCode(Canvas.RIGHT), -144, -64);
        press(c, c.getKeyCode(Canvas.DOWN), -144, -64);
        press(c, Canvas.KEY_NUM1, 0, 0);
        press(c, Canvas.KEY_NUM3, -144, 0);
        press(c, Canvas.KEY_NUM7, 0, -64);

        // A 100 x 100 picture fits on the screen, so neither arrows nor corner keys move it.
        c = show(100, 100);
        press(c, c.getKeyCode(Canvas.RIGHT), 0, 0);
        press(c, Canvas.KEY_NUM9, 0, 0);
    }

    @Test
    void zoomOutStopsWhenThePictureFitsAndZoomInGrowsBack() throws Exception {
        ImageCanvas c = show(320, 240);
        // Each * press keeps 7/8 of each side, with the fraction dropped: 320x240 gives 280x210,
        // then 245x183 (210*7/8=183.75), and so on. At 187x140 the width still exceeds 176, so one
        // more step gives 163x122. That fits, and further presses change nothing.
        int[][] sizes = {{280, 210}, {245, 183}, {214, 160}, {187, 140}, {163, 122}, {163, 122}};
        for (int[] size : sizes) {
            c.keyPressed(Canvas.KEY_STAR);
            assertEquals(size[0], ImageCanvas.scaledWidth);
            assertEquals(size[1], ImageCanvas.scaledHeight);
        }
        c.keyPressed(Canvas.KEY_NUM0);
        assertEquals(184, ImageCanvas.scaledWidth);
        assertEquals(136, ImageCanvas.scaledHeight);

        // One zoom-out followed by three zoom-ins must land exactly on the picture's own 321 x
        // 241. Zooming in stops at the original size, even though 321*7/8 was truncated to 280.
        c = show(321, 241);
        c.keyPressed(Canvas.KEY_STAR);
        for (int i = 0; i < 3; ++i) {
            c.keyPressed(Canvas.KEY_NUM0);
        }
        assertEquals(321, ImageCanvas.scaledWidth);
        assertEquals(241, ImageCanvas.scaledHeight);
    }
}
