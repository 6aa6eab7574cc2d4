/*
 * Starts the console window once for the whole class and drives its text pane the way the keyboard
 * and mouse would. onEventThread carries every read and edit onto the Swing event thread. type,
 * waitFor, prompt, colorAt and click are built on it and are the only way the tests touch the
 * pane. All tests share one window and one history of numbered results, so they read the current
 * prompt number instead of assuming one. The stream and cls tests carry @Order values near
 * Integer.MAX_VALUE, so they run after the unannotated tests, which take JUnit's middle default
 * order.
 */
package icalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import icalc.util.ExceptionReport;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console window that Main.main opens with no argument, typed into as the keyboard does. The
 * tests of the streams and of cls run last, since the others read the welcome text that they drop.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class ConsoleTest {

    /**
     * Shared by the whole class; the loadjar test compiles its source and writes its jar here.
     */
    @TempDir
    static Path dir;

    /**
     * Set by openWindow and used by every helper; if no frame titled icalc is found it stays null
     * and each helper fails.
     */
    static JTextPane area;

    @BeforeAll
    static void openWindow() throws Exception {
        // With no argument Main.main opens the interactive console instead of running a script.
        Main.main(new String[0]);
        // Searches every frame of this JVM for the console by its title.
        for (Frame frame : Frame.getFrames()) {
            if ("icalc".equals(frame.getTitle())) {
                // The layout is taken as fixed: the content pane's first child is Main, and Main's
                // first child is the scroll pane around the text pane. Any other arrangement fails
                // here with a ClassCastException.
                Main main = (Main) ((JFrame) frame).getContentPane().getComponent(0);
                area = (JTextPane) ((JScrollPane) main.getComponent(0)).getViewport().getView();
            }
        }
    }

    /**
     * invokeAndWait blocks the test thread until the task has run. A checked exception from the
     * task is wrapped in a RuntimeException, which invokeAndWait rethrows as an
     * InvocationTargetException, so the test fails.
     */
    static <T> T onEventThread(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Safe to read here because invokeAndWait has returned only after the task stored its
        // value.
        return result.get();
    }

    static String text() throws Exception {
        return onEventThread(() -> area.getText());
    }

    /** Types the line at the end and presses Enter. */
    static void type(String line) throws Exception {
        onEventThread(() -> {
            // Moves the caret to the end first, so the line lands after the prompt even if an
            // earlier click or link left the caret elsewhere.
            area.setCaretPosition(area.getDocument().getLength());
            area.replaceSelection(line);
            // The newline goes in as a separate insertion; the tests treat an inserted newline as
            // pressing Enter.
            area.replaceSelection("\n");
            return null;
        });
    }

    /** The text once it contains the expected part; output of System.out comes a little later. */
    static String waitFor(String expected) throws Exception {
        // 100 tries of 50 ms each give the console about five seconds to show the text.
        for (int i = 0; i < 100; i++) {
            String text = text();
            if (text.contains(expected)) {
                return text;
            }
            Thread.sleep(50);
        }
        // fail always throws; its generic return type only lets the call stand where a String is
        // returned.
        return fail("Not shown: " + expected + "\n" + text());
    }

    static int prompt() throws Exception {
        // Anchored at the end of the text, so only the trailing prompt counts; "...\n$3 > " yields
        // 3.
        Matcher matcher = Pattern.compile("\\$(\\d+) > $").matcher(text());
        assertTrue(matcher.find(), text());
        return Integer.parseInt(matcher.group(1));
    }

    static Color colorAt(int offset) throws Exception {
        // Reads the foreground of the character element at the offset; StyleConstants gives black
        // when no colour is set.
        return onEventThread(() -> StyleConstants.getForeground(
                ((StyledDocument) area.getDocument()).getCharacterElement(offset).getAttributes()));
    }

    static void click(int offset) throws Exception {
        onEventThread(() -> {
            // Finds the on-screen box of the character, then aims one pixel right of its left edge
            // at mid-height so the point falls inside it. Only a release event is sent, so links
            // must react to the button release.
            Rectangle2D r = area.modelToView2D(offset);
            area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, (int) r.getX() + 1, (int) r.getCenterY(), 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    @Test
    void startsWithWelcomeHelpLinkAndPrompt() throws Exception {
        // The welcome text is intact only because the cls and stream tests are ordered last.
        String text = text();
        assertTrue(text.startsWith("Welcome to ICALC!\n"), text);
        assertTrue(text.contains("Write help to read the help pages.\n\n$0 > "), text);
        assertEquals(Color.blue, colorAt(text.indexOf("help to read")));
    }

    @Test
    void evaluatesLineKeepsResultAndCountsPrompt() throws Exception {
        // Read first, since earlier tests have already advanced the counter.
        int n = prompt();
        type("6 * 7");
        // Each stored result raises the prompt by one: 42 becomes $n and the prompt shows $n+1.
        waitFor("Result: 42\n$" + (n + 1) + " > ");
        type("$" + n + " + 1");
        waitFor("Result: 43\n$" + (n + 2) + " > ");
        type("echo(5)");
        // echo prints but yields no result, so the prompt number stays at n+2.
        waitFor("echo(5)\n5\n$" + (n + 2) + " > ");
    }

    @Test
    void reportsErrorsInRedWithDetailsAndCauses() throws Exception {
        // Column 5 is where the unknown name "nothing" starts.
        type("1 + nothing");
        String text = waitFor("<input>:1:5: No such constant found (nothing): Check name. [details]\n");
        int error = text.lastIndexOf("<input>:1:5");
        assertEquals(Color.red, colorAt(error));
        // Clicks one character into the "details" link that follows this error, not an older one.
        click(text.indexOf("details", error) + 1);
        Window report = null;
        // Keeps the last visible report window; if none opened, the cast below fails with a
        // NullPointerException.
        for (Window window : Window.getWindows()) {
            if (window instanceof ExceptionReport && window.isVisible()) {
                report = window;
            }
        }
        assertEquals("ExecException: No such constant found (nothing): Check name.", ((ExceptionReport) report).getTitle());
        // Closes the report so it does not stay open while the other tests run.
        report.dispose();
        type("toint(\"x\")");
        // An exception with a cause gets a second "Caused by" line with its own details link.
        waitFor("java.lang.reflect.InvocationTargetException [details]\nCaused by: For input string: \"x\" [details]\n");
        type("include \"missing.ic\"");
        waitFor("<input>:1:1: Executing 'missing.ic' [details]\nCaused by: missing.ic (No such file or directory) [details]\n");
    }

    @Test
    void continuesOpenBracketsAndDropsThemOnEscape() throws Exception {
        int n = prompt();
        // An unclosed bracket turns the next prompt into dots as wide as "$n >"; for n = 12 that
        // is "$12 >", so five dots.
        type("list = [1,");
        // Checked without waiting, because the continuation prompt is already there once type has
        // returned.
        assertTrue(text().endsWith("list = [1,\n" + ".".repeat(("$" + n + " >").length()) + " "), text());
        type("2]");
        waitFor("2]\nResult: [1, 2]\n");
        type("(1 +");
        // Escape drops the pending "(1 +", shows <ESC> and gives a fresh prompt. Its number is n+1
        // because [1, 2] was stored as $n.
        onEventThread(() -> {
            area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        assertTrue(text().endsWith("<ESC>\n$" + (n + 1) + " > "), text());
        type("2");
        waitFor("Result: 2\n");
        // Pasting two lines with no final newline runs the first line and leaves "pasted * 2"
        // pending. The typed " + 1" then completes it as 5 * 2 + 1 = 11.
        onEventThread(() -> {
            area.setCaretPosition(area.getDocument().getLength());
            area.replaceSelection("pasted = 5\npasted * 2");
            return null;
        });
        type(" + 1");
        waitFor("Result: 11\n");
    }

    @Test
    void linksRunTheirCommandOnClickAndEnter() throws Exception {
        // Clicking the welcome link runs the help command it shows.
        click(text().indexOf("help to read") + 1);
        String text = waitFor("Currently available packages:");
        // Adding 3 to the start of "- break" puts the caret inside the word break. Inserting a
        // newline there runs that entry's link, which shows the break topic.
        int link = text.lastIndexOf("- break") + 3;
        onEventThread(() -> {
            area.setCaretPosition(link);
            area.replaceSelection("\n");
            return null;
        });
        waitFor("Description: Scapes the execution of a iterator structure.");
    }

    @Test
    void helpDescribesTopicsPackagesAndMembers() throws Exception {
        // Covers a bare help, a topic, a meta command, a function found with or without its
        // package, a constant, a package member by name, a whole package, and two failing lookups.
        type("help");
        waitFor("META-commands:");
        waitFor("Control structures:");
        type("help while");
        waitFor("Description: C-like while and do...while structures.");
        type("help loadjar");
        waitFor("Description: Load math package from a jar file.");
        type("help loadclass");
        waitFor("Description: Load math package from a class file (in the actual classpath).");
        type("help sqrt");
        waitFor("Function: math.sqrt\n\nDescription: float = sqrt(float): Returns the positive square root of the argument.");
        type("help math.PI");
        waitFor("Constant: math.PI = 3.141592653589793");
        type("help math max");
        waitFor("public static double java.lang.Math.max(double,double)");
        type("help stats");
        waitFor("Package: stats\n\nPackage functions:");
        type("help nothing");
        waitFor("No topic found. (nothing)");
        type("help a.b.c");
        waitFor("Bad package name. (a.b)");
    }

    @Test
    void loadclassRegistersPackageFromClassPath() throws Exception {
        // The class is registered a second time under a new package name, so its tohex becomes
        // reachable as lang2.tohex.
        type("loadclass lang2 icalc.packages.Lang");
        waitFor("Package loaded.");
        type("lang2.tohex(255)");
        waitFor("Result: ff\n");
        // A name that is already registered is refused, even with a valid class.
        type("loadclass math icalc.packages.Lang");
        waitFor("Package name already used.");
        type("loadclass other no.Such");
        waitFor("ERROR: Class not found");
        type("loadclass other");
        waitFor("Bad argument count");
    }

    @Test
    void loadjarRegistersPackageFromJarFile() throws Exception {
        // The class is compiled while the test runs; ToolProvider returns no compiler on a runtime
        // without one, and the test then fails.
        Path source = Files.writeString(dir.resolve("Tools.java"),
                "package extra; public class Tools { public static long twice(long x) { return 2 * x; }"
                + " public static long first(long a, long... rest) { return a; } }");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString());
        Path jar = dir.resolve("extra.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The entry path must match the package of extra.Tools, or the class cannot be loaded
            // from the jar.
            out.putNextEntry(new JarEntry("extra/Tools.class"));
            out.write(Files.readAllBytes(dir.resolve("extra/Tools.class")));
        }
        type("loadjar extra " + jar + " extra.Tools");
        waitFor("Package loaded.");
        type("extra.twice(21)");
        waitFor("Result: 42\n");
        // first needs at least one argument before its varargs, so a call with none finds no
        // matching method.
        type("extra.first()");
        waitFor("<input>:1:1: No such method found (first): Check parameters");
        type("loadjar extra2 " + jar + " extra.Missing");
        waitFor("ERROR: Class not found");
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void showsProgramOutputAndErrorStreams() throws Exception {
        type("echoerr(\"warning\")");
        String text = waitFor("echoerr(\"warning\")\nwarning\n");
        assertEquals(Color.red, colorAt(text.lastIndexOf("warning\n")));
        // 300 lines of output; the wait checks that the last two lines arrived in order.
        type("for (i = 0; i < 300; i++) echo(i)");
        waitFor("298\n299\n");
        type("\"after\"");
        waitFor("Result: after\n");
        // Past 1 MiB the oldest lines are dropped, and the output still lands above the prompt.
        type("padded = \"" + "x".repeat(1 << 20) + "\"; \"kept\"");
        // Starting with "Result: kept" shows that everything older was dropped from the top, the 1
        // MiB line included.
        assertTrue(waitFor("Result: kept\n").startsWith("Result: kept\n$"), text());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void clsClearsTheWindow() throws Exception {
        type("1");
        waitFor("Result: 1\n");
        int n = prompt();
        type("cls");
        // cls stores no result, so the prompt keeps number n and is the only text left.
        assertEquals("$" + n + " > ", text());
        assertFalse(text().contains("Welcome"));
    }
}
