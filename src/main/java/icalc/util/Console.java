/*
 * Turns a Swing text pane into an interactive command console whose subclasses supply the prompt
 * text and run each finished command. Typing reaches the document's insertString, which is routed
 * to processUserInput; that method decides whether to echo the text, run one or more lines, or
 * wait for more lines while brackets or quotes are still open. Everything before promptIndex is
 * locked output, mirrored in unmodificableText so that deleted output can be put back. A
 * background thread drains piped System.out and System.err and inserts their text at
 * lastCommandEndIndex, just before the current prompt. Call setReady to show the first prompt and
 * readSystemStreams to capture the standard streams.
 */
package icalc.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public abstract class Console extends JPanel implements Runnable {

    private static final Font FONT = new Font("Courier New", Font.PLAIN, 14);

    private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private static final Cursor TEXT_CURSOR = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

    /**
     * Anonymous listener classes lock on this field, so they share one monitor with the
     * synchronized methods of the console.
     */
    private final Console thisConsole = this;

    private final static StyleContext STYLE_CONTEXT = new StyleContext();
    private static final Style BOLD_STYLE = STYLE_CONTEXT.addStyle(null, null);
    private static final Style LINK_STYLE = STYLE_CONTEXT.addStyle(null, null);
    private static final Style ERROR_STYLE = STYLE_CONTEXT.addStyle(null, null);

    static {
        StyleConstants.setBold(BOLD_STYLE, true);
        StyleConstants.setForeground(LINK_STYLE, Color.blue);
        StyleConstants.setUnderline(LINK_STYLE, true);
        StyleConstants.setForeground(ERROR_STYLE, Color.red);
    }

    /**
     * Once more links than this are recorded, the oldest one is dropped and its text stops
     * reacting.
     */
    private static final int MAX_LINK_COUNT = 100;
    /**
     * Kept output is cut back to this many characters, one whole line at a time from the start,
     * whenever initPrompt runs.
     */
    private static final int MAX_BUFFER_SIZE = 1024*1024;

    private final ConsoleDocument document = new ConsoleDocument(STYLE_CONTEXT);

    /**
     * The main text area.
     */
    protected final JTextPane mainArea = new JTextPane(document);

    /**
     * Read ends of the two pipes; the PrintStreams built in the constructor write into them, and
     * run reads them.
     */
    private final PipedInputStream outStream = new PipedInputStream();
    private final PipedInputStream errStream = new PipedInputStream();

    private final PrintStream systemOutStream;
    private final PrintStream systemErrStream;

    private final Thread systemStreamThread = new Thread(this);
    /**
     * Copy of the locked text before promptIndex, used to put back any of it that gets deleted.
     */
    private StringBuffer unmodificableText = new StringBuffer();
    private int promptIndex = 0;
    /**
     * Offset just after the output of the last command; output captured from the standard streams
     * is inserted here.
     */
    private int lastCommandEndIndex = 0;
    /**
     * Length of the last full prompt, so that continuation prompts can be drawn with the same
     * width.
     */
    private int promptLength = 0;

    /**
     * Lines typed so far for a command whose brackets or quotes are still open, joined by
     * newlines; null when no such command is pending.
     */
    private String prevText = null;

    private LinkedList<HyperlinkDescriptor> hyperlinks = new LinkedList<HyperlinkDescriptor>();

    private boolean overLink = false;

    /**
     * To enable using the Console as a system console.
     */
    class ConsoleDocument extends DefaultStyledDocument {

        public ConsoleDocument(StyleContext styleContext) {
            super(styleContext);
        }

        @Override
        public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException {
            // All text the user types or pastes arrives here, so it never reaches the document
            // directly; the console's own output goes through insertText instead.
            processUserInput(offs, str);
        }

        public void insertText(int offset, String str, Style style) {
            try {
                super.insertString(offset, str, style);
            } catch (BadLocationException e) {
                e.printStackTrace(System.err);
            }
        }

        public void appendText(String str, Style style) {
            insertText(getLength(), str, style);
        }

        public String getText(int firstIndex) {
            try {
                return getText(firstIndex, getLength() - firstIndex);
            } catch (BadLocationException e) {
                e.printStackTrace(System.err);
                return "";
            }
        }

        /**
         * Removes and returns everything from firstIndex to the end; because super.remove fires
         * removeUpdate, callers only cut at or after promptIndex or keep unmodificableText in
         * step.
         */
        public String cutText(int firstIndex) {
            try {
                String str = getText(firstIndex, getLength() - firstIndex);
                super.remove(firstIndex, getLength() - firstIndex);
                return str;
            } catch (BadLocationException e) {
                e.printStackTrace(System.err);
                return "";
            }
        }

        public String cutText(int firstIndex, int lastIndex) {
            try {
                String str = getText(firstIndex, lastIndex - firstIndex);
                super.remove(firstIndex, lastIndex - firstIndex);
                return str;
            } catch (BadLocationException e) {
                e.printStackTrace(System.err);
                return "";
            }
        }
    }

    class HyperlinkDescriptor {
        private final int lower;
        private final int higher;
        private final LinkedList<ActionListener> listenerList = new LinkedList<ActionListener>();

        public HyperlinkDescriptor(int lower, int higher, ActionListener listener) {
            this.lower = lower;
            this.higher = higher;
            listenerList.add(listener);
        }

        public boolean contains(int p) {
            // The range is half open: for a link inserted at offsets 10 to 14, offset 14 is
            // already outside it.
            return p >= lower && p < higher;
        }

        public void fireActionEvent() {
            ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
            for (ActionListener listener : listenerList) {
                listener.actionPerformed(event);
            }
        }
    }

    class HyperlinkAction implements ActionListener {
        final String command;
        HyperlinkAction(String command) {
            this.command = command;
        }
        public void actionPerformed(ActionEvent e) {
            // Any half-typed input after the prompt is thrown away first, so the clicked command
            // is the only text on the line.
            if (document.getLength() > promptIndex) {
                escape();
            }
            // The command is echoed after the prompt and then run as if the user had typed it and
            // pressed Enter.
            print(command);
            processLine(command, true);
        }
    }

    public Console() {

        mainArea.setFont(FONT);

        // Interrupt
        mainArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    escape();
                }
            }
        });

        mainArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int p = mainArea.viewToModel(e.getPoint());
                // Iterates over a copy, because a fired link can print new links and change the
                // list while it is being walked.
                for (HyperlinkDescriptor hlink : new LinkedList<HyperlinkDescriptor>(hyperlinks)) {
                    if (hlink.contains(p)) {
                        hlink.fireActionEvent();
                    }
                }
            }
        });

        mainArea.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int p = mainArea.viewToModel(e.getPoint());
                boolean handCursor = false;
                for (HyperlinkDescriptor hlink : hyperlinks) {
                    if (hlink.contains(p)) {
                        handCursor = true;
                        break;
                    }
                }
                // The cursor is set only when the pointer crosses into or out of a link, not on
                // every move.
                if (handCursor && !overLink) {
                    mainArea.setCursor(HAND_CURSOR);
                    overLink = true;
                } else if (!handCursor && overLink) {
                    mainArea.setCursor(TEXT_CURSOR);
                    overLink = false;
                }
            }
        });

        /**
         * Makes it impossible to edit non-typed text through
         * backspace and such.
         */
        document.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
            }

            public synchronized void removeUpdate(DocumentEvent e) {
                // The length test lets clear and the buffer trim in initPrompt remove locked text:
                // both shrink unmodificableText first, so after their removal the two lengths are
                // equal and nothing is restored.
                if (e.getOffset() < promptIndex &&
                    unmodificableText.length() != document.getLength()) {

                    final int offset = e.getOffset();
                    final int forbiddenTextDeletedLength =
                        Math.min(promptIndex - offset, e.getLength());
                    final String text =
                        unmodificableText.substring(offset,
                                offset + forbiddenTextDeletedLength);

                    // The deleted locked text is inserted again later on the event thread, because
                    // a document cannot be changed from inside its own listener; promptIndex
                    // shrinks now and grows back once the text is in place.
                    promptIndex -= forbiddenTextDeletedLength;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            synchronized (thisConsole) {
                                print(offset, text);
                                promptIndex += forbiddenTextDeletedLength;
                            }
                        }
                    });
                }
            }

            public void changedUpdate(DocumentEvent e) {
                // Only text insertion and removal are expected, so an attribute change counts as
                // an internal error.
                throw new RuntimeException("INTERNAL ERROR");
            }
        });

        try {
            // Autoflush is on, so each println reaches the pipe right away and shows up without an
            // explicit flush.
            systemOutStream = new PrintStream(
                new PipedOutputStream(outStream), true);
            systemErrStream = new PrintStream(
                new PipedOutputStream(errStream), true);
        } catch (IOException e) {
            // PipedOutputStream's constructor and PrintStream's
            // constructor never throw... to my knowledge
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        setLayout(new BorderLayout());
        add(new JScrollPane(mainArea));
    }

    public void readSystemStreams() {
        // Redirects the process-wide standard streams into this console, and starts the reader
        // thread only once even if this is called again.
        System.setOut(systemOutStream);
        System.setErr(systemErrStream);
        if (!systemStreamThread.isAlive()) {
            systemStreamThread.start();
        }
    }

    /**
     * Puts the prompt at the end of the mainArea.
     */
    public void setReady() {
        initPrompt(true);
    }

    private synchronized void initPrompt(boolean reset) {

        // Flushing first pushes pending output into the pipes before the prompt is drawn.
        systemOutStream.flush();
        systemErrStream.flush();

        if (reset) {
            lastCommandEndIndex = document.getLength();
            String prompt = getPrompt();
            promptLength = prompt.length();
            print(prompt + " ", BOLD_STYLE);
        } else {
            String emptyPrompt = "";
            // The continuation prompt is one dot per prompt character, so a prompt "calc>" gives
            // "..... " and typed text stays lined up.
            for (int i = 0; i < promptLength; i++) emptyPrompt += ".";
            print(emptyPrompt + " ");
        }

        // Adds the newly printed prompt and any output since the previous prompt, so the copy
        // matches the document up to the new prompt.
        unmodificableText.append(document.getText(promptIndex));
        int cutLength = 0;
        final int unmodificableTextLength = unmodificableText.length();
        // Worked example: with 1,048,600 characters kept, cutLength moves past the first newline,
        // then the next one, until at most 1,048,576 remain; if no newline is left, the whole
        // buffer is cut.
        while (unmodificableTextLength - cutLength > MAX_BUFFER_SIZE) {
            int firstLineEnd = unmodificableText.indexOf("\n", cutLength);
            if (firstLineEnd == -1) {
                cutLength = unmodificableTextLength;
            } else {
                cutLength = firstLineEnd + 1;
            }
        }

        if (cutLength > 0) {
            unmodificableText.delete(0, cutLength);
            document.cutText(0, cutLength);
            // The output anchor moves left by the cut amount so that it still points at the same
            // text.
            lastCommandEndIndex -= cutLength;
        }

        // The new prompt ends the locked text, and input starts here.
        promptIndex = document.getLength();

        mainArea.setCaretPosition(promptIndex);
    }

    public int getConsoleWidth() {
        double paneWidth = mainArea.getWidth();
        double charSize =
            FONT.getStringBounds("0", new FontRenderContext(null, false, false)).getWidth();
        // For example, a pane 700 pixels wide with a digit 8.4 pixels wide fits 83 characters, and
        // one column is held back, giving 82.
        return (int)Math.floor(paneWidth / charSize) - 1;
    }

    private synchronized void processUserInput(int offset, String str) {
        // A typed character that lands in the locked output is moved to the end of the input,
        // except that Enter on a link fires that link and inserts nothing.
        if (offset < promptIndex) {
            if (str.equals("\n")) {
                for (HyperlinkDescriptor hlink : hyperlinks) {
                    if (hlink.contains(offset)) {
                        hlink.fireActionEvent();
                        return;
                    }
                }
            }
            mainArea.setCaretPosition(promptIndex);
            offset = promptIndex;
        }
        if (str.equals("\n")) {
            // Enter by itself runs everything typed after the prompt, wherever the caret is.
            processLine(document.getText(promptIndex), true);
        } else if (str.indexOf("\n") != -1) {
            // Pasted text with newlines is inserted, then the whole input is cut out and echoed
            // line by line, so each line gets its own prompt.
            print(offset, str);
            String commands = document.cutText(promptIndex);
            // Example: pasting "a\nb\nc" runs "a", keeps "b" in prevText and leaves "c" on the
            // input line; pasting "a\nb\n" runs both lines.
            boolean executeLastCommand = commands.endsWith("\n");
            int lastIndex = 0;
            int index = commands.indexOf('\n');
            while (index != -1) {
                String command = commands.substring(lastIndex, index);
                lastIndex = index + 1;
                index = commands.indexOf('\n', lastIndex);
                print(command);
                // The last whole line before an unfinished one is kept and runs with it.
                if (index == -1 && !executeLastCommand) {
                    prevText = prevText == null ? command : prevText + "\n" + command;
                    break;
                }
                processLine(command, true);
            }
            if (!executeLastCommand) {
                // Shows the unfinished last line again after a continuation prompt, where the user
                // can finish it.
                processLine(commands.substring(lastIndex), false);
            }
        } else { // normal character input
            print(offset, str);
        }
    }

    void processLine(String line, boolean execute) {

        // Go to next line.
        println();

        // Lines from an open, multi-line command come before this line, joined by a newline.
        String command = prevText == null ? line : prevText + "\n" + line;
        if (!execute) {
            // This path is used only for the unfinished end of a paste, and line stays editable as
            // input.
            initPrompt(false);
            print(line);
        } else if (hasOpenParenthesis(command)) {
            // Clear the line and wait for full parenthesis.
            prevText = command;
            initPrompt(false);
        } else {
            // Ready to parse the command.
            prevText = null;
            // prevText is cleared before executeCommand runs, so a command that fails or calls
            // escape starts from a clean state.
            executeCommand(command);
            initPrompt(true);
        }
    }

    /**
     * Returns true iff the provided string contains an
     * unbalanced number of parenthesis or quotes.
     *
     * For example, <br/>
     *   <code>('a'' / ([b\(c\") == {Hej)</code> <br/>
     * has open parenthesis.
     */
    private boolean hasOpenParenthesis(String line) {
        // The stack holds the closing character each open bracket expects, so "f(1, [2" leaves ']'
        // and ')' on it and counts as open.
        Stack<Character> stack = new Stack<Character>();
        boolean doubleQuoted = false; // Whether we are in a double quoted string.
        boolean singleQuoted = false; // Whether we are in a single quoted char.
        boolean escape = false;

        for (char c : line.toCharArray()) {
            // Quote characters toggle only when outside the other kind of quote and not escaped,
            // so "it's" inside double quotes does not open a char literal.
            if (c == '"' && !singleQuoted && !escape) {
                doubleQuoted= !doubleQuoted;
            } else if (c == '\'' && !doubleQuoted && !escape) {
                singleQuoted = !singleQuoted;
            } else if (doubleQuoted || singleQuoted) {
                // A backslash escapes only inside quotes, and two backslashes cancel each other,
                // so "\\" is followed by a real closing quote.
                if (c == '\\') {
                    escape = !escape;
                } else {
                    escape = false;
                }
            } else {
                switch (c) {
                    case '(': stack.push(')'); break;
                    case '{': stack.push('}'); break;
                    case '[': stack.push(']'); break;
                    case ')':
                    case '}':
                    case ']':
                        // A wrong or extra closing bracket, as in "(]", ends the scan as not open,
                        // so the line is run and the error is left to executeCommand.
                        if (stack.isEmpty() || stack.pop()!=c) return false;
                }
                escape = false;
            }
        }

        return singleQuoted || doubleQuoted || !stack.isEmpty();
    }

    void escape() {
        // ESC drops the current input line and any pending multi-line command, then shows a fresh
        // prompt below.
        printError("<ESC>");
        println();
        prevText = null;
        initPrompt(true);
    }

    /**
     * Clears the whole console.
     */
    public void clear() {
        // Emptying the copy before removing the text keeps removeUpdate from putting the old
        // output back.
        unmodificableText.setLength(0);
        promptIndex = 0;
        try {
            document.remove(0, document.getLength());
        } catch (BadLocationException e) {
            e.printStackTrace(System.err);
        }
    }

    private void print(int offset, Object line, Style style) {
        document.insertText(offset, line.toString(), style);
    }

    private void print(int offset, Object line) {
        document.insertText(offset, line.toString(), null);
    }

    private void print(Object line, Style style) {
        document.appendText(line.toString(), style);
    }

    private void println(Object line, Style style) {
        print(line + "\n", style);
    }

    /**
     * Print line.toString().
     */
    public void print(Object line) {
        document.appendText(line.toString(), null);
    }

    public void println(Object line) {
        print(line + "\n", null);
    }

    public void printError(Object line) {
        document.appendText(line.toString(), ERROR_STYLE);
    }

    /**
     * Print in bold style.
     */
    public void printBold(Object line) {
        document.appendText(line.toString(), BOLD_STYLE);
    }

    public void println() {
        print("\n", null);
    }

    public void printHyperlink(Object line, ActionListener listener) {
        // The link covers exactly the characters printed here, from the old document end to the
        // new one.
        int lower = document.getLength();
        print(line.toString(), LINK_STYLE);
        hyperlinks.add(new HyperlinkDescriptor(lower, document.getLength(), listener));
        if (hyperlinks.size() > MAX_LINK_COUNT) {
            hyperlinks.removeFirst();
        }
    }

    public void run() {
        final char[] buffer = new char[2048];
        InputStreamReader outReader = new InputStreamReader(outStream);
        InputStreamReader errReader = new InputStreamReader(errStream);
        try {
            while (true) {
                // Polls both pipes every 50 ms until one of them has characters to read.
                while (!outReader.ready() && !errReader.ready()) {
                    Thread.sleep(50);
                }
                // When the out pipe has data, that pipe is read and printed plainly; otherwise
                // the err pipe is read in ERROR_STYLE.
                boolean standardOutput = outReader.ready();
                InputStreamReader reader = standardOutput ? outReader : errReader;
                int read = reader.read(buffer);
                // Holds up to 2048 characters, the size of the buffer, from a single read.
                String text = new String(buffer, 0, read);
                // The pipe is drained here and the text is shown by the event thread once the
                // running command is done, so a command that prints more than the pipe holds
                // does not wait forever for the console lock that its own input holds.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        synchronized (thisConsole) {
                            document.insertText(
                                lastCommandEndIndex, text, standardOutput ? null : ERROR_STYLE);
                            // Text and prompt move right by the inserted length, so the user's
                            // input stays after the prompt; on this thread the caret follows.
                            unmodificableText.insert(lastCommandEndIndex, text);
                            lastCommandEndIndex += read;
                            promptIndex += read;
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints a hyperlink.
     */
    public void printHyperlink(Object line, String command) {
        printHyperlink(line, new HyperlinkAction(command));
    }

    /**
     * Prints a listing of the elements in the prompted collection.
     */
    public void printBlock(Collection<?> words) {
        printBlock(words, 0);
    }

    /**
     * Lays words out in a grid; for example, a width of 80 and a longest word of 7 give 80 / 10 =
     * 8 columns of 10 characters each.
     */
    public void printBlock(Collection<?> words, int indent) {
        int charCols = getConsoleWidth() - indent;
        int maxWordLength = 0;
        for (Object s : words) {
            maxWordLength = Math.max(maxWordLength, s.toString().length());
        }
        // Three spaces of padding per word are assumed, and there is at least one column even on a
        // narrow pane.
        int nColumns = Math.max(1, charCols / (maxWordLength + 3));
        int columnWidth = charCols / nColumns;
        String indentString = "";
        for (int i = 0; i < indent; i++) {
            indentString += " ";
        }
        for (Iterator<?> i = words.iterator(); i.hasNext(); ) {
            StringBuffer line = new StringBuffer();
            for (int c = 0; c < nColumns; c++) {
                line.append(i.next());
                // Padding is added only between words, so the last word on a row has no trailing
                // spaces.
                if (i.hasNext() && c + 1 < nColumns) {
                    while (line.length() < (c + 1)*columnWidth) {
                        line.append(" ");
                    }
                } else {
                    break;
                }
            }
            println(indentString + line);
        }
    }

    /**
     * Same grid layout as printBlock, but each key is printed as a link whose command is its
     * value; line only tracks the printed width and is never printed itself.
     */
    public void printHyperlinkBlock(TreeMap<String, String> words, int indent) {
        int charCols = getConsoleWidth() - indent;
        int maxWordLength = 0;
        for (String s : words.<String>keySet()) {
            maxWordLength = Math.max(maxWordLength, s.length());
        }
        int nColumns = Math.max(1, charCols / (maxWordLength + 3));
        int columnWidth = charCols / nColumns;
        String indentString = "";
        for (int i = 0; i < indent; i++) {
            indentString += " ";
        }
        for (Iterator<String> i = words.keySet().iterator(); i.hasNext(); ) {
            print(indentString);
            StringBuffer line = new StringBuffer();
            for (int c = 0; c < nColumns; c++) {
                String word = i.next();
                line.append(word);
                printHyperlink(word, words.get(word));
                if (i.hasNext() && c + 1 < nColumns) {
                    while (line.length() < (c + 1)*columnWidth) {
                        line.append(" ");
                        print(" ");
                    }
                } else {
                    break;
                }
            }
            println();
        }
    }

    /**
     * Text of the prompt; initPrompt draws it in bold followed by a space.
     */
    public abstract String getPrompt();
    /**
     * Called with the full text of a complete command, possibly several lines long, before the
     * next prompt is drawn.
     */
    public abstract void executeCommand(String command);
}
