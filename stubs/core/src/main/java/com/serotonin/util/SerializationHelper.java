package com.serotonin.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.serotonin.ShouldNeverHappenException;

/** Stand-in core: Java serialisation of the objects kept in blob columns. */
public class SerializationHelper {
    public static byte[] writeObject(Object o) {
        if (o == null)
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new ShouldNeverHappenException(e);
        }
        return baos.toByteArray();
    }

    /** Reads an object written by writeObject. */
    public static Object readObjectInContext(InputStream is) {
        if (is == null)
            return null;
        try (ObjectInputStream in = new ObjectInputStream(is)) {
            return in.readObject();
        } catch (Exception e) {
            throw new ShouldNeverHappenException(e);
        }
    }

    public static void writeSafeUTF(ObjectOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    public static String readSafeUTF(ObjectInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
