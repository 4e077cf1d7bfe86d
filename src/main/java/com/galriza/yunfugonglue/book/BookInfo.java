/*
 * Serializable record of one book's metadata and reading state. BookLoader fills in the title,
 * intro, cover, path and author; the other fields keep their defaults there.
 */
package com.galriza.yunfugonglue.book;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BookInfo implements Serializable {
	public int colorIndex = 0;
	public String title;
	public String intro;
	public Bitmap cover;
	public int progress = 0;
	public int flags = 0;
	public String author;
	public int readPage;
	public String filePath;
	public long lastReadTime;
	public long fileSize;
	public long readPosition;
	public int status;
	public String localIdPrefix = "localbookid";
	public int fontSize;
	public int lineSpacing;
}
