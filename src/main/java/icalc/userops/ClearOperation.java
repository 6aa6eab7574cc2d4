/*
 * Clears the console when the command comes with no arguments; any other token count prints an
 * error instead.
 */
package icalc.userops;

import icalc.util.Console;

import java.util.Vector;

public class ClearOperation extends UserOperation {

	public ClearOperation(Console console) {
		super(console);
	}

	public void execute(Vector<String> params) {
		// Size 1 means only the command word itself.
		switch (params.size()) {
			case 1: console.clear();
				break;
			default: console.println("Bad argument count");
		}
	}

}
