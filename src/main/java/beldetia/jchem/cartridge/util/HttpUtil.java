/*
 * Performs one HTTP request to a URL and returns the whole response body as bytes.
 */
package beldetia.jchem.cartridge.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	public static byte[] callUrl(String urlString, String username, String password) throws Exception {
		return callUrl(urlString, username, password, null);
	}
	
	/**
	 * The request uses PUT when content is given and otherwise keeps the connection's default
	 * method. The Basic Authorization header is added only when both username and password are
	 * non-null. The body is written after connect and before the response is read, and the
	 * response is read in 4096-byte pieces until end of stream.
	 */
	public static byte[] callUrl(String urlString, String username, String password, byte[] contentToPut) throws Exception {
		System.err.println("url: " + urlString);
		URL url = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setAllowUserInteraction(false);
		if(contentToPut != null)
			con.setRequestMethod("PUT");
		if(username != null && password != null)
			con.setRequestProperty ( "Authorization", "Basic " + BasicAuth.encode(username, password) );
		con.connect();
		if(contentToPut != null) {
			OutputStream out = con.getOutputStream();
			out.write(contentToPut);
			out.flush();
			out.close();
		}
		InputStream in = con.getInputStream();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int readCount = in.read(buffer);
		while(readCount != -1) {
			bout.write(buffer, 0, readCount);
			readCount = in.read(buffer);
		}
		return bout.toByteArray();
	}

}
