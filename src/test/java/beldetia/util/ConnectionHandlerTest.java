package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class ConnectionHandlerTest {

    @Test
    public void settingsNeedDriverAndUrlAndDefaultThePropertyTable() {
        Properties p = new Properties();
        p.setProperty("connection.jdbcUrl", "jdbc:none:x");
        ConnectionHandler ch = new ConnectionHandler();
        assertFalse(ch.loadValuesFromProperties(p));
        p.setProperty("connection.jdbcDriver", "no.such.Driver");
        assertTrue(ch.loadValuesFromProperties(p));
        assertEquals("JChemProperties", ch.getPropertyTable());
        ConnectionHandler copy = new ConnectionHandler(ch);
        assertEquals("jdbc:none:x", copy.getUrl());
        assertNull(copy.getConnection());
    }

    @Test(expected = ClassNotFoundException.class)
    public void connectLoadsTheDriverClass() throws Exception {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("no.such.Driver");
        ch.setUrl("jdbc:none:x");
        ch.connect();
    }
}
