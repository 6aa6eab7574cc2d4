/*
 * Registers a math package under a new name from a class read out of a given jar file, for a
 * command with exactly three arguments. The name is checked for reuse before the jar is touched.
 * Each reflective failure from loading or registration is reported as a one-line console error
 * instead of being thrown.
 */
package icalc.userops;

import icalc.CalcParser;
import icalc.util.Console;
import icalc.util.JarClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class LoadJarOperation extends UserOperation {
	public LoadJarOperation(Console console) {
		super(console);
	}

	public void execute(Vector<String> params) {
		switch (params.size()) {
			case 4: loadJar(params.get(1),params.get(2),params.get(3)); break;
			default: console.println("Bad argument count");
		}
	}

	public void loadJar(String packageName, String jarFileName, String className) {
		if ( CalcParser.getPackage(packageName) != null ) {
			console.println( "Package name already used." );
			return;
		}

		try {
			// Each call builds its own JarClassLoader from the given file name and asks it for the
			// class, which is then handed to CalcParser for registration.
			JarClassLoader jcl = new JarClassLoader(jarFileName);
			Class<?> c = jcl.loadClass(className);
			CalcParser.addPackage(packageName,c);
			console.println("Package loaded.");
		} catch ( ClassNotFoundException e ) {
			console.println("ERROR: Class not found");
		} catch ( IllegalAccessException e ) {
			console.println("ERROR: Illegal access");
		} catch ( NoSuchMethodException e ) {
			console.println("ERROR: No such method");
		} catch ( InvocationTargetException e ) {
			console.println("ERROR: Invocation target exception");
		} catch ( InstantiationException e ) {
			console.println("ERROR: Instantiation exception");
		}
	}
}
