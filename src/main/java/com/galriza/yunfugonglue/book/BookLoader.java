/*
 * Picks a parser by file extension (.txt, .brm or .umd), opens the file and copies its title,
 * description, cover, author and path into a new BookInfo. It returns null for a null path, a path
 * starting with "http", an unknown extension or any parse exception.
 */
package com.galriza.yunfugonglue.book;

import com.galriza.yunfugonglue.umd.BookParser;
import com.galriza.yunfugonglue.umd.BookSource;
import com.galriza.yunfugonglue.umd.TxtBookReader;
import com.galriza.yunfugonglue.umd.UmdBook;
import com.galriza.yunfugonglue.umd.UmdBook2;

public final class BookLoader {
	public static BookInfo loadBook(String filePath) {
		if ( filePath == null || filePath.startsWith("http") ){
			return null;
		}

		// Lower-cased only for matching the extension; the parser still gets the original path, so
		// "BOOK.TXT" selects TxtBookReader and keeps its case.
		final String fp = filePath.toLowerCase();
		BookParser reader = null;
		if (fp.endsWith(".txt")) {
			reader = new TxtBookReader();
		} else if (fp.endsWith(".brm")) {
			reader = new UmdBook();
		} else if (fp.endsWith(".umd")) {
			reader = new UmdBook2();
		} else {
			return null;
		}

		BookInfo bookInfo = null;
		try {
			BookSource source = new BookSource();
			source.path = filePath;
			reader.open(source);
			// .umd files are accepted unconditionally; other types only when the parser reports a
			// chapter flag of 0, otherwise null is returned.
			if (fp.endsWith(".umd") || reader.getChapterFlag() == 0) {
				bookInfo = new BookInfo();
				bookInfo.title = reader.getTitle();
				bookInfo.intro = reader.getDescription();
				bookInfo.cover = reader.getCover();
				bookInfo.filePath = filePath;
				bookInfo.author = reader.getAuthor();
			}
		} catch (Exception e) {
			bookInfo = null;
		}
		// Reached after success or after a caught exception, so the parser is closed in both
		// cases.
		reader.close();
		return bookInfo;
	}
}
