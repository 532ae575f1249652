/*
 * Serializable profiling record for one insert, holding the table, its sizes and millisecond-style
 * long timestamps taken at each hand-off between PL/SQL, JSP and servlet. toString is used to
 * print the timeline.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class InsertProfile implements Serializable {
    public int id;
    public int sessionId;
    public String tableName;
    public int tableSize;
    public int insertSize;
    public long plsqlEntered;
    public long jspEntered;
    public long leaveJspForServlet;
    public long servletEntered;
    public long leavingServlet;
    public long backFromServlet;
    public long insertPsReady;
    public long startUpdateTracking;
    public long leaveJspForPlsql;
    public long backInPlsql;

    /**
     * Prints only the timestamp fields in path order; id, sessionId, tableName, tableSize and
     * insertSize are left out of the text.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName()).
            append("[plsqlEntered=").append(this.plsqlEntered).
            append(", jspEntered=").append(this.jspEntered).
            append(", leaveJspForServlet=").append(this.leaveJspForServlet).
            append(", servletEntered=").append(this.servletEntered).
            append(", leavingServlet=").append(this.leavingServlet).
            append(", backFromServlet=").append(this.backFromServlet).
            append(", insertPsReady=").append(this.insertPsReady).
            append(", startUpdateTracking=").append(this.startUpdateTracking).
            append(", leaveJspForPlsql=").append(this.leaveJspForPlsql).
            append(", backInPlsql=").append(this.backInPlsql);
        return buffer.toString();
    }
    
}
