/*
 * Holds a book's path, author, title, reading position, flags and status together with the path of
 * a cached cover image, and converts between a BookInfo, an Android Bundle and a JSON string. The
 * Bundle and JSON forms share the same short keys ("u", "a", "c", "n", "ps", "b", "f", "l", "p",
 * "s"), so toJson output can be fed back to the String constructor. Building from a BookInfo
 * writes its cover bitmap as a JPEG under /sdcard/apkbook/.c.
 */
package com.galriza.yunfugonglue.library;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.galriza.yunfugonglue.book.BookInfo;

/**
 * 书籍信息，可与 Bundle、JSON 相互转换，并把封面图片缓存到 /sdcard/apkbook/.c
 */
public final class BookCover extends BookInfo {
    /**
     * Absolute path of the cached JPEG; empty when the source had no cover, and left null if
     * writing the cover threw.
     */
    public String coverPath;

    public BookCover() {
    }

    public BookCover(final BookInfo bookInfo) {
        this.filePath = bookInfo.filePath;
        // The path is lowercased before the name comparison, so the comparison and the cache file
        // name both use the lowercased form.
        this.filePath = this.filePath.toLowerCase();
        this.author = bookInfo.author;

        if (bookInfo.cover != null) {
            try {
                File apkbookCoverDir = new File("/sdcard/apkbook/.c");

                if (!apkbookCoverDir.exists()) {
                    apkbookCoverDir.mkdirs();
                    apkbookCoverDir = new File("/sdcard/apkbook/.c/.nomedia");
                    apkbookCoverDir.mkdirs();
                }

                final int start = this.filePath.lastIndexOf("/");
                final int end = this.filePath.lastIndexOf(".");
                // If the last dot comes before the last slash, or there is no dot, substring
                // throws; the catch below then skips the cover and coverPath stays null.
                final String name = this.filePath.substring(start + 1, end);

                // 文件名与书名不一致时，用书名替换路径中的文件名
                if (!name.equals(bookInfo.title)) {
                    // Example: "/Books/Tale.txt" becomes "/books/tale.txt", giving the name
                    // "tale"; the title "Tale" differs, so the path becomes "/books/Tale.txt".
                    this.filePath = this.filePath.substring(0, this.filePath.lastIndexOf("/") + 1) + bookInfo.title + this.filePath.substring(this.filePath.lastIndexOf("."));
                }

                // Slashes become underscores to make one flat file name, e.g. "_books_Tale.txt";
                // false overwrites any earlier cover for the same path.
                final FileOutputStream fileOutputStream = new FileOutputStream("/sdcard/apkbook/.c/" + this.filePath.replace("/", "_"), false);
                bookInfo.cover.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
                this.coverPath = "/sdcard/apkbook/.c/" + this.filePath.replace("/", "_");
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } else {
            this.coverPath = "";
        }

        // These copies sit outside the try, so they happen even when saving the cover failed.
        this.title = bookInfo.title;
        this.readPosition = bookInfo.readPosition;
        this.readPage = bookInfo.readPage;
        this.flags = bookInfo.flags;
        this.lastReadTime = bookInfo.lastReadTime;
        this.progress = bookInfo.progress;
        this.status = bookInfo.status;
    }

    public BookCover(final Bundle bundle) {
        // Missing Bundle keys give null for strings and 0 for the numeric fields.
        this();
        this.filePath = bundle.getString("u");
        this.author = bundle.getString("a");
        this.coverPath = bundle.getString("c");
        this.title = bundle.getString("n");
        this.readPosition = bundle.getLong("ps");
        this.readPage = bundle.getInt("b");
        this.flags = bundle.getInt("f");
        this.lastReadTime = bundle.getLong("l");
        this.progress = bundle.getInt("p");
        this.status = bundle.getInt("s");
    }

    public BookCover(final String json) {
        this.progress = 0;
        // getString, getLong and getInt throw on a missing key; fields read before that keep their
        // values and later ones stay at their defaults.
        try {
            final JSONObject reader = new JSONObject(json);
            this.filePath = reader.getString("u");
            this.author = reader.getString("a");
            this.coverPath = reader.getString("c");
            this.title = reader.getString("n");
            this.readPosition = reader.getLong("ps");
            this.readPage = reader.getInt("b");
            this.flags = reader.getInt("f");
            this.lastReadTime = reader.getLong("l");
            this.progress = reader.getInt("p");
            this.status = reader.getInt("s");
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null author, coverPath and title are replaced with "" on this object itself, so calling this
     * changes its fields.
     */
    public final JSONObject toJson() {
        final JSONObject writer = new JSONObject();

        if (this.author == null) {
            this.author = "";
        }

        if (this.coverPath == null) {
            this.coverPath = "";
        }

        if (this.title == null) {
            this.title = "";
        }

        try {
            writer.put("u", this.filePath);
            writer.put("a", this.author);
            writer.put("c", this.coverPath);
            writer.put("n", this.title);
            writer.put("ps", this.readPosition);
            writer.put("b", this.readPage);
            writer.put("f", this.flags);
            writer.put("l", this.lastReadTime);
            writer.put("p", this.progress);
            writer.put("s", this.status);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return writer;
    }

    @Override
    public final String toString() {
        return toJson().toString();
    }
}
