/*
 * Reads a stream to its end into a byte array through a 256-byte buffer, growing a
 * ByteArrayOutputStream by each chunk; HttpRequestTask inherits this to read response bodies. The
 * stream is not closed here, so the caller must close it.
 */
package com.renrilin.advantage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("HardCodedStringLiteral")
public class StreamReader {

    /**
     * Read the input stream and return its bytes.
     *
     * @param inputStream stream to read until its end
     * @return byte array of stream
     * @throws IOException when reading fails
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        BufferedInputStream bin = new BufferedInputStream(inputStream);
        int size = 256;
        byte[] buffer = new byte[size];
        int n  = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // read returns -1 at end of stream, and only the n bytes actually read are copied, so a
        // 300-byte body may arrive as 256 then 44.
        while ((n = bin.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }
}
