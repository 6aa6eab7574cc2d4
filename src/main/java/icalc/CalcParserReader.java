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
        // The end is detected through ready() on the wrapped reader, or a read that gives -1 (a
        // string reader stays ready). endChar is then returned in its place.
        int c;
        if (r.ready() && (c = r.read()) >= 0) {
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
        // A full buffer, or -1 once endChar is given, passes through unchanged. A short read or
        // the first -1 appends endChar after the data: with a 10-char buffer and 4 chars read,
        // cbuf[4] becomes endChar and 5 is returned.
        if ((readlen < 0 && finalizedStream) || readlen >= cbuf.length) {
            return readlen;
        }
        if (finalizedStream) {
            throw new IOException("Unexpected end of file");
        }
        finalizedStream = true;
        readlen = Math.max(readlen, 0);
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
        if ((readlen < 0 && finalizedStream) || readlen >= len) {
            return readlen;
        }
        if (finalizedStream) {
            throw new IOException("Unexpected end of file");
        }
        finalizedStream = true;
        readlen = Math.max(readlen, 0);
        cbuf[off + readlen] = endChar;
        return readlen + 1;
    }

    @Override
    public int read(CharBuffer target) throws IOException {
        int start = target.position();
        int readlen = r.read(target);
        for (int i = start; i < start + readlen; i++) {
            if (!validChar(target.get(i))) {
                throw new IOException("Invalid char '" + target.get(i) + "'");
            }
        }
        // Here a read of zero characters also passes through without the marker, as does a read
        // that filled the buffer.
        if (readlen == 0 || (readlen < 0 && finalizedStream) || !target.hasRemaining()) {
            return readlen;
        }
        if (finalizedStream) {
            throw new IOException("Unexpected end of file");
        }
        finalizedStream = true;
        readlen = Math.max(readlen, 0);
        // A relative put, so the marker is counted and the position moves past it.
        target.put(endChar);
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
