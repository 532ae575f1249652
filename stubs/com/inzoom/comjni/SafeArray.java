// Stand-in for the JCom/JacoZoom Windows COM bridge (com.inzoom), which no registry serves.
// COM is not available on this platform: every call into COM throws ComJniException.
package com.inzoom.comjni;

public class SafeArray {
}
