package beldetia.jchem.cartridge.install;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PlSqlLoader {
	private Connection conn;

	public PlSqlLoader(Connection conn) {
		this.conn = conn;
	}

	public void load(String fileName) throws IOException, SQLException {
		StringBuffer entity = new StringBuffer();
		
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		
		try {
			String line = br.readLine();
			while (line != null) {
				// The rem pattern matches "rem", "rema", "remar" or "remark" on its own or
				// followed by whitespace, so a line such as "remove ..." is kept.
				line = line.trim();
				// "rem"/"remark" comment lines and lines starting with "whenever", in any case,
				// are dropped; everything else, including blank lines, is collected.
				if (line.toLowerCase().matches("rem(a|ar|ark)?(\\s.*)?") 
					|| line.toLowerCase().startsWith("whenever")) {
					// comments and directives are skipped
					
				} else {
					if (line.startsWith("/") && !line.startsWith("/*")) {
						// entity end
						load0(entity.toString());
						// Clearing the buffer keeps the next statement from repeating this one's
						// text.
						entity.setLength(0);
					} else {
						// continue the loading
						entity.append("\n").append(line);
					}
				}
				
				line = br.readLine();
			}
		} finally {
			br.close();
		}
	}
	
	private void load0(String string) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(string);
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Checks and retrieves errors for a compiled PL/SQL object.
	 */
	public static void checkErrors(Connection conn, String owner, String type, String name, 
			PlSqlErrorHandler eh) 
		throws SQLException
	{
		StringBuffer buffer = new StringBuffer();
		
		// The parameters are uppercased in SQL, so callers may pass owner, type and name in any
		// case.
		String errorCheckSql = "select text, line, position from all_errors"
			+ " where "
			+ " owner = upper(?)"
			+ " and type = upper(?)"
			+ " and name = upper(?)"
			+ " order by sequence";

		PreparedStatement pstmt = conn.prepareStatement(errorCheckSql);
		try {
			int idxParam = 1;

			pstmt.setString(idxParam++, owner);
			pstmt.setString(idxParam++, type);
			pstmt.setString(idxParam++, name);
			
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				String text = rs.getString("text");
				String line = rs.getString("line");
				String position = rs.getString("position");
				
				// An empty buffer means this is the first row; the handler sees only that text and
				// may throw its own SQLException before the summary one.
				if (buffer.length() == 0 && eh != null) {
					// only for first error
					eh.handleErrorText(text);
				}
				buffer.append("\n");
				// Each row is written as "\n[line,position]: text", e.g. "[3,10]: ...".
				buffer.append("[").append(line)
					.append(",").append(position)
					.append("]: ").append(text);
			}
		} finally {
			pstmt.close();
		}
		
		// Any error row makes the method throw; with none it returns normally.
		if (buffer.length() > 0) {
			throw new SQLException(buffer.toString());
		}
		
	}

	public interface PlSqlErrorHandler {
		public void handleErrorText(String errorText) throws SQLException;
	}

}
