package com.torterex.smarty.service.upload;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.BufferedSink;

/**
 * The RequestBodyFactory provides a method to construct a RequestBody that calls a custom
 * callback when bytes are read.
 */
public class RequestBodyFactory {

    /**
     * @param contentType The MediaType of the File being uploaded
     * @param file The file to turn into a RequestBody
     * @param startByte The start byte of the range of bytes in the request body
     * @param count The total number of bytes to be sent in the request body
     * @param callback A call back that will receive updates when bytes are written to the sink
     * @param stop An abort boolean that can be set to stop processing of the request body
     * @return The created RequestBody object
     */
    public static RequestBody createRequestBody(final MediaType contentType,
                                                final File file,
                                                final long startByte,
                                                final long count,
                                                final IRequestBodyCallbacks callback,
                                                final AtomicBoolean stop) {
        // The range must fit inside the file, and neither start nor count may be negative.
        if (file == null) throw new NullPointerException("InputStream was null.");
        if ((startByte + count) > file.length()) throw new IndexOutOfBoundsException ();
        if (startByte <0 || count < 0) throw new IllegalArgumentException ();

        return new RequestBody() {

            private static final int BUFFER_SIZE = 1024 * 8;

            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {

                // The declared length is count, so writeTo must write exactly count bytes.
                return count;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {

                RandomAccessFile randomAccessFile = null;
                final byte[] buffer = new byte[BUFFER_SIZE];
                long byteCount = count;
                try {
                    randomAccessFile = new RandomAccessFile(file, "r");
                    // For example, the second part with PART_SIZE starts at byte 5,242,880.
                    randomAccessFile.seek(startByte);

                    while (byteCount > 0) {
                        // The stop flag is checked before each chunk and reported through
                        // callback.cancel.
                        if (stop.get()) {
                            callback.cancel();
                        }
                        // Chunks are at most 8192 bytes. For example, count 20,000 is written as
                        // 8192, 8192, 3616.
                        final int readAmount = (int)Math.min(byteCount, buffer.length);

                        randomAccessFile.read(buffer, 0, readAmount);
                        sink.write(buffer, 0, readAmount);
                        byteCount -= readAmount;
                        // Progress is reported after each chunk has been handed to the sink.
                        callback.bytesRead(readAmount);
                    }

                } finally {
                    // The file is closed on every exit, including exceptions from the sink.
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                }

            }


        };
    }
}
