/*
 * A checked IOException with a message and an optional cause, which
 * JavaLangUtil.setCauseIfPossible attaches after construction.
 */
package beldetia.marvin.util;

import java.io.IOException;

public class MolExportException extends IOException {

    public MolExportException(String s) {
        super(s);
    }

    public MolExportException(String s, Throwable cause) {
        super(s); JavaLangUtil.setCauseIfPossible(this,cause);
    }

    public MolExportException(Throwable cause) {
        super(cause.getMessage());  JavaLangUtil.setCauseIfPossible(this,cause);
    }

}
