/*
 * Caches a row's child views once per inflated layout, so getView on recycled rows skips
 * findViewById; stored as the row's tag.
 */
package com.galriza.yunfugonglue.library;

import android.widget.ImageView;
import android.widget.TextView;

final class BookViewHolder {
	/**
	 * 书籍标题
	 */
	TextView titleView;
	
	/**
	 * 书籍作者
	 */
	TextView authorView;
	
	/**
	 * 书籍封面
	 */
	ImageView coverView;
	
	/**
	 * 书籍封面阴影
	 */
	ImageView coverShadowView;

	/**
	 * 没有封面图片时显示的书名
	 */
	TextView coverTextView;
}
