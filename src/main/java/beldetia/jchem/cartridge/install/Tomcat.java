/*
 * Drives a Tomcat manager over HTTP. Each operation becomes a URL under <base>/manager/ with an
 * optional path parameter, sent through HttpUtil with the manager credentials. The reply text is
 * returned and also echoed to stderr. getInstalledApplications parses the list reply into WebApp
 * records, and uploadInstallApp reads a war file fully into memory and sends it with the deploy
 * command.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Access to a Tomcat server management interface.
 * The given user must have the manager role in $CATALINA_HOME/conf/tomcat-users.xml.
 */
public class Tomcat {
	/**
	 * Base URL of the Tomcat listener (eg. http://localhost:8090)
	 */
	private String url;
	private String managerName;
	private String managerPassword;
	
	public Tomcat(String url, String managerName, String managerPassword) {
		this.url = url;
		
		this.managerName = managerName;
		this.managerPassword = managerPassword;
	}
	
	public WebApp[] getInstalledApplications() throws Exception {
		ArrayList appList = new ArrayList();
		
		// The list reply has a status line starting with "OK", followed by one line per
		// application.
		String appListString = callManager("list", null);
		StringTokenizer listTokenizer = new StringTokenizer(appListString, "\n");
		while (listTokenizer.hasMoreTokens()) {
			String line = listTokenizer.nextToken();
			if (line.startsWith("OK")) {
				// status line
				continue;
			} else {
				// application line
				appList.add(new WebApp(line));
			}
		}
		
		return (WebApp[])appList.toArray(new WebApp[appList.size()]);
	}
	
	/**
	 * Reads the war file and deploys it under the given context root.
	 */
	public void uploadInstallApp(String pathToWar, String contextRoot) throws Exception {
		// The whole file is buffered in memory, read in 4096-byte chunks until read returns -1.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		InputStream in = new FileInputStream(pathToWar);
		try {
			byte[] buffer = new byte[4096];
			
			int readCount = in.read(buffer);
			while (readCount != -1) {
				bout.write(buffer, 0, readCount);
				readCount = in.read(buffer);
			}
		} finally {
			in.close();
		}
		
		// The war bytes are passed as the request content; the other commands pass null.
		callManager("deploy", contextRoot, bout.toByteArray());
	}
	
	public void reloadApplication(String contextRoot) throws Exception {
		callManager("reload", contextRoot);
	}
	
	public void removeApplication(String contextRoot) throws Exception {
		callManager("remove", contextRoot);
	}
	
	private String callManager(String command, String contextRoot) throws Exception {
		return callManager(command, contextRoot, null);
	}
	
	private String callManager(String command, String contextRoot, byte[] contentToPut) throws Exception {
		String managerUrl = url;
		if (!managerUrl.endsWith("/")) {
			managerUrl += "/";
		}
		
		managerUrl += "manager/";
		
		String commandUrl = managerUrl + command;
		
		if (contextRoot != null) {
			// A "/" is prepended, so contextRoot is expected without a leading slash; passing
			// "/app" would give "path=//app".
			commandUrl += "?path=/" + contextRoot;
		}
		
		byte[] reply = HttpUtil.callUrl(commandUrl, managerName, managerPassword, contentToPut);
		
		// Decoded with the platform default charset.
		String replyString = new String(reply);
		
		System.err.println("reply=" + replyString);
		
		return replyString;
	}

	public static class WebApp {
		/**
		 * e.g. /manager
		 */
		public String context;
		
		/**
		 * E.g. running
		 */
		public String state;
		
		public int sessions;
		
		public WebApp(String context, String state, int sessions) {
			super();
			this.context = context;
			this.state = state;
			this.sessions = sessions;
		}
		/**
		 * Parses "context:state:sessions", e.g. "/manager:running:0" gives "/manager", "running"
		 * and 0. A line with fewer than three fields throws NoSuchElementException, and a
		 * non-numeric count throws NumberFormatException.
		 */
		public WebApp(String description) {
			StringTokenizer fieldTokenizer = new StringTokenizer(description, ":");
			
			context = fieldTokenizer.nextToken();
			state = fieldTokenizer.nextToken();
			sessions = Integer.parseInt(fieldTokenizer.nextToken());
		}
		
		public String toString() {
			return "WebApp[context=" + context + ", state=" + state + ", session=" + sessions;
		}
	}
	
	private static void testUploadInstallApp() throws Exception {
		String path = "C:\\users\\jdoe\\chemaxon\\cvs.main\\jchem\\jchemsite\\cartridge\\jchemstreams.war";
		Tomcat tomcat = new Tomcat("http://localhost:8090", "admin", "admin");
		
		tomcat.uploadInstallApp(
			"C:\\users\\jdoe\\chemaxon\\cvs.main\\jchem\\jchemsite\\cartridge\\jchemstreams.war", 
			"zazi");
	}
	
	private static void testListWebApps() throws Exception {
		Tomcat tomcat = new Tomcat("http://localhost:8090", "admin", "admin");
		
		WebApp[] webapps = tomcat.getInstalledApplications();
		for (int ix = 0; ix < webapps.length; ix++) {
			WebApp app = webapps[ix];
			
			System.out.println(app);
		}
	}
	
	/**
	 * Runs only the upload test against a local server.
	 */
	public static void main(String[] args) throws Exception {
		testUploadInstallApp();
	}
}
