import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CameraList
{
  public String id;
  public String title;
  public String attrs;

  /**
   * Shared across all instances; created lazily by addFavourite.
   */
  public static Vector/*String*/ favouriteKeys = null;

  /**
   * Single shared cursor over the stored list; openReader replaces it, so two scans cannot run
   * interleaved.
   */
  public static DataInputStream reader = null;

  private CameraList(
    String pId,
    String pTitle,
    String pAttrs
  )
  {
    this.id = pId;
    this.title = pTitle;
    this.attrs = pAttrs;
  }

	/**
		Remember the key part (before '=') unless a stored key already starts with it;
		returns true if it was added.
   */
	public static boolean addFavourite(
	  String pId
	)
	{
	  if(null == favouriteKeys)
	    favouriteKeys = new Vector/*String*/();
	  // Only the part before the first '=' is kept.
	  final int p = pId.indexOf("=");
	  if(-1 != p)
	    pId = pId.substring(0, p);
	  for(int i=favouriteKeys.size()-1; i>=0; i--) {
	  	// Prefix check: "AB" is rejected once "ABC" is stored, but "ABC" is still added after
	  	// "AB".
	  	if(((String)favouriteKeys.elementAt(i)).startsWith(pId))
    		return false;
	  }
	  favouriteKeys.addElement(pId);
	  return true;
	}

  /**
   * Read a line based list and store it in the "camlist" RecordStore
   */
  public static void importList(
    DataInputStream pDis
  )
  {
		String line, name;
  	try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	int i=0;
	    // Ends at end of stream or a "#end" line; i counts only lines that are neither comments
	    // nor empty, so it is raised after the continue that skips them.
	    for(line=StoreUtil.readLine(pDis); null!=line && !"#end".equals(line); line=StoreUtil.readLine(pDis)) {
			  name=line.trim();
			  if(name.startsWith(";") || name.equals("")) continue; // comment or empty line

				// every third line is a category, stored as its index
				if(2==i%3) name = "c="+StoreUtil.indexOfTriple(App.codeList, name.toLowerCase());
				StoreUtil.writeString(baos, name);
				++i;
	    }
	    // The sentinel lets readNext stop before running past the record.
	    StoreUtil.writeString(baos, "#end");
			// Replaces the whole stored list.
			StoreUtil.writeRecord("camlist", baos.toByteArray());
	    baos.close();
    } catch(IOException e) {}
  }

  private static void openReader(
  )
  {
    // A missing or empty store gives null here; readNext then finds no entries.
    final byte[] record = StoreUtil.readRecord("camlist");
    reader = null==record ? null : new DataInputStream(new ByteArrayInputStream(record));
  }

  private static CameraList readNext(
  )
  {
  	if(null==reader) return null;
		try {
		  // readUTF matches the two-byte length prefix written by StoreUtil.writeString.
		  final String id = reader.readUTF();
    	if("#end".equals(id)) return null;
		  final String title = reader.readUTF();
		  final String attrs = reader.readUTF();
	  	return new CameraList(id, title, attrs);
 		} catch(IOException e) {
      try { reader.close(); } catch(IOException ee) {}
	  	reader = null;
 			return null;
		}
  }

  /**
   * Append another entry to the stored list (empty values are stored as "*")
   */
  public static void appendEntry(
    String pId,
    String pTitle,
    String pAttrs
  )
  {
    final String p[] = new String[]{pId, pTitle, pAttrs};
  	try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      String s;
      for(int i=0; i<p.length; ++i) {
    	  s = p[i];
        // Empty or null fields become "*"; an empty string would still be written, but "*" keeps
        // the value visible in the list.
        if(null==s || "".equals(s)) s="*";
        StoreUtil.writeString(baos, s);
      }
      final byte[] b = baos.toByteArray();
      baos.close();
      byte[] old = StoreUtil.readRecord("camlist");
      // No stored list yet: the entry starts one, ended by "#end".
      if(null==old) old = new byte[]{0, 4, '#', 'e', 'n', 'd'};
      // The new entry goes before the "#end" that ends the stored list (its last 6 bytes), so
      // scans that stop at that sentinel reach it.
      final int end = old.length-6;
      final byte[] dest = new byte[b.length+old.length];
      System.arraycopy(old, 0, dest, 0, end);
      System.arraycopy(b, 0, dest, end, b.length);
      System.arraycopy(old, end, dest, end+b.length, 6);
			StoreUtil.writeRecord("camlist", dest);
    } catch(IOException e) {}
  }

  /**
   * Rewrite the stored list with the entry whose id is pId replaced by pEntry (id, title, attrs),
   * or left out if pEntry is null (empty values are stored as "*")
   */
  public static void replaceEntry(
    String pId,
    String[] pEntry
  )
  {
    openReader();
  	try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      for(CameraList ce=readNext(); null!=ce; ce=readNext()) {
        String p[] = new String[]{ce.id, ce.title, ce.attrs};
        if(ce.id.equals(pId)) {
          if(null==pEntry) continue;
          p = pEntry;
        }
        for(int i=0; i<p.length; ++i)
          StoreUtil.writeString(baos, "".equals(p[i]) ? "*" : p[i]);
      }
      StoreUtil.writeString(baos, "#end");
      StoreUtil.writeRecord("camlist", baos.toByteArray());
      baos.close();
    } catch(IOException e) {}
  }

  /**
   * Count the stored entries per category; returns one entry per category
   * (count, title, "c=" attribute) after two empty slots, sorted by category.
   */
  public static CameraList[] loadAll(
  )
  {
    openReader();
    final Hashtable ht = new Hashtable();
    int count;
    String cat;
    Integer i;
    for(CameraList ce=readNext(); null!=ce; ce=readNext()) {
      cat=StoreUtil.getAttribute(ce.attrs, "c");
      // The key is the raw "c" value; a null value from an entry without "c" is rejected by the
      // Hashtable.
      count=1;
      if(null!=(i=(Integer)ht.get(cat)))
        count=i.intValue()+1;
      ht.put(cat, new Integer(count));
    }

    // Slots 0 and 1 stay null; sortEntries skips them.
    final CameraList entry[] = new CameraList[ht.size()+2];
    int idx=2;
    for(Enumeration e=ht.keys(); e.hasMoreElements(); ) {
      cat=(String)e.nextElement();
      count=((Integer)ht.get(cat)).intValue();
      final String title = App.categoryLabels[Integer.parseInt(cat)];
      entry[idx++] = new CameraList(""+count, title, "c="+cat);
    }
    return StoreUtil.sortEntries(2, entry);
  }

  public static Vector/*CameraList*/ findByCategory(
    String pCategory
  )
  {
    openReader();
    final Vector/*CameraList*/ entries = new Vector();
    for(CameraList ce=readNext(); null!=ce; ce=readNext())
      if(StoreUtil.getAttribute(ce.attrs, "c").equals(pCategory))
		  	entries.addElement(ce);
    return entries;
	}

  /**
   * Return the stored entries whose key was added as a favourite
   */
	public static Vector/*CameraList*/ findFavourites(
	)
	{
		final Vector/*CameraList*/ entries = new Vector();
    if(null != favouriteKeys)
    {
      openReader();
      for(CameraList ce=readNext(); null!=ce; ce=readNext()) {
        // The part before the first '=' is compared, the part that addFavourite keeps.
        final int p = ce.id.indexOf("=");
        final String key = -1 == p ? ce.id : ce.id.substring(0, p);
        for(int i=0; i < favouriteKeys.size(); i++) {
          final String tag = (String)favouriteKeys.elementAt(i);
          if(key.equals(tag)) {
            entries.addElement(ce);
            break;
          }
        }
      }
    }
		return entries;
	}

  /**
   * Not implemented yet, always returns null
   */
	public static Vector/*CameraList*/ search(
	)
	{
System.out.println("todo search LIST");
		return null;
	}

  public final String toString()
  {
    return "";
  }
}
