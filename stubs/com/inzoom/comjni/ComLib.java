// Stand-in for the JCom/JacoZoom Windows COM bridge (com.inzoom), which no registry serves.
// COM is not available on this platform: every call into COM throws ComJniException.
package com.inzoom.comjni;

import com.inzoom.util.Guid;

public class ComLib {

    public static int coCreateInstance(Guid clsid, Guid iid, short context) throws ComJniException {
        throw new ComJniException(ComJniException.NOT_AVAILABLE);
    }

    public static int coCreateInstance(Guid clsid, Guid iid) throws ComJniException {
        throw new ComJniException(ComJniException.NOT_AVAILABLE);
    }

    /** Connects an event sink to the connection point of source for the events interface diid. */
    public static int advise(IUnknown source, Guid diid, Object sink) throws ComJniException {
        throw new ComJniException(ComJniException.NOT_AVAILABLE);
    }

    /** Disconnects the event sink of the given cookie. */
    public static void unadvise(IUnknown source, Guid diid, int cookie) throws ComJniException {
        throw new ComJniException(ComJniException.NOT_AVAILABLE);
    }
}
