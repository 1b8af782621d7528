package cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * http servlet response wrapper,能够使得PrintWriter线程安全。
 */
public class ThreadSafeHttpServletResponseWrapper extends HttpServletResponseWrapper {

    private PrintWriter delegateWriter;

    public ThreadSafeHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public synchronized PrintWriter getWriter() throws IOException {
        // The wrapping writer is created once and reused, and the method is synchronized, so
        // concurrent callers all share the same wrapped writer.
        if (delegateWriter == null) {
            delegateWriter = new ThreadSafePrintWriter(super.getWriter());
        }

        return delegateWriter;
    }

    /**
     * A PrintWriter subclass rather than a CGLIB proxy of the container's writer: CGLIB cannot
     * subclass PrintWriter when the JDK's class files are newer than its class reader. Every print,
     * write and println ends in one of the write methods below.
     */
    static class ThreadSafePrintWriter extends PrintWriter {
        private final PrintWriter originalWriter;
        private volatile boolean errorOccurred;

        ThreadSafePrintWriter(PrintWriter originalWriter) {
            super(originalWriter);
            this.originalWriter = originalWriter;
        }

        @Override
        public void write(int c) {
            synchronized (originalWriter) {
                originalWriter.write(c);
                afterWrite();
            }
        }

        @Override
        public void write(char[] buf, int off, int len) {
            synchronized (originalWriter) {
                originalWriter.write(buf, off, len);
                afterWrite();
            }
        }

        @Override
        public void write(String s, int off, int len) {
            synchronized (originalWriter) {
                originalWriter.write(s, off, len);
                afterWrite();
            }
        }

        @Override
        public void println() {
            write(System.lineSeparator());
        }

        // Locking on the real writer keeps one write, together with its error check and flush,
        // from interleaving with another thread's output. The error state is captured before the
        // flush, and later checkError calls return this cached value rather than the live state
        // of the writer.
        private void afterWrite() {
            errorOccurred = originalWriter.checkError();
            originalWriter.flush();
        }

        @Override
        public boolean checkError() {
            return errorOccurred;
        }

        /**
         * Outside flushes are dropped, because each write is already flushed inside the lock.
         */
        @Override
        public void flush() {
        }
    }
}
