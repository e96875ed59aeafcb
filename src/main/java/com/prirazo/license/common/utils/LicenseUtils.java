/*
 * Moves license objects between Java serialization and files or byte arrays, and reads classpath
 * resources as text. The public readObject, writeObject, byte2object and object2byte all go
 * through the two private stream helpers, which wrap the given stream in an object stream, handle
 * one object and close it. Failures become LicenseException, except in byte2object, which turns an
 * I/O failure into null.
 */
package com.prirazo.license.common.utils;

import com.prirazo.license.common.exception.LicenseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class LicenseUtils {

    public static Object readObject(String path) {
        try {
            // A missing file raises FileNotFoundException, an IOException, and so surfaces as
            // LicenseException.
            return readObject(new FileInputStream(path));
        } catch (IOException e) {
            throw new LicenseException(e);
        }
    }

    // 写入文件，缺少的上级目录会被创建
    public static void writeObject(String path, Object obj) {
        File file = new File(path);
        // getParentFile is null for a bare file name, which is then written in the working
        // directory.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            writeObject(new FileOutputStream(file), obj);
        } catch (IOException e) {
            throw new LicenseException(e);
        }
    }

    /**
     * Returns null for null, or for bytes that hold no serialized object. Bytes after the first
     * object, such as the zero padding of a dongle region, are ignored.
     */
    public static Object byte2object(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // A class that is not on the classpath is not an IOException, so it still throws
            // LicenseException instead of returning null.
            return readObject(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] object2byte(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            writeObject(bos, obj);
        } catch (IOException e) {
            throw new LicenseException(e);
        }
        // This runs after the helper has closed the object stream, which flushes every buffered
        // byte into bos first.
        return bos.toByteArray();
    }

    // 读取classpath中的资源为文本
    public static String readResource(String name) {
        // A name with a leading slash is looked up from the classpath root; any other name is
        // looked up relative to this class's package.
        InputStream is = LicenseUtils.class.getResourceAsStream(name);
        if (is == null) {
            throw new LicenseException("Resource not found: " + name);
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = is.read(buf)) != -1;) {
                bos.write(buf, 0, n);
            }
            is.close();
            // Decodes as UTF-8 whatever the platform default charset is.
            return new String(bos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new LicenseException(e);
        }
    }

    public static boolean equals(byte[] a, byte[] b) {
        // Two nulls count as equal, and a null and an array do not; otherwise the lengths and
        // every byte must match.
        return Arrays.equals(a, b);
    }

    private static Object readObject(InputStream is) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(is);
        try {
            return ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new LicenseException(e);
        } finally {
            // Runs on success and on failure alike, and closing the object stream also closes the
            // file or array stream beneath it.
            ois.close();
        }
    }

    private static void writeObject(OutputStream os, Object obj) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(obj);
        // Closing flushes the object stream's buffer and closes the target stream, which
        // object2byte relies on before it reads its buffer.
        oos.close();
    }
}
