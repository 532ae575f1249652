/*
 * Builds a ChemicalSpace from the rows of one SQL query, one compound per row. The constructor
 * prepares the statement and leaves demo mode on unless the database holds a valid cluster
 * registration code. loadSpace then runs the query and converts each row through loadOne. In demo
 * mode it stops with InvalidLicenseKeyException once the row limit is passed.
 */
package beldetia.clustering;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class SpaceDBLoader implements SpaceLoader {

  private PreparedStatement pstmt = null;

  private float[] weights = null;

  private boolean isDemoMode = true;

  private boolean readid = true;
  
  private int actid = 0;
  
  /**
   * Any Throwable from the registration check is swallowed, which leaves demo mode on.
   */
  public SpaceDBLoader(ConnectionHandler conh, String sql) throws SQLException {

    pstmt = conh.getConnection().prepareStatement(sql);
    try {
      DatabaseProperties prop = new DatabaseProperties(conh);
      long code = DatabaseOptions.getClusterRegistrationCode(prop);
      if (code != 0L && DatabaseOptions.isValidClusterRegistrationCode(code)) {
        isDemoMode = false;
      }
    } catch(Throwable e) {
    }
  }

  public ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid) throws SQLException, InvalidLicenseKeyException {
    
    ResultSet rs = null;
    this.readid = readid;
    ChemicalSpace space = new ChemicalSpace(weights, fpsize, dimensions);
    this.weights = weights;

    try {

      rs = pstmt.executeQuery();

      int i = 0;
      int max = 1000;
      while (rs.next()) {

        space.add(loadOne(i, rs, fpsize, dimensions));

        // i is the zero-based row index, so the exception comes on the 1001st row, after that row
        // has been added.
        if (isDemoMode && i == max) {
          throw new InvalidLicenseKeyException("Error! Clustering is limited to " + max + " structures in demo mode.\nPlease contact sales@licensing.example for a license key.");
        }

        i++;
      }

    } catch (SQLException sqle) {
      space.clear();
      space = null;
      throw sqle;
    } catch (InvalidLicenseKeyException ile) {
      space.clear();
      space = null;
      throw ile;
    } finally {
      if (rs != null)
        rs.close();
      if (pstmt != null)
        pstmt.close();
    }

    // Reached only when every row loaded.
    space.prepareInvertedFile();
    return space;
  }

  /**
   * Column layout: an optional id column, then fpsize/32 int fingerprint columns, then one float
   * column per dimension scaled by sqrt(weights[j+1]). For example, fpsize 512 with readid puts
   * the id in column 1, the fingerprint in columns 2 to 17 and the coordinates from column 18 on.
   */
  private ACompoundInTheSpace loadOne(int index, ResultSet rs, int fpsize, int dimensions) throws SQLException {

    int i = 0;
    int[] fp = new int[fpsize / 32];
    float[] coordinates = (dimensions == 0) ? null : new float[dimensions];
    int id;

    if (readid) {
      id = rs.getInt(1);
      i = 2;
    } else {
      // Generated ids carry on from any earlier load by this instance: 1, 2, 3 and so on.
      id = ++actid;
      i = 1;
    }

    for (int j = 0; j < fp.length; j++) {
      fp[j] = rs.getInt(i);
      i++;
    }

    for (int j = 0; j < dimensions; j++) {
      coordinates[j] = (float) (rs.getFloat(i) * Math.sqrt(weights[j + 1]));
      i++;
    }

    return new ACompoundInTheSpace(index, id, fp, fpsize, coordinates);
  }
  
  protected void finalize() {
    try {
      pstmt.close();
    } catch(SQLException exc) {
      exc.printStackTrace();
    }
  } 
}
