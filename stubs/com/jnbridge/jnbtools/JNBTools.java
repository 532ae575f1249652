// Stand-in for the JNBridge .NET bridge tools (com.jnbridge.jnbtools), which no registry serves.
// The .NET bridge is not available on this platform: its calls throw UnsupportedOperationException.
package com.jnbridge.jnbtools;

import java.awt.Component;

public class JNBTools {

    /**
     * @return the native window handle of the component for .NET
     * @throws UnsupportedOperationException always: the .NET bridge is not available here
     */
    public static long fetchHwnd(Component c) {
        throw new UnsupportedOperationException("The .NET bridge (JNBridge) is not available on this platform");
    }
}
