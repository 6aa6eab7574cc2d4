/*
 * Answers help commands by printing formatted topics to the console. With no argument it lists
 * meta commands, control structures and registered packages. One argument looks up a keyword, a
 * package.member name, a package, or a bare member name searched in every package. Two arguments
 * name a package and a member. Package data is read from CalcParser's registry on each call, so
 * packages loaded later also appear. Shared helpers print bold titles, indented multi-line values,
 * and lists whose entries are hyperlinks that run the matching help command.
 */
package icalc.userops;

import icalc.CalcParser;
import icalc.calculation.Constant;
import icalc.calculation.Function;
import icalc.util.Console;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

public class HelpOperation extends UserOperation {

	public HelpOperation(Console console) { super(console); }

	public void execute(Vector<String> params) {
		// The token count includes the command word, so size 2 carries one topic and size 3
		// carries a package and a member name.
		switch (params.size()) {
			case 1: help(); break;
			case 2: help(params.get(1)); break;
			case 3: help(params.get(1), params.get(2)); break;
			default: printError("Bad parameters count");
		}
	}

	public void help() {

		/* Shows META commands */

		Vector<String> metaCommands = new Vector<String>();
		// Each entry is written as word|description; printExplanationBlock splits it at the pipe
		// to link the word and align the text.
		metaCommands.add("help|Shows this screen and information about math packages");
		metaCommands.add("cls|Clear screen");
		metaCommands.add("bye|Close this application");
		metaCommands.add("loadjar|Load math package from a jar file");
		metaCommands.add("loadclass|Load math package from a class file (in the actual classpath)");
		printExplanationBlock("META-commands:", metaCommands, true);

		/* Shows control structures */

		Vector<String> controlStructs = new Vector<String>();
		controlStructs.add("assignment|Asociates a value to a variable name");
		controlStructs.add("if|Conditional structure");
		controlStructs.add("while|Indeterminated iterative conditional structure");
		controlStructs.add("for|Determinated iterative conditional structure");
		controlStructs.add("break|Iterative conditional structure breaker");
		controlStructs.add("function|Creates runtime functions");
		controlStructs.add("return|Returns values from runtime functions");
		controlStructs.add("def|Returns true if a variable is defined");
		controlStructs.add("include|Execute given file name");
		printExplanationBlock("Control structures:", controlStructs, true);

		/* Shows registered packages */
		
		printBlock("Currently available packages:", CalcParser.getRegisteredPackages(), true);
		
	}

