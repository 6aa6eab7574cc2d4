/*
 * Base for console commands: a raw command line is split on whitespace into tokens and handed to
 * the subclass's execute(Vector), with the command word itself kept as the first token.
 */
package icalc.userops;

import icalc.util.Console;

import java.util.StringTokenizer;
import java.util.Vector;

public abstract class UserOperation {

	final Console console;

	public UserOperation(Console console) {
		this.console = console;
	}

	public void execute(String command) {
		Vector<String> params=new Vector<String>();
		// An empty or blank command yields an empty vector, which each subclass here treats as a
		// bad argument count.
		StringTokenizer st=new StringTokenizer(command);
		while ( st.hasMoreTokens() ) params.add(st.nextToken());
		execute(params);
	}

	abstract public void execute(Vector<String> params);

}
