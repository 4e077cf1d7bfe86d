package com.galriza.yunfugonglue.library;

import android.view.View;

/**
 * Click listener of a list item in the BookListAdapter.
 * It asks the adapter's listener to open the book at its position.
 */
final class BookItemClickListener implements View.OnClickListener
{
	final BookListAdapter adapter;
	final int position;

	BookItemClickListener(BookListAdapter bookListadapter, int paramInt)
	{
		this.adapter = bookListadapter;
		this.position = paramInt;
	}

	public final void onClick(View paramView)
	{
		this.adapter.listener.openBook(this.position);
	}
}
