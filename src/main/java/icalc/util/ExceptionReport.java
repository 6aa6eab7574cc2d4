package icalc.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Create this as a new window (JDialog) with an exception and call
 * it to receive some information specific to the exception. If it is
 * started a window is opened with the stacktrace inside.
 */
public class ExceptionReport extends JDialog implements ActionListener {

    static final int WIDTH = 380;
    static final int HEIGHT = 200;

    private final Throwable exception;
    private final String title;

    private final JFrame frame;

    private JTextArea textArea;

    /**
     * Creates a new ExceptionReport.
     *
     * @param frame The owner frame of the report dialog window.
     * @param exception The exception to report.
     */
    public ExceptionReport(JFrame frame, Throwable exception) {
        super(frame);
        this.frame = frame;
        this.exception = exception;
        setSize(WIDTH, HEIGHT);
        // Strips the package prefix, so java.lang.IllegalStateException becomes
        // IllegalStateException. A null message shows as "null".
        String where = exception.getClass().getName().replaceAll("^.*\\.", "");
        String message = exception.getMessage();
        title = where + ": " + message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * The trace text is built on the first call only, walking the whole cause chain. Later calls
     * just show the dialog again.
     */
    public void actionPerformed(ActionEvent e) {
        if (textArea == null) {
            // Create the window the first time it is started.
            textArea = new JTextArea();
            textArea.setEditable(false);
            Throwable showing = exception;
            while (showing != null) {
                textArea.append(showing.toString() + "\n");
                for (StackTraceElement t : showing.getStackTrace()) {
                    textArea.append("       at " + t.toString() + "\n");
                }
                showing = showing.getCause();
                if (showing != null) {
                    textArea.append("Caused by:");
                }
            }
            add(new JScrollPane(textArea));
            textArea.setCaretPosition(0);
        }
        // Put it where the calling window is.
        if (frame != null) {
            // Centres the dialog on the owner frame. An 800x600 frame at (100,100) puts a 380x200
            // dialog at (310,300).
            setLocation(frame.getX() + (frame.getWidth() - getWidth())/2,
                        frame.getY() + (frame.getHeight() - getHeight())/2);
        }
        setVisible(true);
    }
}
