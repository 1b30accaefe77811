/*
 * Reuses the scan-result rows for a phone folder listing. super.getView fills in every row; folder
 * rows then get the child count text and lose both the checkbox and the imported label.
 */
package cc.quabelix.shuhaireaderandroid.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cc.quabelix.shuhaireaderandroid.model.FileInfo;

import java.util.ArrayList;

/**
 * 手机目录的适配：文件与智能导书相同，文件夹显示子项数量且没有勾选框
 */
public class PhoneContentAdapter extends ScanFileAdapter
{
	public PhoneContentAdapter(Context context, ArrayList<FileInfo> fileLists)
	{
		super(context, fileLists);
	}

	@Override
	public View getView(int pos, View convertview, ViewGroup parent)
	{
		View view = super.getView(pos, convertview, parent);
		FileInfo fileInfo = getItem(pos);
		if (fileInfo.fileType == FileInfo.ISDIR)
		{
			// The holder comes from the view that super.getView tagged, whether it was recycled or
			// new.
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.fileInfo.setText(fileInfo.childCount);
			// This runs after super has set visibility from itemState, so folders stay without a
			// checkbox whatever their state is.
			holder.fileSelect.setVisibility(View.GONE);
			holder.imported.setVisibility(View.GONE);
		}
		return view;
	}
}