	/**
	 * Keyword topics are tested first, so they shadow any package or member with the same name;
	 * dotted names come next, then the package and member search.
	 */
	public void help(String topic) {

		/* Shows info about a META command or a control structure */

		if ( topic.equals("help") ) {
			printLineInfo("Arguments","This command takes no arguments.");
			printLineInfo("Description","Shows this screen and information about math packages.");
		} else if ( topic.equals("cls") ) {
			printLineInfo("Arguments","This command takes no arguments.");
			printLineInfo("Description","Clears screen.");
		} else if ( topic.equals("loadjar") ) {
			printLineInfo("Arguments","<package-name> <jar-file> <class-file>");
			printLineInfo("Description","Load math package from a jar file.");
		} else if ( topic.equals("loadclass") ) {
			printLineInfo("Arguments","<package-name> <class-file>");
			printLineInfo("Description","Load math package from a class file (in the actual classpath).");
		} else if ( topic.equals("include") ) {
			printLineInfo("Grammar","include <filename>");
			printLineInfo("Description","Execute given file name.");
		} else if ( topic.equals("bye") ) {
			printLineInfo("Arguments","This commands takes no arguments.");
			printLineInfo("Description","Close the application.");
		} else if ( topic.equals("assignment") ) {
			printLineInfo("Grammar","<identifier> = [ <value> ]");
			printLineInfo("Description","Assigns the value given to the variable identifier.\nIf the value is omitted, the variable is deleted.");
		} else if ( topic.equals("if") ) {
			printLineInfo("Grammar","if ( <condition> ) <statement> [ else <statements> ]\nif ( <condition> ) { <statement> } [ else { <statements> } ]");
			printLineInfo("Description","C-like if structure.");
		} else if ( topic.equals("def") ) {
			printLineInfo("Grammar","def <string>");
			printLineInfo("Description","Returns true if a variable or a constant is defined with this name.");
		} else if ( topic.equals("while") ) {
			printLineInfo("Grammar","while ( <condition> ) <statements>\nwhile ( <condition> ) { <statements> }\ndo { <statement> } while ( <condition> )");
			printLineInfo("Description","C-like while and do...while structures.");
		} else if ( topic.equals("for") ) {
			printLineInfo("Grammar","for ( <initialization> ; <condition> ; <increment> ) <statement>\nfor ( <initialization> ; <condition> ; <increment> ) { <statements> }");
			printLineInfo("Description","C-like for structure.");
		} else if ( topic.equals("function") ) {
			printLineInfo("Grammar","function <name> ( [ <paramname> [ , <paramname>  [ ... ] ] ] ) { <statements> }");
			printLineInfo("Description","Creates a runtime function.");
		} else if ( topic.equals("break") ) {
			printLineInfo("Grammar","break");
			printLineInfo("Description","Scapes the execution of a iterator structure.");
		} else if ( topic.equals("return") ) {
			printLineInfo("Grammar","return <value>");
			printLineInfo("Description","Scapes the execution of a function returning a value.");
				
		/* Shows info about a function */

		} else if ( topic.indexOf('.') != -1 ) {

			// Everything before the last dot is the package and everything after it is the member:
			// "math.sin" gives "math" and "sin", while "a.b.c" gives package "a.b", which the next
			// check rejects.
			String packageName=topic.replaceAll("\\.[^\\.]*$","");
			String functionName=topic.replaceAll("^.*\\.","");

			if ( packageName.indexOf('.') != -1 ) printError("Bad package name. ("+packageName+")");
			else help(packageName,functionName);

		/* Shows lists of packages, functions and constants */

		} else {

			// Tracks whether anything matched, both to report an unknown topic and to put blank
			// lines between several matches.
			boolean found=false;

			// A topic that names a package still falls through to the member search below, so the
			// package and any same-named members are all shown.
			icalc.calculation.Package p=CalcParser.getPackage(topic);

			/* List the functions and constants of a package */

			if ( p!=null ) {
				printLineInfo("Package",p.getName());
				printBlock("Package functions:", p.getSupportedFunctions(), true);
				printBlock("Package constants:", p.getSupportedConstants(), true);

				console.printBold("Implementation java class:");
				console.println();
				console.println("      "+(p.getJavaClass() != null ? p.getJavaClass().toString() : "(Runtime)"));
				console.println();

				found=true;
			}

			/* Show full information about a function or a constant */

			for ( icalc.calculation.Package pp : CalcParser.getRegisteredPackages() ) {

				// Every registered package is searched and each hit is printed, so a member
				// defined in two packages is described twice.
				Function f=pp.getFunction(topic);
				if ( f!=null ) {
					// The blank lines go only between entries, never before the first one.
					if ( found ) console.println("\n");
					help(pp.getName(),f.getName());
					found=true;
				}

				Constant c=pp.getConstant(topic);
				if ( c!=null ) {
					if ( found ) console.println("\n");
					help(pp.getName(),c.getName());
					found=true;
				}
			}

			/* Not found */

			if ( !found ) {
				printError("No topic found. ("+topic+")");
			}
		}
	}

