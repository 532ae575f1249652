package beldetia.alchemist.utils;

import beldetia.util.BrowserLauncher;

import java.io.IOException;

/**
 * Opens a page in the system's web browser for the Alchemist windows.
 */
public class AlchemistBrowserLauncher {

	public static void launchBrowser(String url) {
		try {
			BrowserLauncher.openURL(url);
		} catch (IOException e) {
			System.err.println("Cannot open the browser for " + url + ": " + e.getMessage());
		}
	}
}
