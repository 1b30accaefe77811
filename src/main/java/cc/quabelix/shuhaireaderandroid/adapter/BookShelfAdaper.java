/*
 * Feeds a grid of books to an Android adapter view. Each cell shows a cover image, or a type cover
 * with the book name, plus an optional selection checkbox. The book list and an int array run side
 * by side by position. In the array, 0 means unchecked and any other value means checked.
 * checkAll, uncheckAll, getCheckedItemCount and isAllChecked work on that array, and getView reads
 * it only while edit mode is on.
 */
package cc.quabelix.shuhaireaderandroid.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.utils.StringUtil;

import java.util.ArrayList;

/**
 * 书架适配类，书籍列表的适配
 */
@SuppressLint("DefaultLocale")
public class BookShelfAdaper extends BaseAdapter
{
	private Context mContext;
	/**
	 * Stored as passed, not copied, so position i here matches slot i of itemState.
	 */
	public ArrayList<Book> mBooks;
	public boolean isEditMode = false;
	/**
	 * Selection flags by position: 0 is unchecked, 1 is checked. Its length is fixed when the
	 * adapter is built or when setItemState replaces the array.
	 */
	public int[] itemState;

	public BookShelfAdaper(Context context, ArrayList<Book> items)
	{
		this.mContext = context;
		this.mBooks = items;
		// Sized from the list at construction, so books added to mBooks later have no slot until
		// setItemState supplies a longer array.
		itemState = new int[mBooks.size()];
		init();
	}

	private void init()
	{
		int count = mBooks.size();

		for (int i = 0; i < count; i++)
		{
			itemState[i] = 0;
		}
	}

	/**
	 * Loops to mBooks.size(), not to the array length, so the array must be at least as long as
	 * the list here.
	 */
	public void uncheckAll()
	{
		int count = mBooks.size();

		for (int i = 0; i < count; i++)
		{
			itemState[i] = 0;
		}
	}

	/**
	 * Returns true for an empty array. The last slot counts too, though getView never shows a
	 * checkbox for it.
	 */
	public boolean isAllChecked()
	{
		boolean ischecked = true;
		for (int state : itemState)
		{
			if (state == 0)
			{
				ischecked = false;
				break;
			}
		}
		return ischecked;
	}

	/**
	 * Marks every slot, the last position included, so with 5 items getCheckedItemCount then
	 * returns 5.
	 */
	public void checkAll()
	{
		for (int i = 0; i < itemState.length; i++)
		{
			itemState[i] = 1;
		}
	}

	/**
	 * Counts only the value 1. Any other non-zero value is left out of the count, yet getView
	 * draws it as selected.
	 */
	public int getCheckedItemCount()
	{
		int count = 0;

		for (int element : itemState)
		{
			if (element == 1)
			{
				++count;
			}
		}

		return count;
	}

	@Override
	public int getCount()
	{
		return mBooks.size();
	}

	@Override
	public Book getItem(int pos)
	{
		return mBooks.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		// The position doubles as the id, so an id follows the position, not the book.
		return pos;
	}

	public int[] getItemState()
	{
		return this.itemState;
	}

	public void setItemState(int[] itemState)
	{
		this.itemState = itemState;
	}

	public boolean isEditMode()
	{
		return this.isEditMode;
	}

	public void setEditMode(boolean editMode)
	{
		this.isEditMode = editMode;
	}

	@Override
	public View getView(int pos, View convertview, ViewGroup parent)
	{
		ViewHolder holder;
		// A recycled cell carries its ViewHolder as its tag. A new cell is inflated, and its three
		// child views are looked up once.
		if (convertview == null)
		{
			holder = new ViewHolder();
			convertview = View.inflate(mContext, R.layout.bookshelf_item_gridview, null);
			holder.cover = (RelativeLayout) convertview.findViewById(R.id.cover);
			holder.bookName = (TextView) convertview.findViewById(R.id.tv_bookname);
			holder.bookSelect = (ImageView) convertview.findViewById(R.id.iv_bookselect);
		}
		else
		{
			holder = (ViewHolder) convertview.getTag();
		}

		// A stored cover path takes priority, and the bitmap is decoded from that file on every
		// bind.
		if (StringUtil.isNotBlank(getItem(pos).getBookCoverPath()))
		{
			holder.cover.setBackgroundDrawable(BitmapDrawable.createFromPath(getItem(pos).getBookCoverPath()));
			// 有封面时不显示书名，清掉复用格子里上一本书的名字
			holder.bookName.setText("");
		}
		else
		{
			holder.bookName.setText(getItem(pos).getBookName());

			// The type comes from the file's path: an EPUB is stored under its title. Lower-casing
			// first lets ".EPUB" or ".Txt" match as well; the add-book entry has no path.
			String bookPath = String.valueOf(getItem(pos).getBookPath()).toLowerCase();
			if (bookPath.endsWith(".epub"))
			{
				holder.cover.setBackgroundResource(R.drawable.cover_epub);
			}
			if (bookPath.endsWith(".txt"))
			{
				holder.cover.setBackgroundResource(R.drawable.cover_txt);
			}
		}

		// This check runs after the cover branches, so the network cover and empty name for the
		// add-book entry replace whatever those branches set.
		if (getItem(pos).getBookName().equals("addNewBook"))
		{
			holder.cover.setBackgroundResource(R.drawable.cover_net);
			holder.bookName.setText("");
		}

		// The last position never gets a checkbox: with 5 books, position 4 is skipped even in
		// edit mode.
		if (isEditMode && pos != itemState.length - 1)
		{
			holder.bookSelect.setVisibility(View.VISIBLE);

			if(itemState[pos] == 0)
			{
				holder.bookSelect.setBackgroundResource(R.drawable.checkbox_unselect);						
			}
			else
			{
				holder.bookSelect.setBackgroundResource(R.drawable.checkbox_selected);					
			}
		}
		else
		{
			holder.bookSelect.setVisibility(View.GONE);
		}
		// Set on every bind, so a freshly inflated cell carries its holder by the time it is
		// recycled.
		convertview.setTag(holder);
		return convertview;
	}

	public final class ViewHolder
	{
		public RelativeLayout cover;
		public TextView bookName;
		public ImageView bookSelect;
	}
}
