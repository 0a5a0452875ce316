/*
 * Downloads a URL over HTTP on its own thread, reading the response into a local buffer one byte
 * per character.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class PageFetcher implements Runnable {

	private Thread thread;
	private String url;
	
	public PageFetcher(String url) {
		this.url = url;
		// The thread starts before the constructor returns, so fetching begins as soon as the
		// object exists.
		thread = new Thread(this);
		thread.start();
	}
	
	public final void run() {
		fetch();
	}
	
	private void fetch() {
		try {
			StringBuffer buffer = new StringBuffer();
            int ch;
            
            HttpConnection httpConn = (HttpConnection)Connector.open(url);
            InputStream inputStream = httpConn.openInputStream();
            
            long length = httpConn.getLength();
            // With a known length of 5 and a stream ending after 3 bytes, 3 characters are kept
            // and the 2 extra reads are skipped.
            if (length != -1L) {
            	for (int i=0; i<length; i++) {
            		ch = inputStream.read();
            	    if (ch != -1) {
            		    buffer.append((char) ch);
            	    }
                }
            } else {
            	// Length -1 means unknown, so reading stops at end of stream.
            	while ((ch = inputStream.read()) != -1 ) {
            		buffer.append((char) ch );
            	}
            }
                
            inputStream.close();
            httpConn.close();
		} catch (Exception e) {
			// Open or read failures are only printed.
			e.printStackTrace();
		}
	}
}
