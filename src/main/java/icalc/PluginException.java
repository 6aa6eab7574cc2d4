/*
 * A checked exception that either wraps another exception or holds a message; it carries no file
 * position.
 */
package icalc;

public class PluginException extends Exception {

    public PluginException(Exception e) {
        super(e);
    }

    public PluginException(String msg) {
        super(msg);
    }
}
