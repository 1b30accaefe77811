/*
 * Feeds scanned files to a list and tracks a per-row selection state. The constructor marks rows
 * whose file name already matches a shelf book name as imported. Callers toggle states through the
 * array returned by getItemState and call notifyDataSetChanged. getView then draws an imported
 * label or a checked or unchecked box. getCheckedItemCount totals the rows in state 1.
 */
package cc.quabelix.shuhaireaderandroid.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.model.FileInfo;

import java.util.ArrayList;

/**
 * 智能导书扫描结果的适配
 */
public class ScanFileAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Public, and read by position together with itemState.
	 */
	public ArrayList<FileInfo> mFileLists;
	/**
	 * Per row: 0 unchecked, 1 checked, 2 already on the shelf (not checkable), indexed like
	 * mFileLists.
	 */
	private int[] itemState;

	public ScanFileAdapter(Context context, ArrayList<FileInfo> fileLists)
	{
		this.mContext = context;
		this.mFileLists = fileLists;
		// Sized once from the list; the list must not grow later, or getView would read past the
		// array.
		itemState = new int[mFileLists.size()];
		// 已在书架上的文件（按文件名）标记为已导入
		ArrayList<String> bookNames = DbDataOperation.getAllBookName(context.getContentResolver());
		for (int i = 0; i < itemState.length; i++)
		{
			if (bookNames.contains(mFileLists.get(i).fileName))
			{
				itemState[i] = 2;
			}
		}
	}

	/**
	 * Counts only the value 1, so states {1, 2, 0, 1} give 2.
	 */
	public int getCheckedItemCount()
	{
		int count = 0;
		for (int state : itemState)
		{
			if (state == 1)
			{
				++count;
			}
		}
		return count;
	}

	/**
	 * This returns the live array, so writes through it change what getView draws.
	 */
	public int[] getItemState()
	{
		return this.itemState;
	}

	@Override
	public int getCount()
	{
		return mFileLists.size();
	}

	@Override
	public FileInfo getItem(int pos)
	{
		return mFileLists.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		// The id is just the position; it does not identify a file if the list changes.
		return pos;
	}

	@Override
	public View getView(int pos, View convertview, ViewGroup parent)
	{
		ViewHolder holder;
		// ListView hands back old rows; only a new row is inflated and gets its holder as the tag.
		if (convertview == null)
		{
			holder = new ViewHolder();
			convertview = View.inflate(mContext, R.layout.scanfile_item, null);
			holder.fileName = (TextView) convertview.findViewById(R.id.tv_filename);
			holder.fileInfo = (TextView) convertview.findViewById(R.id.tv_fileinfo);
			holder.fileSelect = (ImageView) convertview.findViewById(R.id.iv_fileselect);
			holder.imported = (TextView) convertview.findViewById(R.id.tv_imported);
			convertview.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertview.getTag();
		}

		FileInfo fileInfo = getItem(pos);
		holder.fileName.setText(fileInfo.fileName);
		// Size and time are shown separated by two spaces.
		holder.fileInfo.setText(fileInfo.fileSize + "  " + fileInfo.fileTime);

		// 已导入的显示文字，其余显示勾选框
		if (itemState[pos] == 2)
		{
			holder.fileSelect.setVisibility(View.GONE);
			holder.imported.setVisibility(View.VISIBLE);
		}
		else
		{
			// Each branch sets both views' visibility, because a recycled row may carry the other
			// state.
			holder.imported.setVisibility(View.GONE);
			holder.fileSelect.setVisibility(View.VISIBLE);
			if (itemState[pos] == 1)
			{
				holder.fileSelect.setBackgroundResource(R.drawable.checkbox_selected);
			}
			else
			{
				holder.fileSelect.setBackgroundResource(R.drawable.checkbox_unselect);
			}
		}
		return convertview;
	}

	public final class ViewHolder
	{
		public TextView fileName;
		public TextView fileInfo;
		public ImageView fileSelect;
		public TextView imported;
	}
}
