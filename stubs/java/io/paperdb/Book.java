/*
 * Stand-in for io.paperdb.Book (Paper, not served by any registry reachable here): one named set
 * of keys in the Paper store, with the operations the app calls: write, read, delete, getAllKeys.
 * Every key is one file <filesDir>/io.paperdb/<book name>/<key>.pt holding the value written by
 * Kryo (com.esotericsoftware:kryo) with its class, so any object graph comes back, including
 * Kotlin classes without a no-arg constructor and generic collections of app objects.
 */
package io.paperdb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Book {

    private static final String FILE_EXTENSION = ".pt";

    /**
     * Paper.book() returns a new Book on every call, so all books share one lock, which also
     * guards the Kryo instance (Kryo is not thread safe).
     */
    private static final Object LOCK = new Object();

    private static final Kryo KRYO = createKryo();

    private final String name;

    Book(String name) {
        this.name = name;
    }

    /**
     * Saves the value under the key, replacing an earlier one.
     */
    public <T> void write(String key, T value) {
        synchronized (LOCK) {
            File dir = getBookDir();
            dir.mkdirs();
            try (Output output = new Output(new FileOutputStream(new File(dir, key + FILE_EXTENSION)))) {
                KRYO.writeClassAndObject(output, value);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("Couldn't write " + key + " in book " + name, e);
            }
        }
    }

    /**
     * The value saved under the key, or null if there is none.
     */
    public <T> T read(String key) {
        return read(key, null);
    }

    /**
     * The value saved under the key, or defaultValue if there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> T read(String key, T defaultValue) {
        synchronized (LOCK) {
            File file = new File(getBookDir(), key + FILE_EXTENSION);
            if (!file.isFile()) {
                return defaultValue;
            }
            try (Input input = new Input(new FileInputStream(file))) {
                return (T) KRYO.readClassAndObject(input);
            } catch (FileNotFoundException e) {
                return defaultValue;
            }
        }
    }

    public void delete(String key) {
        synchronized (LOCK) {
            new File(getBookDir(), key + FILE_EXTENSION).delete();
        }
    }

    /**
     * All keys of the book, in the order they were last written: the most recent one is last.
     */
    public List<String> getAllKeys() {
        synchronized (LOCK) {
            File[] files = getBookDir().listFiles((dir, fileName) -> fileName.endsWith(FILE_EXTENSION));
            List<String> keys = new ArrayList<>();
            if (files == null) {
                return keys;
            }
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
            for (File file : files) {
                String fileName = file.getName();
                keys.add(fileName.substring(0, fileName.length() - FILE_EXTENSION.length()));
            }
            return keys;
        }
    }

    private File getBookDir() {
        return new File(Paper.getRootDir(), name);
    }

    /**
     * Classes need no registration, shared references and cycles are kept, and classes without a
     * no-arg constructor are created without calling a constructor.
     */
    private static Kryo createKryo() {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    }

}
