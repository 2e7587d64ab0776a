/*
 * Reads a stream fully into a UTF-8 string and converts objects to and from bytes with Java
 * serialization.
 */
package com.telvofen.common.login.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StreamUtils {

    public static String readAll(InputStream responseStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;

        while ((bytesRead = responseStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }

        // Decoding only after all bytes are collected keeps multi-byte characters split across
        // 1024-byte chunks intact; the stream is left open for the caller.
        return outputStream.toString("UTF-8");
    }

    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    public static <T> T deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        // The cast is unchecked, so a type mismatch surfaces as ClassCastException where the
        // caller uses the result.
        return (T) is.readObject();
    }
}
