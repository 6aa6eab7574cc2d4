/*
 * Base checked exception for script errors. Each instance keeps the FilePosition it was built
 * with, and Main's reporters use it to print the file, line and pointer.
 */
package icalc;

public class ScriptException extends Exception {

    final FilePosition filePosition;

    public ScriptException(String msg, FilePosition filePosition) {
        super(msg);
        this.filePosition = filePosition;
    }

    public ScriptException(String msg, FilePosition filePosition, Exception cause) {
        super(msg, cause);
        this.filePosition = filePosition;
    }

    public FilePosition getFilePosition() {
        return filePosition;
    }
}
