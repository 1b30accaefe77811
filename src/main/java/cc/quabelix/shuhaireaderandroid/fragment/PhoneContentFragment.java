/*
 * Browses the storage card one directory at a time, listing subfolders and .txt/.epub files so the
 * user can tick books in the host LocalBookActivity. mPhoneContent is a single list reused for
 * every directory: getContentByPath clears and refills it, then resetAdapter wraps it in a new
 * PhoneContentAdapter. mCurrentPath holds the directory shown. Tapping a folder moves into it and
 * the up-level label moves to its parent. Both moves update the path label, and every tap updates
 * the activity's selected-count text.
 */
package cc.quabelix.shuhaireaderandroid.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.activity.LocalBookActivity;
import cc.quabelix.shuhaireaderandroid.adapter.PhoneContentAdapter;
import cc.quabelix.shuhaireaderandroid.model.FileInfo;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("SdCardPath")
public class PhoneContentFragment extends Fragment implements View.OnClickListener ,AdapterView.OnItemClickListener{

    private View mMainView;
	/**
	 * One list reused for every directory; it is cleared and refilled in place and is never
	 * replaced.
	 */
	private ArrayList<FileInfo> mPhoneContent;
	private TextView mShowPath;
	private TextView mUpLevel;
	private ListView mPhoneContentList;
	private String mRootPath;
	public PhoneContentAdapter mPhoneContentAdapter;
	/**
	 * Stays null until a card is found; kept across stops so a later start lists the same
	 * directory again.
	 */
	private String mCurrentPath;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMainView = View.inflate(getActivity(), R.layout.fragment_phonecontent, null);
		return mMainView;
	}
	@Override
	public void onStart() {
		initUI();
		// initUI must come first, because initData attaches the adapter to mPhoneContentList,
		// which initUI looks up.
		initData();
		super.onStart();
	}
	
	private void initData() {
		if(mPhoneContent==null){
			mPhoneContent = new ArrayList<FileInfo>();
		}
		File file = CommonUtils.getSDCardFile();
		if(file!=null){
			mRootPath = CommonUtils.getSDCardFile().getAbsolutePath();
			// 返回本界面时仍显示离开时的目录，与路径标签一致
			getContentByPath(mCurrentPath == null ? mRootPath : mCurrentPath);
		}else{
			CommonUtils.showToast(getActivity(),"SD卡不存在");
		}
		
		// The adapter is built even when no card exists, so the list shows empty and
		// mPhoneContentAdapter is non-null for later clicks.
		mPhoneContentAdapter = new PhoneContentAdapter(getActivity(), mPhoneContent);
		mPhoneContentList.setAdapter(mPhoneContentAdapter);
	}
	public void resetAdapter(){
		mPhoneContentAdapter = new PhoneContentAdapter(getActivity(), mPhoneContent);
		mPhoneContentList.setAdapter(mPhoneContentAdapter);
	}
	private void getContentByPath(String path) {
		// Set before listing, so an unreadable directory still becomes current and shows as an
		// empty list.
		mCurrentPath = path;
		if(mPhoneContent!=null&&mPhoneContent.size()>0){
			mPhoneContent.clear();
		}
		File file = new File(path);
		File listFiles[] = file.listFiles();
		// unreadable directories have no listing
		if(listFiles==null){
			return;
		}
		for(File f:listFiles){
			if(f.isDirectory()){
				FileInfo fileInfo = new FileInfo();
				fileInfo.fileName = f.getName();
				fileInfo.filePath = f.getAbsolutePath();
				fileInfo.fileType = FileInfo.ISDIR;
				if(f.listFiles()!=null){
					// Counts every entry in the subfolder, hidden and non-book files included; for
					// example, a folder with 5 entries shows "5项". An unreadable subfolder gets no
					// count.
					fileInfo.childCount = String.valueOf(f.listFiles().length) +"项";
				}
				mPhoneContent.add(fileInfo);
			}else{
				// Lower-cased so "Book.EPUB" matches. Entries keep the order of listFiles and are
				// not sorted.
				String fileName = f.getName().toLowerCase(Locale.getDefault());
				if(fileName.endsWith(".txt")||fileName.endsWith(".epub")){
					FileInfo fileInfo = new FileInfo();
					fileInfo.fileName = f.getName();
					fileInfo.filePath = f.getAbsolutePath();
					fileInfo.fileType = FileInfo.ISFILE;
					fileInfo.fileSize = CommonUtils.getFileSize(f.length());
					fileInfo.fileTime = CommonUtils.getFileTime(f);
					mPhoneContent.add(fileInfo);
				}
			}
		}
	}
	private void initUI() {
		mShowPath = (TextView) mMainView.findViewById(R.id.tv_path);
		mUpLevel = (TextView) mMainView.findViewById(R.id.tv_uplevel);
		mPhoneContentList = (ListView) mMainView.findViewById(R.id.lv_phonecontent);
		mUpLevel.setOnClickListener(this);
		mPhoneContentList.setOnItemClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_uplevel:
			getUpLevelContent();
			break;
		default:
			break;
		}
	}
	private void getUpLevelContent() {
		// 没有存储卡时没有当前目录
		if (mCurrentPath == null) {
			return;
		}
		File file = new File(mCurrentPath);
		// Climbing stops below "/mnt" and "/storage". From "/storage/emulated/0" it moves to
		// "/storage/emulated", but from there the parent is "/storage", so it only shows the
		// toast.
		if(file.getParent()==null||file.getParent().equals("/mnt")||file.getParent().equals("/storage")){
			CommonUtils.showToast(getActivity(), "已经到根目录了");
		}else{
			Log.i("epub", file.getParent());
			mCurrentPath = file.getParent();
			mShowPath.setText("存储卡" + convertPath(mCurrentPath));
			getContentByPath(mCurrentPath);
			resetAdapter();
		}
		// The count is refreshed on both branches. The host must be a LocalBookActivity.
		LocalBookActivity activity = (LocalBookActivity) getActivity();
		activity.tv_selectcount.setText("选中"+mPhoneContentAdapter.getCheckedItemCount()+"个文件");
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FileInfo f = mPhoneContent.get(position);
		if(f.fileType == FileInfo.ISDIR){
			mCurrentPath = f.filePath;
			mShowPath.setText("存储卡" + convertPath(mCurrentPath));
			getContentByPath(f.filePath);
			resetAdapter();
		}else{
			// Item states: 2 is ignored, 1 becomes 0, and any other value becomes 1. The write
			// goes into the array getItemState returns, indexed by list position, and
			// notifyDataSetChanged redraws the rows.
			int state = mPhoneContentAdapter.getItemState()[position];
			if(state ==2){
				return;
			}else if(state==1){
				mPhoneContentAdapter.getItemState()[position] = 0;
			}else{
				mPhoneContentAdapter.getItemState()[position] = 1;
			}
			mPhoneContentAdapter.notifyDataSetChanged();
		}
		LocalBookActivity activity = (LocalBookActivity) getActivity();
		activity.tv_selectcount.setText("选中"+mPhoneContentAdapter.getCheckedItemCount()+"个文件");
	}
	
	/**
	 * Trims the path to start at "/sdcard" or, failing that, at "/storage". For example,
	 * "/mnt/sdcard/Books" gives "/sdcard/Books". A path with neither gives "", so the label reads
	 * only "存储卡".
	 */
	public  String convertPath(String srcPath){
		String desPath = "";
		if(srcPath.contains("/sdcard")){
			desPath = srcPath.substring(srcPath.indexOf("/sdcard"));
		}else if(srcPath.contains("/storage")){
			desPath = srcPath.substring(srcPath.indexOf("/storage"));
		}
		return desPath;
	}
}
