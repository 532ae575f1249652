// Stand-in for the JCom/JacoZoom Windows COM bridge (com.inzoom), which no registry serves.
// COM is not available on this platform: every call into COM throws ComJniException.
package com.inzoom.comjni;

import com.inzoom.util.Guid;

public interface IDispatch extends IUnknown {

    public static Guid IID = new Guid(0x00020400, (short) 0, (short) 0, new char[0]);
}
