// Stand-in for the JCom/JacoZoom Windows COM bridge (com.inzoom), which no registry serves.
// COM is not available on this platform: every call into COM throws ComJniException.
package com.inzoom.comjni;

public class Variant {

    public Variant(String value, short type, boolean byRef) {
    }

    public Variant(int value, short type, boolean byRef) {
    }

    public String getString() throws ComJniException {
        throw new ComJniException(ComJniException.NOT_AVAILABLE);
    }

    public int getInt() throws ComJniException {
        throw new ComJniException(ComJniException.NOT_AVAILABLE);
    }

    public SafeArray getSafeArray() throws ComJniException {
        throw new ComJniException(ComJniException.NOT_AVAILABLE);
    }

    public void release() {
    }
}
