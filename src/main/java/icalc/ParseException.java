/*
 * A ScriptException subtype with a message and position but no cause.
 */
package icalc;

public class ParseException extends ScriptException {

    public ParseException(String msg, FilePosition filePosition) {
        super(msg, filePosition);
    }

}
