package beldetia.marvin.util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.BitSet;

/**
 * Utility functions for supporting multiple Java version.
 */
public class JavaLangUtil {

	/**
	 * Creates a <code>RuntimeException</code> with the message and, if supported,
	 * the cause of the given throwable.
	 */
	public static RuntimeException newRuntimeException(Throwable cause) {
		return (RuntimeException)newThrowable(RuntimeException.class, cause);
	}

	/**
	 * Creates an <code>IllegalArgumentException</code> with the message and, if supported,
	 * the cause of the given throwable.
	 */
	 public static IllegalArgumentException newIllegalArgumentException(Throwable cause) {
		return (IllegalArgumentException)newThrowable(IllegalArgumentException.class, cause);
	 }

	 /**
	 * Creates an <code>IOException</code> with the given message and, if supported,
	 * the given cause.
	 */
	 public static IOException newIOException(String s, Throwable cause) {
		 IOException ex = new IOException(s);
		 setCauseIfPossible(ex, cause);
		 
		 return ex;
	 }
	 
	 /**
	  * Uses the (String, Throwable) constructor if present, else (String) with the message only.
	  * If neither works, it prints the cause's stack trace and terminates the JVM. cause must not
	  * be null.
	  */
	 private static Throwable newThrowable(Class excl, Throwable cause) {
		Class[] argcl = new Class[] { String.class, Throwable.class };

                Constructor c = null;
                try {
                        c = excl.getConstructor(argcl);
                } catch(NoSuchMethodException ex) {
                        try {
                                argcl = new Class[] { String.class };
                                c = excl.getConstructor(argcl);
				try {
					return (Throwable)c.newInstance(new Object[] { cause.getMessage() });
				} catch(Exception ex2) {
				}
                        } catch(NoSuchMethodException ex2) {
			}
			cause.printStackTrace();
			System.exit(1);
                }
		
		try {
			return (Throwable)c.newInstance(new Object[] { cause.getMessage(), cause });
		} catch(Exception ex) {
			cause.printStackTrace();
			System.exit(1);
			
			return null;
		}
	 }

	/**
	 * initCause is reached by reflection, and every failure is swallowed. That includes a cause
	 * that has already been set, which leaves ex unchanged.
	 */
	public static void setCauseIfPossible(Throwable ex, Throwable cause) {
		Class[] argcl = new Class[]{ Throwable.class };
		
		Method m = null;
		try {
			m = (ex.getClass()).getMethod("initCause", argcl);
			m.invoke(ex, new Object[]{ cause });
		} catch(Throwable ex2) {
		}
	}
	
	/*
	 * Emulates <code>java.util.BitSet.nextSetBit</code>.
	 */
	public static int nextSetBit(BitSet bitSet, int fromIndex) {
		// Only bits below size() are searched; past that, -1 is returned. A negative fromIndex
		// makes get throw.
		int size = bitSet.size();
		for (int i = fromIndex; i < size; i++) {
			if (bitSet.get(i)) {
				return i;
			}
		}
		return -1;
	}



}