	/**
	 * Finds the package by exact name, then describes topic2 as a function if the package has one
	 * by that name, otherwise as a constant.
	 */
	public void help(String topic1, String topic2) {

		icalc.calculation.Package p=null;

		// The loop has no break, so if two registered packages share a name, the last one wins.
		for ( icalc.calculation.Package searching : CalcParser.getRegisteredPackages() )
			if ( searching.getName().equals(topic1) )
				p=searching;

		if ( p==null ) {
			printError("Package '"+topic1+"' not found");
			return;
		}

		/* Describe a function */

		Function f=p.getFunction(topic2);
		if ( f!=null ) {
			printLineInfo("Function",f.getAbsoluteName());
			printLineInfo("Description",f.getManualInfo());

			console.printBold("Corresponding implementation java methods: ");
			console.println();
			// A package without a Java class is shown as runtime-defined, and no Java methods are
			// listed for its function.
			if ( p.getJavaClass() == null )
				console.println("      (Runtime)");
			else {
				for ( Method m : f.getJavaMembers() )
					console.println("    - "+m);
			}
			console.println();

		} else {

		/* Describe a constant */

			Constant c=p.getConstant(topic2);

			if ( c!=null ) {
				// The constant's current value is printed right after its absolute name.
				printLineInfo("Constant",c.getAbsoluteName()+" = "+c.getValue());
				printLineInfo("Description",c.getManualInfo());

				console.printBold("Implementation java constant:");
				console.println();
				console.println("      "+(c.getJavaMember() != null ? c.getJavaMember().toString() : "(Runtime)"));
				console.println();

			} else {
				printError("Function '"+topic1+"."+topic2+"' not found");
			}
		}
	}

	public void printLineInfo(String title, String value) {
		String indent="  ";
		// The indent is two spaces plus one per title character, so for "Grammar" it is 2 + 7 = 9
		// spaces, the width of "Grammar: ".
		for ( int i=0; i<title.length(); i++ ) indent+=" ";

		console.printBold(title+": ");
		// Each embedded newline becomes a newline plus that indent, so the later lines of a
		// multi-line value start under its first line.
		console.print(value.replaceAll("\n","\n"+indent));
		console.println();
		console.println();
	}

	public void printError(String message) {
		console.printError(message);
		console.println();
	}

	private void printBlock(String title, Collection<?> collection, boolean helpLinked) {
		// An empty collection prints nothing, not even the title; the if/else below is the body of
		// this unbraced if.
		if ( !collection.isEmpty() )
		if ( !helpLinked ) {
			console.printBold(title);
			console.println();
			console.printBlock(collection,6);
			console.println();
		} else {
			// The TreeMap sorts entries by their text and folds duplicates into one, each mapped
			// to the help command its link runs.
			TreeMap<String, String> words=new TreeMap<String, String>();
			for ( Object o : collection ) {
				words.put(o.toString(),"help "+o);
			}
			console.printBold(title);
			console.println();
			console.printHyperlinkBlock(words,6);
			console.println();
		}
	}

	private void printExplanationBlock(String title, Vector<String> entries, boolean helpLinked) {

		console.printBold(title);

		console.println();

		/* Calculate separation between words and definitions */

		int width=15;
		// Column width is the longest word plus 3, but never under 15: the longest word here,
		// "assignment" with 10 letters, gives 13, so 15 is used. The pattern strips everything
		// from the first pipe.
		for ( String s : entries ) width=Math.max(width, s.replaceAll("\\|.*","").length()+3);
		
		/* Print it */

		for ( String s : entries ) {
			String word = s.replaceAll("\\|.*","");
			// Filler pads the word up to the width, so "cls" (3 letters) gets 12 spaces and every
			// description starts in the same column.
			String filler ="";
			while ( word.length()+filler.length() < width ) filler+=" ";

			console.print("      - ");
			// Each word is a hyperlink that runs help for that word.
			console.printHyperlink(word,"help "+word);
	
			// The greedy pattern removes everything through the last pipe, leaving only the
			// description.
			console.println(filler+s.replaceAll(".*\\|",""));
		}

		console.println();
	}
}
