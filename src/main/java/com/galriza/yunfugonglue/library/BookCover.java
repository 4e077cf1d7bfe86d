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
    public String coverPath;

    public BookCover() {
    }

    public BookCover(final BookInfo bookInfo) {
        this.path = bookInfo.path;
        // The path is lowercased before the file name is taken from it, so the comparison with the
        // book name below uses the lowercased file name.
        this.path = this.path.toLowerCase();
        this.author = bookInfo.author;

        if (bookInfo.coverBitmap != null) {
            try {
                File apkbookCoverDir = new File("/sdcard/apkbook/.c");

                if (!apkbookCoverDir.exists()) {
                    apkbookCoverDir.mkdirs();
                    apkbookCoverDir = new File("/sdcard/apkbook/.c/.nomedia");
                    apkbookCoverDir.mkdirs();
                }

                final int start = this.path.lastIndexOf("/");
                final int end = this.path.lastIndexOf(".");
                // If the path has no "." after its last "/", this throws; the catch below then
                // skips the cover, and coverPath stays null.
                final String name = this.path.substring(start + 1, end);

                // 文件名与书名不一致时，用书名替换路径中的文件名
                if (!name.equals(bookInfo.name)) {
                    this.path = this.path.substring(0, this.path.lastIndexOf("/") + 1) + bookInfo.name + this.path.substring(this.path.lastIndexOf("."));
                }

                // The cover file is named after the full path with "/" replaced by "_", e.g.
                // "/sdcard/x/a.txt" becomes "_sdcard_x_a.txt", so books at different paths get
                // different cover files.
                final FileOutputStream fileOutputStream = new FileOutputStream("/sdcard/apkbook/.c/" + this.path.replace("/", "_"), false);
                bookInfo.coverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
                this.coverPath = "/sdcard/apkbook/.c/" + this.path.replace("/", "_");
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } else {
            this.coverPath = "";
        }

        // These fields are copied after the try block, so they are set even when writing the cover
        // fails.
        this.name = bookInfo.name;
        this.position = bookInfo.position;
        this.bookmark = bookInfo.bookmark;
        this.flags = bookInfo.flags;
        this.lastRead = bookInfo.lastRead;
        this.priority = bookInfo.priority;
        this.state = bookInfo.state;
    }

    public BookCover(final Bundle bundle) {
        this();
        this.path = bundle.getString("u");
        this.author = bundle.getString("a");
        this.coverPath = bundle.getString("c");
        this.name = bundle.getString("n");
        this.position = bundle.getLong("ps");
        this.bookmark = bundle.getInt("b");
        this.flags = bundle.getInt("f");
        this.lastRead = bundle.getLong("l");
        this.priority = bundle.getInt("p");
        this.state = bundle.getInt("s");
    }

    /**
     * Parsing stops at the first missing or mistyped key; the fields after it keep their defaults.
     */
    public BookCover(final String json) {
        this.priority = 0;
        try {
            final JSONObject reader = new JSONObject(json);
            this.path = reader.getString("u");
            this.author = reader.getString("a");
            this.coverPath = reader.getString("c");
            this.name = reader.getString("n");
            this.position = reader.getLong("ps");
            this.bookmark = reader.getInt("b");
            this.flags = reader.getInt("f");
            this.lastRead = reader.getLong("l");
            this.priority = reader.getInt("p");
            this.state = reader.getInt("s");
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null strings become "" because put() with null drops the key, and the JSON constructor's
     * getString() would then fail.
     */
    public final JSONObject toJson() {
        final JSONObject writer = new JSONObject();

        if (this.author == null) {
            this.author = "";
        }

        if (this.coverPath == null) {
            this.coverPath = "";
        }

        if (this.name == null) {
            this.name = "";
        }

        try {
            writer.put("u", this.path);
            writer.put("a", this.author);
            writer.put("c", this.coverPath);
            writer.put("n", this.name);
            writer.put("ps", this.position);
            writer.put("b", this.bookmark);
            writer.put("f", this.flags);
            writer.put("l", this.lastRead);
            writer.put("p", this.priority);
            writer.put("s", this.state);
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
