package com.serotonin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import com.serotonin.ShouldNeverHappenException;

/** Stand-in core: Java serialization of the stored VOs and their strings. */
public class SerializationHelper {
    public static void writeSafeUTF(ObjectOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    public static String readSafeUTF(ObjectInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public static byte[] writeObject(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new ShouldNeverHappenException(e);
        }
        return bytes.toByteArray();
    }

    public static Object readObject(InputStream in) {
        return readObjectInContext(in);
    }

    /** Reads an object, resolving its classes through the class loader of the running program. */
    public static Object readObjectInContext(InputStream in) {
        if (in == null)
            return null;
        try (ObjectInputStream oin = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException | RuntimeException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return oin.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ShouldNeverHappenException(e);
        }
    }

    public static Object readObject(byte[] data) {
        return data == null ? null : readObject(new ByteArrayInputStream(data));
    }
}
