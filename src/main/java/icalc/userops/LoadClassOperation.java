/*
 * Registers a math package under a new name from a class looked up by name on the current
 * classpath, for a command with exactly two arguments. The name is checked for reuse before any
 * loading. Each reflective failure from lookup or registration is reported as a one-line console
 * error instead of being thrown.
 */
package icalc.userops;

import icalc.CalcParser;
import icalc.util.Console;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class LoadClassOperation extends UserOperation {
	public LoadClassOperation(Console console) {
		super(console);
	}

	public void execute(Vector<String> params) {
		switch (params.size()) {
			case 3: loadClass(params.get(1),params.get(2)); break;
			default: console.println("Bad argument count");
		}
	}

	public void loadClass(String packageName, String className) {
		// Checking first means an existing package is never replaced, and the class is not even
		// looked up when the name is taken.
		if ( CalcParser.getPackage(packageName) != null ) {
			console.println( "Package name already used." );
			return;
		}

		try {
			CalcParser.addPackage(packageName,Class.forName(className));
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
