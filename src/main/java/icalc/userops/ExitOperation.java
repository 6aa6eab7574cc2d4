/*
 * Closes the window and ends the JVM when the command comes with no arguments; otherwise prints an
 * error.
 */
package icalc.userops;

import icalc.util.Console;

import java.util.Vector;

import javax.swing.JFrame;

public class ExitOperation extends UserOperation {

	final JFrame frame;

	public ExitOperation(JFrame frame, Console console) {
		super(console);
		this.frame = frame;
	}

	public void execute(Vector<String> params) {
		switch (params.size()) {
			// The frame is disposed before System.exit ends the process.
			case 1: frame.dispose(); System.exit(0);
				break;
			default: console.println("Bad argument count");
		}
	}

}
