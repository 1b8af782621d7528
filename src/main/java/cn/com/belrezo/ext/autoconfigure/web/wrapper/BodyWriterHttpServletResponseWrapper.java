/*
 * Keeps a copy of the response body while it is being sent. The wrapper hands out a byte stream
 * and a writer. Each one passes every write to the wrapped response first, then adds the same data
 * to one shared in-memory buffer. The writer encodes characters into that buffer with the
 * response's character encoding. When a write would bring the buffer to the size limit, recording
 * stops for good: the buffer is emptied and a flag is set that callers can read. getResponseBody
 * flushes both wrappers before copying the buffer, so characters still held by the writer are
 * included.
 */
package cn.com.belrezo.ext.autoconfigure.web.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.jetbrains.annotations.NotNull;

/**
 * description:
 * <p>
 * 该{@code WrapperResponse}继承于HttpServletResponseWrapper，目的是为了能够拦截到{@link PrintWriter}及{@link ServletOutputStream}，
 * 继而可以记录写入响应的流数据，以便在后续操作中取出其中的{@code ResponseBody}内容。
 */
public class BodyWriterHttpServletResponseWrapper extends HttpServletResponseWrapper {
    /**
     * The recording limit is 10 × 1024 × 1024 = 10485760 bytes. A write that would bring the
     * buffer to this size or beyond stops recording instead of being added.
     */
    private static final int BUFFER_SIZE_THRESHOLD = 10 * 1024 * 1024;
    private final HttpServletResponse response;
    /**
     * Both wrappers share this buffer, so bytes from the stream and encoded characters from the
     * writer arrive in the order their writes reach it.
     */
    private final ByteArrayOutputStream buffer;
    private ServletOutputStream servletOutputStream;
    private PrintWriter printWriter;

    public BodyWriterHttpServletResponseWrapper(HttpServletResponse response) throws IOException {
        super(response);
        this.response = response;
        this.buffer = new ByteArrayOutputStream();
    }

    /**
     * 重写{@link HttpServletResponseWrapper#getOutputStream()}方法，生成并使用
     * 自定义的{@link ServletOutputStream}来包装
     * （decorate）传入的{@code OutputStream}引用，记录流中的数据，并将对象返回给调用者。
     *
     * @return {@link ServletOutputStream}实例
     * @throws IOException IO异常
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // The stream is created on the first call and then reused, so every caller writes through
        // the same recording stream.
        if (this.servletOutputStream == null) {
            this.servletOutputStream = new BodyWriterServletOutputStream(this.buffer, this.response.getOutputStream());
        }
        return this.servletOutputStream;
    }

    /**
     * 重写{@link HttpServletResponseWrapper#getWriter()}方法，生成并使用自定义的{@link PrintWriter}
     * 来包装传入的{@code PrintWriter}引用，记录流中的数据，并将对象返回给调用者。
     *
     * @return {@link PrintWriter}实例
     * @throws IOException IO异常
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if (this.printWriter == null) {
            // The encoding is read only when the writer is created. Later changes to the response
            // encoding do not change how recorded characters are encoded.
            this.printWriter = new BodyWriterPrintWriter(this.buffer,
                    this.response.getWriter(), this.getCharacterEncoding());
        }
        return this.printWriter;
    }

    /**
     * 重写{@link HttpServletResponseWrapper#flushBuffer()}方法，先确保{@link ServletOutputStream}
     * 尚未写入的数据或{@link PrintWriter}缓冲区内的流数据都已刷新。
     *
     * @throws IOException IO异常
     */
    @Override
    public void flushBuffer() throws IOException {
        // Flushing the writer also flushes its recording writer, which pushes encoded characters
        // into the buffer. Without this, getResponseBody could miss the end of a body produced
        // through the writer.
        if (this.servletOutputStream != null) {
            this.servletOutputStream.flush();
        }
        if (this.printWriter != null) {
            this.printWriter.flush();
        }
        super.flushBuffer();
    }

    @Override
    public void reset() {
        // Empties the recorded copy along with the response buffer but leaves the too-large flag
        // as it is, so once recording has stopped it stays off after a reset.
        this.buffer.reset();
        super.reset();
    }

    /**
     * 获取流中记录的数据。
     *
     * @return 流数据中的内容
     * @throws IOException IO异常
     */
    public byte[] getResponseBody() throws IOException {
        this.flushBuffer();
        return this.buffer.toByteArray();
    }

    /**
     * @param buffer {@link ByteArrayOutputStream}实例
     * @param currentLength 待添加字节数
     * @return 缓冲区加上待添加字节数之和超出指定大小则返回{@code true}，否则返回{@code false}
     */
    private boolean isBufferTooLarge(ByteArrayOutputStream buffer, int currentLength) {
        // Example: with 10485000 bytes recorded, a 1000-byte write gives 10486000. That is at
        // least 10485760, so this returns true.
        return (buffer.size() + currentLength) >= BUFFER_SIZE_THRESHOLD;
    }

    /**
     * No method clears this flag once it is set. After that, every write in either wrapper only
     * passes data to the response and skips recording.
     */
    private boolean bufferTooLargeReset = false;

    /**
     * Throws away what was recorded so far. Callers can check isBufferTooLargeReset to tell a
     * dropped body from one that was really empty.
     */
    public void bufferTooLargeReset() {
        this.bufferTooLargeReset = true;
        this.buffer.reset();
    }

    public boolean isBufferTooLargeReset() {
        return this.bufferTooLargeReset;
    }

