package beldetia.jchem.db;

import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.sql.SQLException;

import org.junit.Test;

import beldetia.util.ConnectionHandler;

/** The MySQL driver that jcman's help names loads; here it finds no server on a closed port. */
public class MySqlDriverTest {

    @Test(timeout = 60000)
    public void namedDriverLoadsAndTriesTheServer() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        ConnectionHandler conh = new ConnectionHandler();
        conh.setDriver("org.gjt.mm.mysql.Driver");
        conh.setUrl("jdbc:mysql://127.0.0.1:" + port + "/test?connectTimeout=5000");
        conh.setLoginName("jc");
        conh.setPassword("");
        try {
            conh.connect();
            fail("no server on port " + port);
        } catch (SQLException e) {
            // the driver is there and reports the refused connection
        }
    }
}
