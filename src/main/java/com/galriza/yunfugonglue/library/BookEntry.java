/*
 * Plain row record that refreshRecentList fills from a BookCover and BookListAdapter renders.
 */
package com.galriza.yunfugonglue.library;

import android.graphics.Bitmap;

final class BookEntry {
	/**
	 * data structure for readlog list. 
	 */
	String title = "";
	String author = "";
	String path = "";
	long lastOpenTime = 0;
	int progress = 0;

	Bitmap cover = null;

}
