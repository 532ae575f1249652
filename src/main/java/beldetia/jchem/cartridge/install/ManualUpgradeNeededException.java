/*
 * SQLException raised when SQL operators cannot be upgraded automatically on a given Oracle
 * version; its message embeds the version and the statement.
 */
package beldetia.jchem.cartridge.install;

import java.sql.SQLException;

public class ManualUpgradeNeededException extends SQLException {
  public ManualUpgradeNeededException() {
    super();
  }

  public ManualUpgradeNeededException(int dbMajorVersion, int dbMinorVersion, String stmt) {
    // For example, 9, 2 and "drop operator x;" give a message containing "(9.2): drop operator x;
    // This JChem Cartridge upgrade must be manually performed."
    super("SQL operators cannot be upgraded with this Oracle version (" + dbMajorVersion + "." + dbMinorVersion +
        "): " + stmt + " This JChem Cartridge upgrade must be manually performed.");
  }
}
