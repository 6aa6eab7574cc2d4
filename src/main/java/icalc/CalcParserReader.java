package icalc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;

/**
 * Reader wrapper that rejects any character outside tab, CR, LF and printable ASCII. When the
 * wrapped input runs out it supplies endChar exactly once. Any read after that throws "Unexpected
 * end of file".
 */
public class CalcParserReader extends Reader {

    final Reader r;
    final char endChar;

    boolean finalizedStream = false;

    public CalcParserReader(File file, char endChar) throws FileNotFoundException {
        this.r = new FileReader(file);
        this.endChar = endChar;
    }

    public CalcParserReader(String s, char endChar) {
        this.r = new StringReader(s);
        this.endChar = endChar;
    }

    /**
     * Accepts tab, CR, LF and codes 32 to 126. DEL (127) and all non-ASCII characters fail.
     */
    public boolean validChar(char c) {
        return c == '\t' || c == '\r' || c == '\n' || (c >= 32 && c < 127);
    }

    @Override
    public void close() throws IOException {
        r.close();
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        r.mark(readAheadLimit);
    }

    @Override
    public boolean markSupported() {
        return r.markSupported();
    }

    @Override
    public int read() throws IOException {
        // The end is detected through ready() on the wrapped reader. When it reports false,
        // endChar is returned in place of reading.
        if (r.ready()) {
            int c = r.read();
            if (!validChar((char)c)) {
                throw new IOException("Invalid char '" + c + "'");
            }
            return c;
        } else {
            if (finalizedStream) {
                throw new IOException("Unexpected end of file");
            }
            finalizedStream = true;
            return endChar;
        }
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        int readlen = r.read(cbuf);
        for (int i = 0; i < readlen; i++) {
            if (!validChar(cbuf[i])) {
                throw new IOException("Invalid char '" + cbuf[i] + "'");
            }
        }
        // A full buffer or -1 passes through unchanged. Only a short read appends endChar after
        // the data: with a 10-char buffer and 4 chars read, cbuf[4] becomes endChar and 5 is
        // returned.
        if (readlen < 0 || readlen >= cbuf.length) {
            return readlen;
        }
        if (finalizedStream) {
            throw new IOException("Unexpected end of file");
        }
        finalizedStream = true;
        cbuf[readlen] = endChar;
        return readlen + 1;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int readlen = r.read(cbuf, off, len);
        for (int i = off; i < off + readlen; i++) {
            if (!validChar(cbuf[i])) {
                throw new IOException("Invalid char '" + cbuf[i] + "'");
            }
        }
        if (readlen < 0 || readlen >= len) {
            return readlen;
        }
        if (finalizedStream) {
            throw new IOException("Unexpected end of file");
        }
        finalizedStream = true;
        cbuf[off + readlen] = endChar;
        return readlen + 1;
    }

    @Override
    public int read(CharBuffer target) throws IOException {
        int readlen = r.read(target);
        for (int i = 0; i < readlen; i++) {
            if (!validChar(target.get(i))) {
                throw new IOException("Invalid char '" + target.get(i) + "'");
            }
        }
        // Here a read of zero characters also passes through without the marker.
        if (readlen <= 0 || readlen >= target.length()) {
            return readlen;
        }
        if (finalizedStream) {
            throw new IOException("Unexpected end of file");
        }
        finalizedStream = true;
        // An absolute put, so the buffer position is not advanced past the marker.
        target.put(readlen, endChar);
        return readlen + 1;
    }

    @Override
    public boolean ready() throws IOException {
        // This tracks only whether endChar has been delivered, not the state of the wrapped
        // reader.
        return !finalizedStream;
    }

    @Override
    public void reset() throws IOException {
        r.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return r.skip(n);
    }

}
