/*
 * Loads compounds into a ChemicalSpace; the implementations here read database rows or text lines.
 */
package beldetia.clustering;

import java.io.IOException;
import java.sql.SQLException;

public interface SpaceLoader {
  
  public ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid) throws IOException, SQLException, InvalidLicenseKeyException;

}
