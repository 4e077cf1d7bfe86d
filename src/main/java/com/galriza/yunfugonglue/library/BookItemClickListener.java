/*
 * Captures the row position at bind time, so each click forwards that fixed index to the adapter's
 * BookOpenListener; getView creates a fresh one on every bind.
 */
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

	BookItemClickListener(BookListAdapter adapter, int position)
	{
		this.adapter = adapter;
		this.position = position;
	}

	public final void onClick(View v)
	{
		this.adapter.listener.openBook(this.position);
	}
}
