/*
 * Records a line and column in a script file, or in interactive input when the file is null, and
 * turns them into error-message text. toString gives path:line:col, getLine rereads the file to
 * fetch that line and caches it, and getPointer builds a marker string that lines up under the
 * column.
 */
package icalc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FilePosition {

    final File file;

    final int nline;
    final int ncol;

    private String line = null;

    public FilePosition(File file, int nline, int ncol) {
        this.file = file;
        this.nline = nline;
        this.ncol = ncol;
    }

    @Override
    public String toString() {
        final String tail = ":" + nline + ":" + ncol;
        if (file == null) {
            return "<input>" + tail;
        }
        try {
            return file.getCanonicalPath() + tail;
        } catch (IOException e) {
            return file.toString() + tail;
        }
    }

    /**
     * Lines are 1-based, so nline 3 skips two lines and reads the third. A null result
     * (interactive input, or a file shorter than nline) is not cached, so later calls reread the
     * file.
     */
    public String getLine() {
        if (line == null) {
            if (file == null) {
                return null;       // Interactive
            }
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                for (int i = 0; i < nline - 1; i++) {
                    br.readLine();
                }
                line = br.readLine();
                return line;
            } catch (IOException e) {
                throw new RuntimeException("INTERNAL_ERROR", e);
            }
        }
        return line;
    }

    /**
     * Tabs are copied and every other character before the column becomes a space, so the '!'
     * stays under the column even in tab-indented lines. For example, ncol 4 gives three fill
     * characters and then '!'. Interactive input gets an empty string.
     */
    public String getPointer() {
        String s = "";
        String line = getLine();
        if (file != null) {
            for (int i = 0; i < ncol - 1; i++) {
                s += line.charAt(i) == '\t' ? '\t' : ' ';
            }
            s += '!';
        }
        return s;
    }
}
