/*
 * Runs the calculator either as a Swing console window or, with one file argument, as a batch run
 * of that script. In console mode each command is evaluated by CalcParser against a shared history
 * of earlier results. Each non-null result is appended to that history, and the history's size
 * shows in the prompt. Script errors are printed with their position, source line and pointer,
 * followed by the chain of causes. Right-clicking the text area inserts a chosen file path as a
 * quoted string.
 */
package icalc;

import icalc.calculation.value.Value;
import icalc.packages.Crypto;
import icalc.packages.Lang;
import icalc.packages.Matrix;
import icalc.packages.Statistics;
import icalc.util.Console;
import icalc.util.ExceptionReport;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class Main extends Console {

    private JFileChooser chooser;

    private JFrame frame = new JFrame();

    /**
     * Earlier results in order. The list is passed to every calculation, and its size numbers the
     * prompt: three stored results give "$3 >".
     */
    private Vector<Value> memory = new Vector<Value>();

    /**
     * The window is built and shown before CalcParser.setConsole wires the parser to it. The
     * welcome text is printed before setReady and readSystemStreams are called.
     */
    public Main() throws Exception {
        frame.setSize(400, 400);
        frame.setTitle("icalc");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(this);
        frame.setVisible(true);
        mainArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the right button (BUTTON3) opens the file chooser.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    rightMouseClicked(e.getPoint());
                }
            }
        });
        CalcParser.setConsole(frame, this);
        println("Welcome to ICALC!");
        println();
        println("We need mathematics developers. Do you want to help us in this freeware project?");
        println("Send a mail to developer@mail.example.");
        println();
        println("Thank you! :)");
        println();
        print("Write ");
        printHyperlink("help", "help");
        println(" to read the help pages.");
        println();
        setReady();
        readSystemStreams();
    }

    @Override
    public void executeCommand(String command) {
        // Blank or whitespace-only input is ignored.
        if (command.trim().length() > 0) {
            try {
                Value result = CalcParser.calculate(command, memory);
                // A null result is neither printed nor stored, so the prompt counter does not
                // advance.
                if (result != null) {
                    System.out.println("Result: " + result);
                    memory.add(result);
                }
            } catch (ScriptException exception) {
                reportException(exception);
            } catch (Exception exception) {
                reportException(exception);
            }
        }
    }

    /**
     * Prints the message with its position and a details link. When the position has a file, the
     * source line and pointer follow. It then recurses into the cause, picking the overload that
     * fits the cause's type, so the whole chain is printed.
     */
    public void reportException(ScriptException exception) {
        ExceptionReport report = new ExceptionReport(frame, exception);
        final FilePosition filePosition = exception.getFilePosition();
        printError(filePosition + ": " + exception.getMessage());
        print(" [");
        printHyperlink("details", report);
        println("]");
        String line = filePosition.getLine();
        if (line != null) {
            printError("   " + line);
            println();
            printError("   " + filePosition.getPointer());
            println();
        }
        Throwable t = exception.getCause();
        if (t != null) {
            printError("Caused by: ");
            if (t instanceof ScriptException) {
                reportException((ScriptException) t);
            } else {
                reportException(t);
            }
        }
    }

    /**
     * Walks the cause chain in the same way for exceptions without a position; only the message
     * and a details link are printed for each.
     */
    public void reportException(Throwable exception) {
        ExceptionReport report = new ExceptionReport(frame, exception);
        // A wrapper such as InvocationTargetException has no message of its own.
        printError(exception.getMessage() != null ? exception.getMessage() : exception.toString());
        print(" [");
        printHyperlink("details", report);
        println("]");
        Throwable t = exception.getCause();
        if (t != null) {
            printError("Caused by: ");
            if (t instanceof ScriptException) {
                reportException((ScriptException) t);
            } else {
                reportException(t);
            }
        }
    }

    @Override
    public String getPrompt() {
        return "$" + memory.size() + " >";
    }

    public void rightMouseClicked(Point p) {
        if (chooser == null) {
            chooser = new JFileChooser();
        }
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            // Backslashes are doubled so the quoted path reads as an escaped string: C:\a is
            // inserted as "C:\\a".
            print("\"" + chooser.getSelectedFile().toString().replaceAll("\\\\", "\\\\\\\\") + "\"");
        }
    }

    /**
     * The five packages are registered before either mode runs. No arguments opens the window, one
     * argument runs that file, and any other count prints an error.
     */
    public static void main(String args[]) throws Exception {
        CalcParser.addPackage("math", "resources/math.txt", Math.class);
        CalcParser.addPackage("lang", "resources/lang.txt", Lang.class);
        CalcParser.addPackage("stats", "resources/stats.txt", Statistics.class);
        CalcParser.addPackage("crypto", "resources/crypto.txt", Crypto.class);
        CalcParser.addPackage("matrix", "resources/matrix.txt", Matrix.class);
        if (args.length == 0) {
            // A failure while building the window is shown through an ExceptionReport with no
            // parent frame.
            try {
                new Main();
            } catch (Exception e) {
                (new ExceptionReport(null, e)).actionPerformed(null);
            }
        } else if (args.length == 1) {
            try {
                CalcParser.calculate(new File(args[0]));
            } catch (ScriptException exception) {
                // In file mode, script errors go to standard error in the same position, line and
                // pointer layout. Other exceptions propagate out of main.
                FilePosition filePosition = exception.getFilePosition();
                System.err.println(filePosition + ": " + exception.getMessage());
                System.err.println(filePosition.getLine());
                System.err.println(filePosition.getPointer());
            }
        } else {
            System.out.println("Bad argument count.");
        }
    }

}
