/*
 * Stand-in for io.paperdb (Paper, not served by any registry reachable here): the key-value store
 * the app keeps its sale history and SMS timers in. Only what the app calls is here: init(Context),
 * book() and book(String). Each book is a folder <filesDir>/io.paperdb/<book name>/ with one file
 * <key>.pt per key, so the data outlives the process. The objects are written with Kryo, see Book.
 */
package io.paperdb;

import android.content.Context;

import java.io.File;

public class Paper {

    static final String DEFAULT_BOOK_NAME = "io.paperdb";

    private static File rootDir;

    private Paper() {
    }

    /**
     * Must be called before any book is read or written, e.g. in Application.onCreate.
     */
    public static void init(Context context) {
        rootDir = new File(context.getFilesDir(), DEFAULT_BOOK_NAME);
    }

    public static Book book() {
        return new Book(DEFAULT_BOOK_NAME);
    }

    public static Book book(String name) {
        return new Book(name);
    }

    /**
     * Looked up by Book on every access, so a Book created once (for example held in a static
     * field) always works in the folder of the latest init.
     */
    static File getRootDir() {
        if (rootDir == null) {
            throw new IllegalStateException("Paper.init(Context) is not called");
        }
        return rootDir;
    }

}
