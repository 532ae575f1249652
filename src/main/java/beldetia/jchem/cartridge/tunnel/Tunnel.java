package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.jcservcli.BlockingClient;
import beldetia.jchem.cartridge.jcservcli.JChemServerClient;
import beldetia.jchem.cartridge.jcservcli.JcsClientImplRepos;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * Is responsible to relay the messages between client and server sides.
 * This class is completely independent of the message types, it only
 * takes care of relaying them to the server side and returning the responded
 * message.
 */
public class Tunnel implements Debug {

	private static UserInfo userInfo;
	private JChemServerClient jcsrvClient;

	/**
	 * With Integer.MAX_VALUE as the byte limit, the whole response is requested in one call.
	 */
	public byte[] sendMessage(Object message) throws Exception {
		return sendMessage(message, Integer.MAX_VALUE);
	}

	/**
	 * The message is sent as Java serialization bytes under the operator name "tunnel". At most
	 * nrRequestedBytes come back, and the rest is fetched with readMore.
	 */
	public byte[] sendMessage(Object message, int nrRequestedBytes) throws Exception {
		String operatorClass = "tunnel";

		//remembered so that it can be sent again later
		// (see sendUserInfoIfAvailable)
		if (message instanceof UserInfo) {
			userInfo = (UserInfo)message;
		}

		//serialize the passed object
		ByteArrayOutputStream objOut = new ByteArrayOutputStream();
		ObjectOutputStream objOutStream = new ObjectOutputStream(objOut);
		objOutStream.writeObject(message);
		objOutStream.close();

		// The client is stored on the instance because readMore continues on the same client.
		// Calling readMore before any sendMessage leaves jcsrvClient null.
		jcsrvClient = JcsClientImplRepos.getClient(BlockingClient.class);

		//request server operation
		return jcsrvClient.call(operatorClass, objOut.toByteArray(), nrRequestedBytes);
	}

	public byte[] readMore(int nrRequestedBytes) throws Exception {
		return jcsrvClient.readMore(nrRequestedBytes);
	}

	/**
	 * Sends the last remembered UserInfo again, for example after a new server connection. It does
	 * nothing if no UserInfo was ever sent.
	 */
	public static void sendUserInfoIfAvailable() throws Exception {
		System.err.println("Tunnel.userInfo="+userInfo);
		if (userInfo != null  ) {
			new Tunnel().sendMessage(userInfo);
		}
	}
}
