/*
 * A ScriptException subtype that Function throws when no overload fits or an internal conversion
 * fails. It carries a position and, optionally, a cause.
 */
package icalc;

public class ExecException extends ScriptException {

    public ExecException(String msg, FilePosition filePosition) {
        super(msg, filePosition);
    }

    public ExecException(String msg, FilePosition filePosition, Exception cause) {
        super(msg, filePosition, cause);
    }

}
