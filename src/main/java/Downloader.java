/*
 * Fetches a URL over HTTP on a worker thread and reports the outcome to the app. start stores the
 * URL and mode, launches run on a new thread, then shows the canvas in its progress mode with a
 * mode-dependent caption. run reads the body in chunks, raising the static received count and
 * repainting so the canvas can draw progress against length. It then joins the chunks into data
 * and calls handleResult, leaving any exception text in error.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Downloader
  implements Runnable
{
  public String url = null;
  public String error = null;

  public int mode = -1;

  public ImageCanvas canvas = null;

  public App app = null;

  public final void start(
    String pUrl,
    int pMode
  )
  {
    url = pUrl;
    mode = pMode;
    length = 0;
    error = null;

    worker = new Thread(this);
    worker.start();

		String msg = App.getText(30);
    if(mode==1) msg = App.getText(33);

    ImageCanvas.caption = msg;
		canvas.setMode(1); // paint progress
    app.display.setCurrent(canvas);
  }

  public static byte[] data = null;

  public static int length;
  public static int received;
  public static Thread worker;

  public final void run()
  {
    length = received = 0;
    data = null;
    DataInputStream is = null;
    HttpConnection con = null;
    boolean ok=false;
    try {
      con = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true); // GET
      int result = con.getResponseCode();
      if(HttpConnection.HTTP_OK != result) {
        // Non-200 codes are thrown so they take the same catch as network failures and set error.
        if(HttpConnection.HTTP_NOT_FOUND==result) throw new IOException("404 server not found");
        throw new IOException(result+" IOException");
      }

      is = con.openDataInputStream();
      // getLength gives -1 when the server sends no length; the canvas then draws no bar.
      length=(int)con.getLength();

      byte[] buffer = new byte[2048];
      byte[] temp = null;
      // Chunks are kept separately because the total size is only known after the stream ends.
      final Vector/*byte[]*/ parts = new Vector();
      for(int n=0; -1 != n; ) {
        n = is.read(buffer);
        if(-1 != n) {
          temp = new byte[n];
          System.arraycopy(buffer, 0, temp, 0, n);
          parts.addElement(temp);
          received += n;
          canvas.repaint();

          Thread.yield();
        }
      }

      data = new byte[received];
      byte[] dp;
      for(int lastoff=0, i=0; i<parts.size(); ++i) {
        dp = (byte[])parts.elementAt(i);
        int plen=dp.length;
        System.arraycopy(dp, 0, data, lastoff, plen);
        lastoff+=plen;
      }
      ok=true;
    } catch(Throwable e) {
      error = e.toString();
    }

    // Both streams are closed on success and failure before the app is told.
    if(null != is) try { is.close();  } catch(Exception e) {}
    if(null != con) try { con.close(); } catch(Exception e) {}

    app.handleResult(ok);
  }
}
