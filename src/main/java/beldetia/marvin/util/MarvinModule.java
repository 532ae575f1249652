package beldetia.marvin.util;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

/** Helps to load modules.
*/
public abstract class MarvinModule implements Serializable {
	private static final long serialVersionUID = 2763330874643316763L;

	abstract public Object modfunc(Object arg);

	/**	@param arg contains the class name followed by the string arguments
	 * for the constructor, separated by whitespace.
	  * 
	  * @throws SecurityException if applet security constraints not met.
	*/
	public static Object load(String arg, HourglassHandler hourglass) throws SecurityException {
		// The first whitespace token is the class name. The rest are passed as Strings to a
		// String-only constructor, e.g. "Foo a b" calls Foo(String, String). A blank arg throws
		// from getName before the try.
		String name = getName(arg);
		String[] args = getArgs(arg);
		Class[] argcl = getArgClasses(args);
		// SecurityException propagates, also when wrapped in an initializer error. Every other
		// failure returns null.
		try {
			return load(name, argcl, args, hourglass);
		} catch(SecurityException ex) {
				throw ex;
		} catch(ExceptionInInitializerError ex) {
			Throwable t = ex.getCause();
			if ( t instanceof SecurityException ) {
				throw (SecurityException)t;
			}
			else {
				throw ex;
			}
		} catch(Throwable ex) {
			return null;
		}
	}

	public static Object load(String name, Class[] argcl, Object[] args, HourglassHandler hourglass)
		throws ClassNotFoundException, NoSuchMethodException, LinkageError, InstantiationException,
		IllegalAccessException, InvocationTargetException {
		// "X" resolves to beldetia.marvin.modules.X, and "sketch.X" to
		// beldetia.marvin.sketch.modules.X. Names starting with "beldetia." are used unchanged.
		int i = name.lastIndexOf('.');
		if ( i < 0 ) {
			name = "beldetia.marvin.modules." + name;
		}
		else {
			if ( !name.startsWith("beldetia.") ) {
				name = "beldetia.marvin." + name.substring(0,i) + ".modules." + name.substring(i + 1);
			}
		}
		return loadClass(name, argcl, args, hourglass);
	}

	/**	@param arg contains the class name followed by the string arguments
	 * for the constructor, separated by whitespace.
	  * 
	  * @throws SecurityException if applet security constraints not met.
	*/
	public static Object loadClass(String arg, HourglassHandler hourglass) throws SecurityException {
		String name = getName(arg);
		String[] args = getArgs(arg);
		Class[] argcl = getArgClasses(args);
		try {
			return loadClass(name, argcl, args, hourglass);
		} catch(SecurityException ex) {
			throw ex;
		} catch(ExceptionInInitializerError ex) {
			Throwable t = ex.getCause();
			if ( t instanceof SecurityException ) {
				throw (SecurityException)t;
			}
			else {
				throw ex;
			}
		} catch(Throwable ex) {
			return null;
		}
	}

        public static Object loadClass(String name, Class[] argcl, Object[] args, HourglassHandler hourglass)
                throws ClassNotFoundException, NoSuchMethodException, LinkageError, InstantiationException,
                IllegalAccessException, InvocationTargetException {
		try {
			// Start is inside the try, so the finally block always pairs it with a stop, even when
			// loading fails.
			moduleLoadingStart();
			if (hourglass != null) {
				hourglass.beginHourglass();
			}
			Class cl = Class.forName(name);
			// With no arguments, argcl and args are null, which reflection treats as empty, so the
			// no-argument constructor is used.
			Constructor constr = cl.getConstructor(argcl);
			return constr.newInstance(args);
		} finally {
			moduleLoadingStop();
			if (hourglass != null) {
				hourglass.endHourglass();
			}
		}
	}


	public Object getSomething(Object o) {
		return null;
	}


	private static String getName(String name) {
		StringTokenizer st = new StringTokenizer(name);
		return st.nextToken();
	}

	private static String[] getArgs(String name) {
		StringTokenizer st = new StringTokenizer(name);
		// n excludes the class name. null is returned when there are no arguments.
		int n = st.countTokens() - 1;
		if ( n > 0 ) {
			st.nextToken();
			String[] args = new String[n];
			for (int i = 0; i < n; ++i) {
				args[i] = st.nextToken();
			}
			return args;
		}
		return null;
	}

	private static Class[] getArgClasses(String[] args) {
		if ( args != null ) {
			Class[] argcl = new Class[args.length];
			for (int i = 0; i < args.length; ++i) {
				argcl[i] = String.class;
			}
			return argcl;
		}
		return null;
	}
	
	/**
	 * This is a counter, not a flag, so overlapping loads keep it positive until the last one
	 * finishes.
	 */
	private static int moduleLoadingCounter = 0;
	
	/** Lock guarding the module loading counter; other code may synchronize
	 * on it to avoid running concurrently with module loading.
	 */
	public static final Object moduleLoadingCounterLock = new Object();
	
	public static boolean isModuleLoadingInProgress() {
		return moduleLoadingCounter > 0;
	}

	private static void moduleLoadingStart() {
		synchronized(moduleLoadingCounterLock) {
			++moduleLoadingCounter;
		}
	}
	
	private static void moduleLoadingStop() {
		synchronized(moduleLoadingCounterLock) {
			--moduleLoadingCounter;
		}
	}
}