    /**
     * description: ServletOutputStream包装类实现
     * <p>
     * 该ServletOutputStream包装类实现的目的在于可以获取写入ServletOut stream之前的响应流数据
     */
    class BodyWriterServletOutputStream extends ServletOutputStream {

        private ByteArrayOutputStream buffer;
        private ServletOutputStream out;

        BodyWriterServletOutputStream(ByteArrayOutputStream buffer, ServletOutputStream out) {
            this.buffer = buffer;
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            // The response gets the byte before any size check, so what the client receives is the
            // same whether or not recording has stopped.
            this.out.write(b);
            if (isBufferTooLargeReset()){
                return;
            }
            // A single byte is checked with a reserve of 4 bytes, the same reserve the writer uses
            // for one character.
            if (isBufferTooLarge(this.buffer, 4)) {
                bufferTooLargeReset();
            } else {
                this.buffer.write(b);
            }
        }

        @Override
        public void write(@NotNull byte[] b) throws IOException {
            // 写入response中
            this.out.write(b);
            if (isBufferTooLargeReset()){
                return;
            }
            // 将写入流的内容记录下来
            if (isBufferTooLarge(this.buffer, b.length)) {
                bufferTooLargeReset();
            } else {
                this.buffer.write(b);
            }

        }

        @Override
        public void write(@NotNull byte[] b, int off, int len) throws IOException {
            // Only the len bytes starting at off are counted and copied, matching exactly what was
            // sent to the response.
            this.out.write(b, off, len);
            if (isBufferTooLargeReset()){
                return;
            }
            // 将写入流的内容记录下来
            if (isBufferTooLarge(this.buffer, len)) {
                bufferTooLargeReset();
            } else {
                this.buffer.write(b, off, len);
            }
        }

        /**
         * 直接代理给被包装的输出流
         */
        @Override
        public void flush() throws IOException {
            this.out.flush();
        }

        /**
         * 直接代理给被包装的输出流
         */
        @Override
        public void close() throws IOException {
            // Closing leaves the buffer untouched, so the recorded copy can still be read through
            // getResponseBody afterwards.
            this.out.close();
        }

        /**
         * 直接代理给被包装的输出流
         */
        @Override
        public boolean isReady() {
            return this.out.isReady();
        }

        /**
         * 直接代理给被包装的输出流
         */
        @Override
        public void setWriteListener(WriteListener writeListener) {
            this.out.setWriteListener(writeListener);
        }
    }

    /**
     * description: PrintWriter包装类实现
     * <p>
     * 该PrintWriter包装类实现的目的在于可以获取写入PrintWriter之前的响应流数据
     *
     */
    class BodyWriterPrintWriter extends PrintWriter {
        private PrintWriter bufferWriter;
        private ByteArrayOutputStream buffer ;

        /**
         * 构造函数用来获取被此装饰类(Decorator)所修饰的对象引用，即被装饰类对象，因为
         * 用来完成后续流管理任务的大多是被装饰类内部的方法
         */
        BodyWriterPrintWriter(ByteArrayOutputStream buffer, @NotNull Writer out, String characterEncoding) throws UnsupportedEncodingException {
            // super(out) makes PrintWriter's own methods send characters to the response writer.
            // The overrides below add recording on top, and PrintWriter's print and write variants
            // end up in them.
            super(out);

            this.buffer = buffer;
            // 按响应编码将写入的字符同时记录到缓冲区中
            this.bufferWriter = new PrintWriter(new OutputStreamWriter(buffer, characterEncoding));
        }

        @Override
        public void write(int c) {
            super.write(c);
            if (isBufferTooLargeReset()){
                return;
            }
            // 一个字符最多占用4个字节，在此以最大值4作为计算缓冲区大小的基准值
            if (isBufferTooLarge(this.buffer, 4)) {
                bufferTooLargeReset();
            } else {
                this.bufferWriter.write(c);
            }
        }

        @Override
        public void write(@NotNull char[] buf, int off, int len) {
            super.write(buf, off, len);
            if (isBufferTooLargeReset()){
                return;
            }
            // 按一个字符占用2个字节估算
            if (isBufferTooLarge(this.buffer, buf.length * 2)) {
                bufferTooLargeReset();
            } else {
                this.bufferWriter.write(buf, off, len);
            }
        }

        @Override
        public void write(@NotNull String s,  int off, int len) {
            super.write(s, off, len);
            if (isBufferTooLargeReset()){
                return;
            }
            if (isBufferTooLarge(this.buffer, s.getBytes().length)) {
                bufferTooLargeReset();
            } else {
                this.bufferWriter.write(s, off, len);
            }
        }

        @Override
        public void println() {
            // PrintWriter writes the line separator straight to the wrapped writer without calling
            // write, so println is overridden to record it, counted as 2 bytes. The println(x)
            // variants also end in this method.
            super.println();
            if (isBufferTooLargeReset()){
                return;
            }
            if (isBufferTooLarge(this.buffer, 2)) {
                bufferTooLargeReset();
            } else {
                this.bufferWriter.println();
            }
        }

        /**
         * 同时刷新被包装的输出流和记录用的缓冲区
         */
        @Override
        public void flush() {
            super.flush();
            // This flush moves characters held by bufferWriter and its encoder into the shared
            // buffer. Until it runs, buffer.size() does not count them.
            this.bufferWriter.flush();
        }

        /**
         * 直接代理给父类
         */
        @Override
        public void close() {
            // Only the response writer is closed. bufferWriter stays open, so a later
            // getResponseBody can still flush its pending characters into the buffer.
            super.close();
        }
    }
}
