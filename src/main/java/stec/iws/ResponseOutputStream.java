/*
 * Counts response bytes and forwards them to a replaceable target, copying them to the handler's
 * trace stream except when the target is an in-memory ByteArrayOutputStream. The public write,
 * flush and close methods call Response.commitHeaders first. The protected raw writers skip that
 * step, so commitHeaders can send the status line and headers through them without recursion.
 */
package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public final class ResponseOutputStream extends ServletOutputStream {
    private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";
    private Response response;
    private long bytesWritten;
    private OutputStream target;

    public ResponseOutputStream(Response res) {
        response = res;
    }

    protected final void setTarget(OutputStream target) {
        this.target = target;
        // Each new target starts its count at zero, so getBytesWritten covers only the current
        // target.
        bytesWritten = 0;
    }

    protected final void writeByte(int b) throws IOException {
        target.write(b);
        bytesWritten++;
        if (response.requestHandler.traceStream != null && !(target instanceof ByteArrayOutputStream)) {
            response.requestHandler.traceStream.write(b);
        }
    }

    protected final void writeBytes(byte[] buf) throws IOException {
        target.write(buf);
        bytesWritten += buf.length;
        if (response.requestHandler.traceStream != null && !(target instanceof ByteArrayOutputStream)) {
            response.requestHandler.traceStream.write(buf);
        }
    }

    protected final void writeRange(byte[] buf, int start, int len) throws IOException {
        target.write(buf, start, len);
        bytesWritten += len;
        if (response.requestHandler.traceStream != null && !(target instanceof ByteArrayOutputStream)) {
            response.requestHandler.traceStream.write(buf, start, len);
        }
    }

    protected final void writeString(String msg) throws IOException {
        // getBytes uses the platform default charset, so non-ASCII header text depends on the
        // host's default.
        byte[] buf = msg.getBytes();
        target.write(buf);
        bytesWritten += buf.length;
        if (response.requestHandler.traceStream != null && !(target instanceof ByteArrayOutputStream)) {
            response.requestHandler.traceStream.write(buf);
        }
    }

    protected final void writeChar(char c) throws IOException {
        // OutputStream.write(int) keeps only the low eight bits of the char.
        target.write(c);
        bytesWritten++;
        if (response.requestHandler.traceStream != null && !(target instanceof ByteArrayOutputStream)) {
            response.requestHandler.traceStream.write(c);
        }
    }

    protected final void writeNewLine() throws IOException {
        writeByte('\r');
        writeByte('\n');
    }

    protected final void writeLine(String line) throws IOException {
        writeString(line);
        writeNewLine();
    }

    protected final void flushTarget() throws IOException {
        target.flush();
    }

    public final void write(int b) throws IOException {
        response.commitHeaders();
        writeByte(b);
    }

    public final void write(byte[] buffer) throws IOException {
        response.commitHeaders();
        writeBytes(buffer);
    }

    public final void write(byte[] buffer, int offset, int length) throws IOException {
        response.commitHeaders();
        writeRange(buffer, offset, length);
    }

    public final void flush() throws IOException {
        response.commitHeaders();
        flushTarget();
    }

    public final void close() throws IOException {
        // Flushes but leaves the target open; closeTarget is what closes the socket-side stream.
        response.commitHeaders();
        flushTarget();
    }

    public final long getBytesWritten() {
        return bytesWritten;
    }

    public final OutputStream getOutputStream() {
        return target;
    }

    final void closeTarget() throws IOException {
        target.close();
    }
}
