/*
 * Shows a connecting or download progress panel and then a downloaded photo that can be scrolled
 * and zoomed. All state is static and read by paint, including Downloader's length and received
 * fields for the progress bar. setMode swaps the command set between progress mode 1 and photo
 * mode 2; setImage decodes the bytes, records the sizes and enters mode 2. keyPressed maps raw
 * codes through translateKey, then scrolls by changing the offsets or zooms by changing the scaled
 * size and rebuilding pixels through scaleImage. paint draws pixels only when zoomed below full
 * size, otherwise the photo at the offsets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas showing the downloaded image, or a placeholder image, status text
 * and progress bar while loading
 */
public final class ImageCanvas
  extends Canvas
{
  /**
   * Placeholder image shown while no photo is loaded
   */
  public static Image placeholderImage = StoreUtil.loadImage("i.png");

  /**
   * Decoded photo at full size; replaced by setImage and released by setMode(1) when large.
   */
  public static Image photo = null;

  /*
   * rowBuffer holds one row of the photo, pixels the scaled screen image
   */
  public static int[] rowBuffer = null;
  /**
   * Allocated on the first paint with screenWidth as row stride; stays null if memory runs out,
   * which disables zooming.
   */
  public static int[] pixels = null;

  public static boolean busy = false; // set while pixels is rewritten, painting is skipped then

  /**
	 * Status text displayed during 'downloading' image.
   */
	public static String caption = null;

	/**
  	 * Modus: 0 = 'connecting' panel
     *   +1 = 'downloading progress' panel
     *   +2 = final image display
	 */
	public static int mode = 0;

	public static int screenWidth = 0;
	public static int screenHeight = 0;
  public static int imageWidth = 0;
  public static int imageHeight = 0;
  public static int scaledWidth = 0; 
  public static int scaledHeight = 0;
	public static int offsetX = 0; // scroll offset of the photo, 0 or negative
	public static int offsetY = 0; // scroll offset of the photo, 0 or negative

	/**
	 * Values translateKey returns for the soft keys; the SAGEM swap also compares raw codes
	 * against them.
	 */
	public static int softLeftKey = -6;
	public static int softRightKey = -7;

	/**
	 * Set on the first paint, after the screen size and pixel buffer are set up.
	 */
	public static boolean sized = false;

	public static boolean hasExtraCommand = false;

	public ImageCanvas(
    int pMode
  )
	{
    mode = pMode;
		setCommandListener(App.instance);
	}

	public final void setMode(
		int pMode
	)
	{
    // The placeholder is released on every mode change and reloaded only on entering mode 1
    // without a photo.
    if(null != placeholderImage)
      placeholderImage = null;
		// remove old commands
		if(1 == mode)
			removeCommand(App.stopCommand);
		else if(2 == mode) {
			removeCommand(App.backCommand);
			removeCommand(App.refreshCommand);
			removeCommand(App.saveCommand);
			removeCommand(App.nextCommand);
			removeCommand(App.previousCommand);
			removeCommand(App.infoCommand);
			if(hasExtraCommand)
				removeCommand(App.extraCommand);
			removeCommand(App.exitCommand);
  	}

		// add new ones
		if(1 == pMode) {
			addCommand(App.stopCommand);
      if(null != photo) {
        // drop a large previous photo
        if(photo.getHeight()*photo.getWidth() >= 307200)
          photo = null;
      }
      if(null == photo) {
				placeholderImage = StoreUtil.loadImage("i.png");
      }
		} else if(pMode == 2) {
			addCommand(App.backCommand);
			addCommand(App.refreshCommand);
			addCommand(App.saveCommand);
			addCommand(App.nextCommand);
			addCommand(App.previousCommand);
			addCommand(App.infoCommand);
			if(hasExtraCommand)
				addCommand(App.extraCommand);
			addCommand(App.exitCommand);

      // Each new photo view starts at the top left corner.
      offsetX = offsetY = 0;
		}
		mode = pMode;
		repaint();
	}

  /**
   * Translate key codes to game actions or soft keys.
   */
  private int translateKey(
  	int pKeyCode
 	)
  {
    String s;
    try {
      // getKeyName throws for codes that are not valid keys; only the numeric checks below apply
      // then.
      s = getKeyName(pKeyCode);
    } catch(IllegalArgumentException e) {
      s = null;
    }
    if(null != s) {
      s = s.toLowerCase();
      // soft keys are swapped on SAGEM phones
      if(App.platformCode.equals("SAGEM")) {
        if(pKeyCode==softLeftKey) return softRightKey;
        else if(pKeyCode==softRightKey) return softLeftKey;
      }
      if(s.equals("soft1") || s.equals("soft 1")
      || s.equals("soft_1")
      || s.equals("softkey 1")
      || s.startsWith("left soft")
      ) return softLeftKey;
      if(s.equals("soft2") || s.equals("soft 2")
      || s.equals("soft_2")
      || s.equals("softkey 4")
      || s.startsWith("right soft")
      ) return softRightKey;
      if(s.equals("clear")
      || s.equals("back")
      ) return softRightKey;
      if(s.equals("select") || s.equals("ok")
      || s.equals("send")
      || s.equals("fire")
      || s.equals("navi-center") || s.equals("start") || s.equals("enter")
      ) return Canvas.FIRE;
      if(s.equals("up") || s.equals("navi-up")
      || s.equals("up arrow")
      || false) return Canvas.UP;
      if(s.equals("down") || s.equals("navi-down")
      || s.equals("down arrow")
      || false) return Canvas.DOWN;
      if(s.equals("left") || s.equals("navi-left")
      || s.equals("left arrow")
      || s.equals("sideup")
      || false) return Canvas.LEFT;
      if(s.equals("right") || s.equals("navi-right")
      || s.equals("right arrow")
      || s.equals("sidedown")
      || false) return Canvas.RIGHT;
    }
    
    // Fallback on raw codes: digit keys and common negative codes map to directions and fire.
    if(pKeyCode==Canvas.KEY_NUM2 || pKeyCode==-1)
    	return Canvas.UP;
    if(pKeyCode==Canvas.KEY_NUM8 || pKeyCode==-2)
    	return Canvas.DOWN;
    if(pKeyCode==Canvas.KEY_NUM4 || pKeyCode==-3)
    	return Canvas.LEFT;
    if(pKeyCode==Canvas.KEY_NUM6 || pKeyCode==-4)
    	return Canvas.RIGHT;
    if(pKeyCode==Canvas.KEY_NUM5 || pKeyCode==-5)
    	return Canvas.FIRE;
    
    if(pKeyCode==-6 || pKeyCode==-21
    || pKeyCode==21
    || pKeyCode==105
    || pKeyCode==-202
    || pKeyCode==113
    || pKeyCode==57345)
    	return softLeftKey;
    if(pKeyCode==-7 || pKeyCode==-22
    || pKeyCode==22
    || pKeyCode==106
    || pKeyCode==-203
    || pKeyCode==112
    || pKeyCode==57346)
    	return softRightKey;

    if(pKeyCode==-10
    || pKeyCode==-20 || pKeyCode==20
    || pKeyCode==23
    || pKeyCode==-14
    || pKeyCode==-26
    || pKeyCode==-200
    || pKeyCode==13
    ) return Canvas.FIRE;

    if(pKeyCode==-8 || pKeyCode==-11 || pKeyCode==-16 || pKeyCode==-19 || pKeyCode==-204)
    	return softRightKey;

    // Unmatched codes pass through unchanged, so keyPressed still sees keys 1, 3, 7, 9, 0 and
    // star.
    return pKeyCode;
  }

  /**
   * Control screen swaps or scrolling viewport
   */
	public final void keyPressed(
		int pKeyCode
	)
	{
    pKeyCode = translateKey(pKeyCode);
		// Mode 0 ignores all keys.
		if(0 != mode) {

      // scroll big picture around
      if(null != photo) {


        // One eighth of the width per step; e.g. 176 gives 22 pixels.
        final int step = screenWidth>>3; // /8
        int x = offsetX;
        int y = offsetY;
        // Offsets are zero or negative, so LEFT raises x and moves the photo right, showing more
        // of its left side.
        if(pKeyCode==Canvas.LEFT)
          x += step;
        if(pKeyCode==Canvas.RIGHT)
          x -= step;
        if(pKeyCode==Canvas.UP)
          y += step;
        if(pKeyCode==Canvas.DOWN)
          y -= step;
  
        // direct moves to the corners (keys 1, 3, 7, 9), zoom with * and 0
        if(pKeyCode==Canvas.KEY_NUM3) {
          // The most negative offset aligns the photo's right edge with the screen; e.g. width 176
          // and image 400 give -224.
          x = screenWidth-imageWidth;
          y = 0;
  			} else if(pKeyCode==Canvas.KEY_NUM1) {
  				x = 0;
          y = 0;
  			} else if(pKeyCode==Canvas.KEY_NUM9) {
  				x = screenWidth-imageWidth;
          y = screenHeight-imageHeight;
  			} else if(pKeyCode==Canvas.KEY_NUM7) {
  				x = 0;
          y = screenHeight-imageHeight;
  			} else if(pKeyCode==Canvas.KEY_STAR) {
          zoomOut();
        } else if(pKeyCode==Canvas.KEY_NUM0) {
          zoomIn();
				}
  
        // A new offset is kept only while the photo still covers the screen on that axis; e.g.
        // x=-22 with image 400 and screen 176 gives 378>=176, accepted, while for a photo narrower
        // than the screen the offset stays 0.
        if(x+imageWidth>=screenWidth && x<=0) offsetX = x;
        if(y+imageHeight>=screenHeight && y<=0) offsetY = y;
  		}
      repaint();
    }
	}

  private void zoomOut(
  )
  {
    // Shrinks by 7/8 while larger than the screen on either axis; e.g. 400x300 becomes 350x262,
    // with offsets scaled alike.
    if(scaledWidth > screenWidth || scaledHeight > screenHeight) {
      scaledWidth = (scaledWidth*7)>>3;
      scaledHeight = (scaledHeight*7)>>3;
      offsetX = (offsetX*7)>>3;
      offsetY = (offsetY*7)>>3;
      scaleImage();
    }
  }

  private void zoomIn(
  )
  {
    // Stops once either axis is at its original size; e.g. 350x262 becomes 400x296, and the width
    // reaching 400 snaps both to 400x300.
    if(scaledWidth != imageWidth && scaledHeight != imageHeight) {
      // Divides before multiplying, so rounding can make a zoom in not exactly undo a zoom out;
      // the last step stops at the original size.
      scaledWidth = ((scaledWidth/7)<<3);
      scaledHeight = ((scaledHeight/7)<<3);
      offsetX = ((offsetX/7)<<3);
      offsetY = ((offsetY/7)<<3);
      if(scaledWidth >= imageWidth || scaledHeight >= imageHeight) {
        scaledWidth = imageWidth;
        scaledHeight = imageHeight;
      }
      scaleImage();
    }
  }

  private void scaleImage(
  )
  {
    if(null != pixels && null != rowBuffer) {
      // Flushes a pending paint before busy is set, so no paint sees pixels half rewritten.
      serviceRepaints();
      busy = true;
      // reset first
      if(scaledWidth<screenWidth || scaledHeight<screenHeight) // else all painted
        for(int i=pixels.length-1; i>=0; --i) pixels[i] = 0xffffff;

      // nearest neighbour scaling of the photo into the screen buffer
      int maxX, maxY;
      // Output is clipped to the screen; e.g. scaled width 350 on a 176 screen gives maxX 176.
      maxX = scaledWidth;
      if(maxX>screenWidth) maxX=screenWidth;
      maxY = scaledHeight;
      if(maxY>screenHeight) maxY=screenHeight;
      for(int y=0, nextLine; y<maxY; y++) {
        // Nearest source row; e.g. imageHeight 300, maxY 150 and y 10 give row 20.
        nextLine = (y*imageHeight/maxY);
        // Reads one source row, so rowBuffer must hold imageWidth ints.
        photo.getRGB(rowBuffer, 0, imageWidth, 0, nextLine, imageWidth, 1);
        for(int x=0; x<maxX; x++)
          pixels[y*screenWidth+x] = rowBuffer[x*imageWidth/maxX];
      }
      // busy is cleared before the second flush so the repaint it runs actually draws.
      busy = false;
      serviceRepaints();
    }
  }

  public final void keyReleased(
    int pKeyCode
  )
  {
  }

  public final void keyRepeated(
    int pKeyCode
  )
  {
    // Holding a key repeats the press, so scrolling and zooming continue.
    keyPressed(pKeyCode);
  }

  public final void setImage(
    byte[] pData
  )
  {
    try {
      // createImage throws on undecodable data; the message is shown and the mode is left
      // unchanged.
      photo=Image.createImage(pData, 0, pData.length);
      imageWidth=photo.getWidth();
      imageHeight=photo.getHeight();

      // Scaled size equal to image size means unzoomed, so paintContent draws the photo directly.
      scaledWidth=imageWidth;
      scaledHeight=imageHeight;
      setMode(2);
    } catch(Exception e) {
      App.showMessage(App.getText(34), e.getMessage(), App.resultList);
    }
    try {
      rowBuffer = new int[imageWidth];
    } catch(OutOfMemoryError e) {
      rowBuffer = null; // no zooming then, as scaleImage needs a row of the new width
    }
  }

  public final void paint(
    Graphics pG
  )
  {
    // Skipped while scaleImage rewrites pixels.
    if(busy) return;
		// Screen size is read on the first paint only; if pixels cannot be allocated it stays
		// null.
		if(!sized) {
			sized = true;
			screenWidth = getWidth();
			screenHeight = getHeight();

      try {
        pixels = new int[screenWidth*screenHeight];
      } catch(OutOfMemoryError e) {}
		}

    pG.setColor(0xffffff);
    pG.fillRect(0, 0, screenWidth, screenHeight);

		paintContent(pG);

		if(1 == mode) {
			pG.setColor(0x00ff00);
			// Bar width is received/length of the screen; e.g. width 176 with 1024 of 4096 bytes
			// gives 44. Length 0 is replaced by 1 to avoid dividing by zero.
			int teil = Downloader.length;
			if(0 == teil) teil = 1;
			int xPos = screenWidth * Downloader.received / teil;
			if(Downloader.length > 0) {
				pG.fillRect(0, screenHeight-4, xPos, 3);
				pG.setColor(0x008800);
				pG.drawLine(0, screenHeight-2, xPos-1, screenHeight-2);
			}
		}
  }

	private static void paintContent(
		Graphics g
	)
	{
    // draw the scaled screen buffer when zoomed out
    if(null != pixels && scaledWidth<imageWidth && scaledHeight<imageHeight)
      g.drawRGB(pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
    else {
      if(null != photo)
        g.drawImage(photo, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
      else if(null!=placeholderImage)
        g.drawImage(placeholderImage,
          (screenWidth-placeholderImage.getWidth())>>1,
          (screenHeight-placeholderImage.getHeight())>>1,
          Graphics.TOP | Graphics.LEFT);
    }

    // Caption is hidden in photo mode; four black copies shifted by one pixel outline the white
    // text drawn on top.
    if(null != caption && mode!=2) {
      int x = (screenWidth - g.getFont().stringWidth(caption)) >>1;
      int y = screenHeight - g.getFont().getHeight() - 4;
      g.setColor(0x000000);
      g.drawString(caption, x+1, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(caption, x-1, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(caption, x, y+1, Graphics.TOP | Graphics.LEFT);
      g.drawString(caption, x, y-1, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xffffff);
      g.drawString(caption, x, y, Graphics.TOP | Graphics.LEFT);
    }
	}
}
