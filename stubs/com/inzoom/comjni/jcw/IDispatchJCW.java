// Stand-in for the JCom/JacoZoom Windows COM bridge (com.inzoom), which no registry serves.
// COM is not available on this platform: every call into COM throws ComJniException.
package com.inzoom.comjni.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/** Java wrapper of a COM IDispatch pointer. */
public class IDispatchJCW implements IDispatch {

    private static final String NOT_AVAILABLE = "COM is not available on this platform";

    protected IDispatchJCW(int comPtr, boolean addRef) throws ComJniException {
        throw new ComJniException(NOT_AVAILABLE);
    }

    protected IDispatchJCW(int comPtr, Guid iid) throws ComJniException {
        throw new ComJniException(NOT_AVAILABLE);
    }

    protected IDispatchJCW(IUnknown unk, Guid iid) throws ComJniException {
        throw new ComJniException(NOT_AVAILABLE);
    }

    protected IDispatchJCW(int comPtr, Guid iid, boolean releaseComPtr) throws ComJniException {
        throw new ComJniException(NOT_AVAILABLE);
    }

    protected Variant invokeGet(int dispId) throws ComJniException {
        throw new ComJniException(NOT_AVAILABLE);
    }

    protected void invokePut(int dispId, Variant value) throws ComJniException {
        throw new ComJniException(NOT_AVAILABLE);
    }

    protected Variant invoke(int dispId, int lcid, int flags, Variant[] args, Object namedArgs) throws ComJniException {
        throw new ComJniException(NOT_AVAILABLE);
    }

    public void release() {
    }
}
