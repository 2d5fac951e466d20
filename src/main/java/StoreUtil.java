import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class StoreUtil
{
  /**
   * Close failures are ignored, so callers can close on every exit path without a nested try.
   */
  private static void closeStore(
    RecordStore pStore
  )
  {
    try { pStore.closeRecordStore(); } catch(Exception e) {}
  }
  
  /**
   * Read the first record of a RecordStore, returns null if there is none
   */
  public static byte[] readRecord(
    String pName
  )
  {
		// Only record id 1 is used; the store holds a single blob and no other record is ever
		// read.
		RecordStore s = null;
		try {
  		// Opening with create=true makes a missing store appear as an empty one, which yields null
  		// below.
  		s = RecordStore.openRecordStore(pName, true);
    } catch(RecordStoreNotFoundException e) {
      return null;
    } catch(RecordStoreException e) {
      closeStore(s);
      return null;
    }
    
    try {
      // An empty store is closed and gives null.
      if(0==s.getNumRecords()) {
        closeStore(s);
        return null;
      }
  		byte[] data = s.getRecord(1);
      closeStore(s);
      return data;
    } catch(RecordStoreException e) {
      closeStore(s);
      return null;
    }
  }

  /**
   * Store this byte[] in one record
   */
  public static void writeRecord(
    String pName,
    byte[] pData
  )
  {
		RecordStore s = null;
		try {
  		s = RecordStore.openRecordStore(pName, true);
      // The first write adds record 1; later writes overwrite it, so the store never grows past
      // one record.
      if(0==s.getNumRecords())
   			s.addRecord(pData, 0, pData.length);
      else
   			s.setRecord(1, pData, 0, pData.length);
      closeStore(s);
    } catch(RecordStoreException e) {
      closeStore(s);
    }
	}

  /**
   * Read one line of text
   */
  public static String readLine(
    DataInputStream pDis
  )
  {
    StringBuffer sb = new StringBuffer();
    int value;
    try {
      // Stops at LF or end of stream; CR before LF is dropped by the control-char filter below.
      while( '\n' != (value=pDis.read()) && -1 != value)
        if(value>=' ') sb.append((char)value); // skip CRLF and any other control char
      // End of stream returns null only if no text was read, so a last line without LF is kept.
      if(-1==value && 0==sb.length()) return null; // EOF
    } catch(Exception e) {
      e.printStackTrace();
      return null;
    }

    return sb.toString();
  }

  /**
   * Bubble sort the entries from index pFirst on by their numeric "c" attribute
   */
  public static CameraList[] sortEntries(
    int pFirst,
    CameraList pEntry[]
  )
  {
    boolean swapped;
    do {
      swapped=false;
      // Stops at i>pFirst, so the slots before pFirst are never compared or moved; loadAll passes
      // 2 so its two empty leading slots stay untouched and are never read.
      for(int i=pEntry.length-1; i>pFirst; i--) {
        // Every sorted entry needs a numeric "c" attribute; a missing one throws from parseInt.
        if(Integer.parseInt(getAttribute(pEntry[i].attrs, "c"))
          <Integer.parseInt(getAttribute(pEntry[i-1].attrs, "c"))) {
          // Fields are swapped rather than array elements, so the CameraList objects keep their
          // positions.
          String id=pEntry[i].id;
          String name=pEntry[i].title;
          String attrs=pEntry[i].attrs;
          pEntry[i].id=pEntry[i-1].id;
          pEntry[i].title=pEntry[i-1].title;
          pEntry[i].attrs=pEntry[i-1].attrs;
          pEntry[i-1].id=id;
          pEntry[i-1].title=name;
          pEntry[i-1].attrs=attrs;
          swapped=true;
        }
      }
    } while(swapped);
    return pEntry;
  }

  public static void writeString(
    ByteArrayOutputStream pBaos,
    String pString
  )
  {
    try {
      byte prefix[] = new byte[2];
      // The prefix counts the UTF-8 bytes of the payload, as readUTF reads them back.
      byte bytes[] = pString.getBytes("UTF-8");
      int len=bytes.length;
      // Two-byte big-endian length as readUTF expects, e.g. 300 gives 0x01 0x2C; lengths above
      // 65535 wrap.
      prefix[0] = (byte)(len >> 8);
      prefix[1] = (byte)(len & 0x000000FF);
      pBaos.write(prefix);
      pBaos.write(bytes);
    } catch(IOException e) {}
  }

  public static Image loadImage(
    String pFile
  )
  {
    try {
      // Loaded from the application resources, so the name is made absolute from the jar root.
      return Image.createImage("/" + pFile);
    } catch(IOException e) {
      System.out.println(e.toString());
    }
    return null;
  }

  /**
   * Search pText backwards in steps of three for the three characters of pTriplet.
   * @param pText - text to search in
   * @param pTriplet - the three characters to find
   * @return index of the found triplet (position / 3) or 0 if it was not found
   */
  public static int indexOfTriple(
    String pText,
    String pTriplet)
  {
    int p;
    // Only offsets that are multiples of three from the end are tested, so the table length should
    // be a multiple of three to align cells.
    for(p=pText.length()-3; p>=0; p-=3)
      if(pText.charAt(p)==pTriplet.charAt(0))
        if(pText.charAt(p+1)==pTriplet.charAt(1))
          if(pText.charAt(p+2)==pTriplet.charAt(2))
            break;
    // Not found maps to 0, the same as a match in the first cell, so callers cannot tell the two
    // apart.
    if(p<0) p=0;
    // E.g. a match at offset 9 gives index 3.
    return p/3;
  }

  /**
   * Extract the frame whose row is the triplet index of pKey in pKeys.
   */
  public static Image cropFrame(
    Image pImage,   
    String pKeys,
    String pKey,
    int pWidth,
    int pHeight
  )
  {
    int row = StoreUtil.indexOfTriple(pKeys, pKey);
    Image img = cropRow(pImage, row, pWidth, pHeight);
    return img;
  }

  /**
   * Extract a frame row from the supplied image.
   */
  public static Image cropRow(
    Image pImage,   
    int pRow,
    int pWidth,
    int pHeight
  )
  {
    Image img = Image.createImage(pWidth, pHeight);
    Graphics g = img.getGraphics();
    // The source is shifted up by whole frames; frame 2 of 16px frames is drawn at y=-32.
    g.drawImage(pImage, 0, -pHeight*pRow, 0);
    return img;
  }

  /**
   * Simple key value search like "ID=565"
   */
  public static String getAttribute(
    String pString,
    String pName
  )
  {
    if(null==pString)
      return null;
    int len, idx;
    // Plain substring match, so "c" also matches inside "abc=".
    if(-1==(idx=pString.indexOf(pName+'=')))
      return null;
    StringBuffer sb = new StringBuffer();
    idx+=pName.length()+1;
    // A name found at the very end of the string has the empty value.
    char c=idx<pString.length() ? pString.charAt(idx) : ' ';
    // Unquoted values end at the next space; quoted ones at the closing quote, or at the end of
    // the string.
    char end=' ';
		if(c=='"') {
      end=c;
      idx++; // parse quoted string
    }
    len=pString.length();
		while(idx<len) {
      if((c=pString.charAt(idx++))==end)
        break;
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Percent-encode a value for a URL query, from its UTF-8 bytes, like "a+b@c" to "a%2Bb%40c"
   */
  public static String encode(
    String pValue
  )
  {
    StringBuffer sb = new StringBuffer();
    try {
      byte bytes[] = pValue.getBytes("UTF-8");
      for(int i=0; i<bytes.length; ++i) {
        int c = bytes[i] & 0xFF;
        if((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') || c=='-' || c=='_' || c=='.')
          sb.append((char)c);
        else
          sb.append('%').append("0123456789ABCDEF".charAt(c>>4)).append("0123456789ABCDEF".charAt(c&15));
      }
    } catch(IOException e) {}
    return sb.toString();
  }
}
