/*
 * Keeps the shelf as a map from lower-cased file path to BookCover, saved as a JSON array in an
 * app-private file. The constructor reads that file and then runs setupLibrary. setupLibrary
 * groups the asset files by book with indexAssets and writes each book not yet imported onto
 * external storage, joining split parts in order or copying a single file. It then loads each one
 * through BookLoader and stores the result. It also rebuilds the bundled APK from its asset parts
 * when the copy is missing or too old. Every change ends in saveLibrary, which rewrites the whole
 * file.
 */
package com.galriza.yunfugonglue.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galriza.yunfugonglue.book.BookInfo;
import com.galriza.yunfugonglue.book.BookLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 书架。负责管理电子书列表处理，录入、更新、删除。
 */
public final class BookLibrary
{
	/**
	 * 书架列表数据文件名
	 */
	final String libraryFileName = "library.json";
	
	/**
	 * assets中的电子书名列表
	 */
	private ArrayList bookNames = null;
	
	/**
	 * 电子书名到其assets分片文件列表的映射
	 */
	private Map bookParts;
	
	/**
	 * assets中的apk文件列表
	 */
	private ArrayList apkFiles = null;
	
	/**
	 * 是否正在导入电子书，导入电子书标记
	 */
	private boolean importing = false;
	
	/**
	 * 书架已发现的电子书字典 小写filePath, bookCover
	 */
	HashMap books = new HashMap();

	/**
	 * 载入书架列表数据文件，并导入assets中的电子书
	 * @param context 上下文
	 */
	public BookLibrary(Context context) {
		// The whole file is read in one call sized by available(); entries are keyed by
		// lower-cased filePath so later lookups ignore case.
		try {
			FileInputStream inputStream = context
					.openFileInput(libraryFileName);
			byte[] arrayOfByte = new byte[inputStream.available()];
			inputStream.read(arrayOfByte);
			inputStream.close();
			String txt = new String(arrayOfByte, "utf-8");
			JSONArray localJSONArray = new JSONArray(txt);

			for (int i = 0; i < localJSONArray.length(); i++) {
				BookCover bookCover = new BookCover(
						localJSONArray.getJSONObject(i).toString());
				books.put(bookCover.filePath.toLowerCase(), bookCover);

			}
			// setupLibrary runs after the saved entries are loaded, so containsBook can skip books
			// imported on an earlier run.
			setupLibrary(context);
		} catch (FileNotFoundException localFileNotFoundException) {
			// No saved file yet: the shelf starts empty and setupLibrary imports from assets.
			setupLibrary(context);
		} catch (IOException localIOException) {
			// A read error other than a missing file keeps the entries read so far and does not
			// run setupLibrary.
			localIOException.printStackTrace();
		} catch (JSONException localJSONException) {
			localJSONException.printStackTrace();
			// Malformed JSON keeps whatever entries were parsed before the error and still runs
			// the import.
			setupLibrary(context);
		}

	}

	/**
	 * 书架中所有电子书的JSON数据列表
	 * @return convertList 
	 */
	private ArrayList snapshotBooks()
	{
		// Converts every BookCover with toJson; the order follows HashMap iteration, so the saved
		// array order can differ between runs.
		ArrayList convertList = new ArrayList();
		for (Object obj : books.values().toArray())
		{
			convertList.add(((BookCover) obj).toJson());
		}
		return convertList;
	}

