/*
 * Keeps a local SQLite record of downloaded scores, keyed by machine, type and book, in books.db.
 * queryBooks builds its WHERE clause from machine and type, narrows it to one book when asked, and
 * turns each row into a sparsely filled Book.
 */
package com.lorritix.piano.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.bean.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * 本机已下载的乐谱
 */
public class BookManager extends SQLiteOpenHelper {

    public static final String DATABASE = "books.db";

    public BookManager() {
        // This needs PianoApp.onCreate to have run, because the context comes from getInstance().
        super(PianoApp.getInstance(), DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows each book only once per machine and type, so a second insert of
        // the same triple is rejected rather than added.
        db.execSQL("CREATE TABLE book (machine_id TEXT NOT NULL, type INTEGER NOT NULL, book_id TEXT NOT NULL,"
                + " book_vers TEXT, status TEXT, PRIMARY KEY (machine_id, type, book_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 查询本机某类的乐谱，bookId不为空时只查这一本
     */
    public List<Book> queryBooks(String machineId, int type, String bookId) {
        String selection = "machine_id = ? AND type = ?";
        String[] args = {machineId, String.valueOf(type)};
        if (bookId != null && !bookId.isEmpty()) {
            selection += " AND book_id = ?";
            // The selection arguments must match the placeholders one for one, so the array is
            // rebuilt with bookId as the third value.
            args = new String[]{machineId, String.valueOf(type), bookId};
        }

        List<Book> books = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("book",
                new String[]{"book_id", "book_vers", "status"}, selection, args, null, null, null)) {
            // The column indexes follow the projection order: book_id, book_vers, status.
            // try-with-resources closes the cursor even if reading throws.
            while (cursor.moveToNext()) {
                Book book = new Book();
                book.machineId = machineId;
                book.bookId = cursor.getString(0);
                book.bookVers = cursor.getString(1);
                book.status = cursor.getString(2);
                books.add(book);
            }
        }
        return books;
    }
}
