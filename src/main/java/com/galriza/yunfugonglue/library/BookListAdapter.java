/*
 * Binds the activity's recent-books list to list rows. The adapter keeps a reference to the
 * activity's ArrayList of BookEntry, so the activity refills that list and calls
 * notifyDataSetChanged. Each bound row gets a BookItemClickListener carrying its position, which
 * calls back into the BookOpenListener. Rows without a cover image show a default cover with the
 * title broken across two lines.
 */
package com.galriza.yunfugonglue.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriza.yunfugonglue.R;

import java.util.ArrayList;

public final class BookListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private ArrayList items;
	private boolean selectionCleared = false;
	/**
	 * -1 means no row is selected; hasSelection tests exactly that.
	 */
	private int selectedPosition;
	/**
	 * Package-visible so BookItemClickListener can forward clicks to it.
	 */
	BookOpenListener listener;

	public BookListAdapter(Context context, ArrayList rctBooks,
			BookOpenListener l) {
		this.inflater = LayoutInflater.from(context);
		this.items = rctBooks;
		this.listener = l;

		this.selectedPosition = -1;
		this.selectionCleared = false;

	}

	public final boolean hasSelection()
	{
		return this.selectedPosition != -1;
	}

	public final void clearSelection() {
		this.selectionCleared = true;
		this.selectedPosition = -1;
	}

	public final int getCount() {
		return this.items.size();
	}

	public final Object getItem(int position) {
		return null;
	}

	public final long getItemId(int position) {
		return 0L;
	}

	public final View getView(int position, View paramView, ViewGroup paramViewGroup) {
		BookViewHolder localBookViewHolder;
		View convertView = null;
		
		// A null convertView means a new row: inflate it and cache its child views in a holder
		// tag; otherwise reuse the holder from the recycled row.
		if (paramView == null) {
			convertView = this.inflater.inflate(R.layout.detail_list_item, null);
			localBookViewHolder = new BookViewHolder();
			localBookViewHolder.titleView = ((TextView) convertView.findViewById(R.id.detitem_title));
			localBookViewHolder.authorView = ((TextView) convertView.findViewById(R.id.detitem_author));
			localBookViewHolder.coverView = ((ImageView) convertView.findViewById(R.id.detitem_cover));
			localBookViewHolder.coverShadowView = ((ImageView) convertView.findViewById(R.id.detitem_cover_shadow));
			localBookViewHolder.coverTextView = ((TextView) convertView.findViewById(R.id.detitem_covertext));
			convertView.setTag(localBookViewHolder);
		} else {
			convertView = paramView;
			localBookViewHolder = (BookViewHolder) convertView.getTag();
		}

		convertView.setClickable(true);
		convertView.setFocusable(true);
		convertView.setId(position);

		// The listener is replaced on every bind, so a recycled row opens the book at its current
		// position, not the one it first showed.
		convertView.setOnClickListener(new BookItemClickListener(this, position));

		localBookViewHolder.titleView
				.setText(((BookEntry) this.items.get(position)).title);
		localBookViewHolder.authorView.setText("作者："
				+ ((BookEntry) this.items.get(position)).author);
		// Each branch sets both coverView and coverTextView's visibility, so recycled rows never
		// keep the previous row's cover or text.
		if (((BookEntry) this.items.get(position)).cover != null) {
			Bitmap localBitmap = ((BookEntry) this.items.get(position)).cover;
			localBookViewHolder.coverView.setImageBitmap(localBitmap);

			localBookViewHolder.coverTextView.setVisibility(View.INVISIBLE);
		} else {
			localBookViewHolder.coverView
					.setImageResource(R.drawable.default_cover);

			localBookViewHolder.coverTextView.setVisibility(View.VISIBLE);
			String str = ((BookEntry) this.items.get(position)).title;
			// Titles over 8 chars are cut to 8 plus an ellipsis and split after 5, so ABCDEFGHIJ
			// becomes ABCDE, newline, FGH…. Titles of 5 to 6 chars split after 3, 7 to 8 after 4,
			// and 4 or fewer stay on one line.
			if (str.length() > 8) {
				str = ((BookEntry) this.items.get(position)).title.substring(0,
						8)
						+ "…";
				str = str.substring(0, 5) + "\n" + str.substring(5);
			} else if ((str.length() > 4) && (str.length() <= 6)) {
				str = str.substring(0, 3) + "\n" + str.substring(3);
			} else if ((str.length() > 6) && (str.length() <= 8)) {
				str = str.substring(0, 4) + "\n" + str.substring(4);
			}
			localBookViewHolder.coverTextView.setText(str);

			localBookViewHolder.coverTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		return convertView;
	}
}
