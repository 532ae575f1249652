// Stand-in for the JCom/JacoZoom Windows COM bridge (com.inzoom), which no registry serves.
// COM is not available on this platform: every call into COM throws ComJniException.
package com.inzoom.util;

/** A COM GUID. */
public class Guid {

    public Guid(int data1, short data2, short data3, char[] data4) {
    }
}
