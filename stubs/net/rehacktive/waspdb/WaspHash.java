// Stands in for WaspDb's WaspHash (net.rehacktive:waspdb, not served here): a key-value table kept in one file
// of the database folder and rewritten on every change. Each value is kept as a serialized copy, so get()
// returns a fresh object as WaspDb does. Like WaspDb's Kryo, objects need not be Serializable: the app's
// plain public-field records are written field by field (their classes need a no-argument constructor).
package net.rehacktive.waspdb;

import net.rehacktive.waspdb.internals.collision.exceptions.KeyNotFoundException;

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
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class WaspHash {
    private final File file;
    private LinkedHashMap<Object, byte[]> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    WaspHash(File file) {
        this.file = file;
        if (file.exists()) {
            values = (LinkedHashMap<Object, byte[]>) read(file);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Object key) {
        byte[] data = values.get(key);
        return data == null ? null : (T) fromBytes(data);
    }

    public synchronized boolean put(Object key, Object value) {
        values.put(key, toBytes(value));
        store();
        return true;
    }

    public synchronized boolean remove(Object key) {
        if (!values.containsKey(key)) {
            throw new KeyNotFoundException("Key not found: " + key);
        }
        values.remove(key);
        store();
        return true;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getAllValues() {
        List<T> out = new ArrayList<>();
        for (byte[] data : values.values()) {
            out.add((T) fromBytes(data));
        }
        return out;
    }

    public synchronized void flush() {
        values.clear();
        store();
    }

    private void store() {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(toBytes(values));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    private static Object read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new Reader(in).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static byte[] toBytes(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new Writer(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static Object fromBytes(byte[] data) {
        try (ObjectInputStream in = new Reader(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fieldsOf(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String keyOf(Field field) {
        return field.getDeclaringClass().getName() + "." + field.getName();
    }

    /** The fields of an object that is not Serializable. */
    private static final class FieldValues implements Serializable {
        String type;
        HashMap<String, Object> values = new HashMap<>();
    }

    private static final class Writer extends ObjectOutputStream {
        Writer(OutputStream out) throws IOException {
            super(out);
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) throws IOException {
            if (obj instanceof Serializable) {
                return obj;
            }
            FieldValues fields = new FieldValues();
            fields.type = obj.getClass().getName();
            try {
                for (Field field : fieldsOf(obj.getClass())) {
                    fields.values.put(keyOf(field), field.get(obj));
                }
            } catch (IllegalAccessException e) {
                throw new IOException(e);
            }
            return fields;
        }
    }

    private static final class Reader extends ObjectInputStream {
        Reader(InputStream in) throws IOException {
            super(in);
            enableResolveObject(true);
        }

        @Override
        protected Object resolveObject(Object obj) throws IOException {
            if (!(obj instanceof FieldValues)) {
                return obj;
            }
            FieldValues fields = (FieldValues) obj;
            try {
                Class<?> type = Class.forName(fields.type, false, WaspHash.class.getClassLoader());
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object out = constructor.newInstance();
                for (Field field : fieldsOf(type)) {
                    if (fields.values.containsKey(keyOf(field))) {
                        field.set(out, fields.values.get(keyOf(field)));
                    }
                }
                return out;
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }
}