	/**
	 * 载入电子书，导入新的电子书，并准备客户端安装包
	 * @param context
	 */
	private void setupLibrary(Context context) {
		// Without mounted external storage nothing is imported or saved; only a toast is shown.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 书架在后台线程载入，提示交给主线程显示
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "没有存储卡，阅读和下载功能不能正常运行，请插入存储卡再运行百阅。", Toast.LENGTH_LONG).show();
				}
			});
		} else {
			// Both the base folder and its .c subfolder must exist or be creatable; if either
			// fails, the method returns without importing or saving.
			File localFile1 = new File("/sdcard/apkbook/");
			if ((localFile1.exists()) || (localFile1.mkdirs())) {
				localFile1 = new File("/sdcard/apkbook/.c");
				if ((localFile1.exists()) || (localFile1.mkdirs())) {
				
					try {
						this.importing = true;
						// indexAssets also fills bookNames and apkFiles; when it returns null,
						// apkFiles stays null on this new instance, so both the book and APK steps
						// are skipped.
						this.bookParts = indexAssets(context);
						if (this.bookParts != null) {
							// bookNames and bookParts hold the same keys, so indexing bookNames up
							// to the map size visits each book once, in first-seen asset order.
							int j = this.bookParts.size();
							for (int i = 0; i < j; i++) {
								String bookName = (String) this.bookNames
										.get(i);
								// The preferences map each asset book name to the path it was
								// imported to; a book is imported again only when no path is
								// recorded or that file is gone.
								String convertBookInfoString = context
										.getSharedPreferences("byreadSetting",
												Context.MODE_PRIVATE).getString(
												bookName,
												"");
								if (("".equals(convertBookInfoString))
										|| (!new File(
												convertBookInfoString).exists()))
								{
									ArrayList localArrayList = (ArrayList) this.bookParts
											.get(this.bookNames.get(i));
									// The target file is named after the book key, e.g. key
									// Tale.txt becomes Tale.txt in the base folder.
									String filePath = "/sdcard/apkbook/"
											+ (String) this.bookNames.get(i);
									try {
										// Several parts are joined and a single entry is copied;
										// both helpers leave an existing target untouched.
										if (localArrayList.size() > 1)
											concatAssetPartsIfMissing(context, localArrayList, filePath);
										else
											copyAssetFile(context, (String) localArrayList.get(0), filePath);
										// A path already on the shelf is not reloaded, which keeps
										// its saved status and read time.
										if (!this.containsBook(filePath.toLowerCase())) {
											BookInfo bookInfo = BookLoader.loadBook(filePath);
										
											BookCover bookCover;
											if (bookInfo != null) {
												bookCover = new BookCover(bookInfo);
												bookCover.status = 0;

												// importing is true for this whole loop, so a loaded
												// book gets status 1, the value refreshRecentList
												// lists, and the current time as last read, which
												// puts fresh imports at the top.
												if (this.importing) {
													bookCover.status = 1;
													bookCover.lastReadTime = System.currentTimeMillis();
													// The preference key becomes the last path segment
													// of the loaded book's filePath; the file is renamed
													// to bookCover.filePath before that path is
													// recorded.
													bookName = bookInfo.filePath.substring(bookInfo.filePath
																				.lastIndexOf("/") + 1);
													new File(filePath).renameTo(new File(bookCover.filePath));
													
													convertBookInfoString = bookCover.filePath;
													SharedPreferences.Editor localEditor = context.getSharedPreferences("byreadSetting", Context.MODE_PRIVATE).edit();
													
													localEditor.putString(bookName,
															convertBookInfoString);
													localEditor.commit();
												}
												
											} else {
												// When BookLoader returns null the file still gets a
												// shelf entry with status 3 at the assembled path,
												// so it is not listed and later runs skip it through
												// containsBook.
												bookCover = new BookCover();
												bookCover.filePath = filePath;
												bookCover.status = 3;
											}
											this.books.put(bookCover.filePath.toLowerCase(),bookCover);
											// Saving after each book keeps earlier imports on disk
											// if a later one throws.
											if (context != null)
												saveLibrary(context);
										} 
									} catch (IOException localIOException2) {
										localIOException2.printStackTrace();
									}
								}
							}
						}
						// The bundled APK is rebuilt from all .apk assets, in the order
						// indexAssets found them.
						if ((this.apkFiles != null)
								&& (this.apkFiles.size() > 0)) {
							localFile1 = new File(
									"/sdcard/apkbook/byread.apk");
							if (!localFile1.exists()){
								concatAssetParts(context, this.apkFiles, "/sdcard/apkbook/byread.apk");
							}else {
								PackageManager localPackageManager = context
										.getPackageManager();
								PackageInfo localPackageInfo = localPackageManager
										.getPackageArchiveInfo(
												"/sdcard/apkbook/byread.apk",
												PackageManager.GET_META_DATA);
								// An unreadable archive, or one with versionCode below 39, is
								// deleted and rebuilt from the assets.
								if (localPackageInfo == null || localPackageInfo.versionCode < 39) {
									new File("/sdcard/apkbook/byread.apk").delete();
									concatAssetParts(
											context,
											this.apkFiles,
											"/sdcard/apkbook/byread.apk");
								}
							}
						}
						// importing is cleared only when every step above completed; a thrown
						// exception leaves it set on this instance.
						this.importing = false;
					} catch (Exception localException) {
						// 导入失败时忽略，仍保存已有的书架数据
					}

					saveLibrary(context);
				}
			}
		}
	}

	/**
	 * 从assets中复制电子书到sdcard，目标文件已存在时不复制
	 * @param context 当前上下文
	 * @param assetName assets中的文件名
	 * @param target 目标sdcard路径
	 * @throws IOException
	 */
	private static void copyAssetFile(Context context, String assetName,
			String target) throws IOException {
		// An existing target short-circuits the copy; otherwise the asset streams through a 16 KB
		// buffer until read returns 0 or -1, and both streams are closed before returning.
		if (!new File(target).exists()) {
			InputStream localInputStream = context.getAssets().open(assetName);
			FileOutputStream localFileOutputStream = new FileOutputStream(target);
			int i = 0;
			byte[] arrayOfByte = new byte[16384];
			try {
				while (true) {
					i = localInputStream.read(arrayOfByte);
					if (i <= 0) {
						localInputStream.close();
						localFileOutputStream.close();
						return;
					}
					localFileOutputStream.write(arrayOfByte, 0, i);
				}
			} catch (IOException e) {
				// 复制失败时删除不完整的文件，下次载入时重新复制
				localInputStream.close();
				localFileOutputStream.close();
				new File(target).delete();
				throw e;
			}
		}
	}

	/**
	 * 将assets中的多个文件按顺序合并成一个文件，目标文件存在时会被覆盖
	 * @param context 当前上下文
	 * @param parts assets文件名列表
	 * @param target 目标sdcard路径
	 * @throws IOException
	 */
	private static void concatAssetParts(Context context, ArrayList parts,
			String target) throws IOException {

		// Parts are appended in list order through a 1 KB buffer; e.g. [a_part_1.txt,
		// a_part_2.txt] yields the bytes of part 1 followed by those of part 2.
		FileOutputStream fileOutputStream = new FileOutputStream(target);
		InputStream inputStream = null;
		int len = 0;
		byte[] buf = new byte[1024];
		try {
			for (int i = 0; i < parts.size(); i++) {
				inputStream = context.getAssets().open((String) parts.get(i));
				while (true) {
					len = inputStream.read(buf);
					if (len == -1)
						break;
					fileOutputStream.write(buf, 0, len);
				}
				fileOutputStream.flush();
				inputStream.close();
			}
			fileOutputStream.close();
		} catch (IOException e) {
			// 合并失败时删除不完整的文件
			if (inputStream != null)
				inputStream.close();
			fileOutputStream.close();
			new File(target).delete();
			throw e;
		}

	}

	/**
	 * 判断书架中是否已有该路径的电子书
	 * @param path 电子书路径
	 * @return 书架中已有时为true
	 */
	private boolean containsBook(String path) {
		// Lower-cases again, so callers may pass either case; this matches how every key is
		// stored.
		return this.books.containsKey(path.toLowerCase());
	}

	/**
	 * 为assets中的电子书及apk文件建立索引
	 * @param context 当前上下文
	 * @return bookMaps
	 */
	private Map indexAssets(Context context) {
		
		// Lists only the top level of assets. Files ending in .umd, .txt or .brm, in any case,
		// become books, .apk files go to apkFiles, and everything else is ignored.
		Map bookMaps = null;
		String[] assetsFileName;
		try {
			assetsFileName = context.getAssets().list("");
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			assetsFileName = null;
		} 
		if (assetsFileName != null) {

			this.bookNames = new ArrayList();
			bookMaps = new HashMap();
			this.apkFiles = new ArrayList();
			ArrayList partList = null;
			String key = null;
			for (int j = 0; j < assetsFileName.length; j++) {
				String fileName = assetsFileName[j].toLowerCase();
				if ((!fileName.endsWith(".umd"))&&(!fileName.endsWith(".txt"))&&(!fileName.endsWith(".brm"))){
					if (fileName.endsWith(".apk")) {
						this.apkFiles.add(assetsFileName[j]);
					}
				} else {
					// Split parts share a key built from the name before _part_ plus the
					// extension, both in the original case: Tale_Part_1.TXT and Tale_Part_2.TXT
					// both map to Tale.TXT, with parts kept in the order list() returned them.
					if (fileName.contains("_part_")) {
						key = assetsFileName[j].substring(0, fileName
								.indexOf("_part_")) + assetsFileName[j]
								.substring(fileName.lastIndexOf("."));

						if (bookMaps.containsKey(key)) {
							partList = (ArrayList) bookMaps.get(key);
						} else {
							// The key enters bookNames only the first time it is seen, which keeps
							// bookNames in step with the map's keys.
							this.bookNames.add(key);
							partList = new ArrayList();
						}
					}
					else {
						key = assetsFileName[j];
						this.bookNames.add(key);
						partList = new ArrayList();
					}

					partList.add(assetsFileName[j]);
					bookMaps.put(key, partList);
				}
			}
		}
		// Null only when the asset list could not be read; an empty assets folder gives an empty
		// map.
		return bookMaps;

	}
	
	/**
	 * 组装合并图书文件part，最终文件已存在时不合并
	 * @param context 电子书上下文
	 * @param partList part列表
	 * @param desFilePath  最终电子书路径
	 * @throws IOException
	 */
	private static void concatAssetPartsIfMissing(Context context, ArrayList partList,
			String desFilePath)
			throws IOException {
		// Guarding on existence means a previously joined book is never rebuilt from its parts.
		if (!new File(desFilePath).exists()) {
			concatAssetParts(context, partList, desFilePath);
		}
	}
	
	/**
	 * 把书架列表数据存入应用私有文件
	 * @param context 当前上下文
	 */
	private void saveLibrary(Context context) {
		// A null context writes nothing.
		if (context != null)
		{
			ArrayList bookList;
			try {
				// openFileOutput in private mode truncates, so the file always holds exactly the
				// current shelf.
				FileOutputStream localFileOutputStream = context.openFileOutput(libraryFileName, Context.MODE_PRIVATE);
				JSONArray localJSONArray = new JSONArray();
				bookList = snapshotBooks();
				
				// The loop exits only through the size check, which writes the UTF-8 JSON and
				// closes the stream once every entry is added; an empty shelf writes [].
				for (int i = 0;; i++) {
					if (i >= bookList.size()) {
						localFileOutputStream.write(localJSONArray.toString().getBytes("utf-8"));
						localFileOutputStream.close();
						
						return;
					}
					localJSONArray.put(bookList.get(i));
				}
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			} 
		}
	}

	/**
	 * 书架删除当前电子书
	 * @param path 有待删除电子书路径
	 * @param context 上下文
	 */
	public final void removeBook(String path, Context context) {
		// A path differing only in case removes the same entry; an absent path changes nothing and
		// skips the save.
		if (containsBook(path.toLowerCase())) {
			this.books.remove(path.toLowerCase());
			if (context != null)
				saveLibrary(context);
		}
	}

	/**
	 * 更新当前书架电子书最新状态
	 * @param bookCover 有待更新电子书
	 * @param context  上下文
	 * @return 书架中有该书并已更新时为true
	 */
	public final boolean updateBook(BookCover bookCover, Context context) {
		// The incoming cover replaces the stored one, but a non-null stored coverPath overrides
		// the incoming coverPath. Returns false without saving when the path is not on the shelf.
		boolean bool = false;
		if (containsBook(bookCover.filePath.toLowerCase())) {
			BookCover localBookCover = (BookCover) this.books.get(bookCover.filePath.toLowerCase());
			if (localBookCover.coverPath != null) {
				bookCover.coverPath = localBookCover.coverPath;
			}
			this.books.put(bookCover.filePath.toLowerCase(), bookCover);
			// saveLibrary ignores a null context, so the update then stays in memory only.
			saveLibrary(context);
			bool = true;
		}
		return bool;
	}
}
