/*
 * Scans the whole storage card in the background for .txt and .epub files and lists them for
 * selection in LocalBookActivity. SDCardScanTask fills a new mFileLists off the main thread
 * through the recursive getFiles, pruning directories whose names look like logs, caches, temp or
 * hidden folders. On the main thread it then stops the loading indicator and wraps the list in a
 * new ScanFileAdapter. Taps toggle an item's state in that adapter and refresh the activity's
 * selected-count label.
 */
package cc.quabelix.shuhaireaderandroid.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.activity.EpubBookActivity;
import cc.quabelix.shuhaireaderandroid.activity.LocalBookActivity;
import cc.quabelix.shuhaireaderandroid.adapter.ScanFileAdapter;
import cc.quabelix.shuhaireaderandroid.model.FileInfo;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;
import cc.quabelix.shuhaireaderandroid.view.ScanFileListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ScanFileFragment extends Fragment implements AdapterView.OnItemClickListener {
	private View mView;
	private ScanFileListView mScanFileList;
	/**
	 * Replaced by each scan on the background thread; the list is handed to an adapter only in
	 * onPostExecute, on the main thread.
	 */
	private ArrayList<FileInfo> mFileLists;
	public ScanFileAdapter mScanFileAdapter;
	private SDCardScanTask mScanTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = View.inflate(getActivity(), R.layout.fragment_scanfile, null);
		return mView;
	}
	@Override
	public void onStart() {
		initUI();
		// Each start rescans the whole card into a fresh list, unless a scan from an earlier start
		// is still running; that one alone fills the list.
		if (mScanTask == null || mScanTask.getStatus() == AsyncTask.Status.FINISHED) {
			mScanTask = new SDCardScanTask();
			mScanTask.execute();
		}
		super.onStart();
	}
	private void initUI() {
		mScanFileList = (ScanFileListView) mView.findViewById(R.id.lv_scanfile_list);
		mScanFileList.setOnItemClickListener(this);
	}
	
	/**
	 * Depth-first walk; files are added in listing order. A directory whose listing is null, such
	 * as an unreadable one, is skipped quietly.
	 */
	public void getFiles(File filePath) {  
        File[] files = filePath.listFiles();
        if(files!=null){
        	 for (int i = 0; i < files.length; i++) {  
                 if (files[i].isDirectory()) {
                 	// A filtered directory is dropped together with everything below it.
                 	if(!dirFilter(files[i])){
                 		getFiles(files[i]);
                 	}
                 } else {
                     if (isMyFileType(files[i])) {  
                     	addFileToArray(files[i]);
                     }  
                 }  
             }
        }
    }
	private void addFileToArray(File file) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.filePath = file.getAbsolutePath();
		fileInfo.fileName = file.getName();
		fileInfo.fileSize= CommonUtils.getFileSize(file.length());
		fileInfo.fileTime = CommonUtils.getFileTime(file);
		mFileLists.add(fileInfo);
        
    }
	private boolean isMyFileType(File file){
    	String fileName = file.getName().toLowerCase(Locale.getDefault());
    	return fileName.endsWith(".txt")||fileName.endsWith(".epub");
    }
	private boolean dirFilter(File file){
		String fileName = file.getName().toLowerCase(Locale.getDefault());
		// Matches anywhere in the lower-cased name; for example, "Catalog" contains "log" and is
		// skipped, as are "tmp", "cache" and names starting with a dot.
		return fileName.contains("log")||fileName.contains("cache")||fileName.substring(0, 1).equals(".")||fileName.contains("tmp");
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Same toggle as the phone browser: state 2 is locked, 1 becomes 0, and anything else
		// becomes 1.
		int state = mScanFileAdapter.getItemState()[position];
		if(state ==2){
			return;
		}else if (state == 1) {
			mScanFileAdapter.getItemState()[position] = 0;

		} else {
			mScanFileAdapter.getItemState()[position] = 1;
		}
		mScanFileAdapter.notifyDataSetChanged();
		LocalBookActivity activity = (LocalBookActivity) getActivity();
		activity.tv_selectcount.setText("选中"+mScanFileAdapter.getCheckedItemCount()+"个文件");
		
	}
	
	/**
	 * The parameter and progress types go unused, and the result is always null.
	 */
	class SDCardScanTask extends AsyncTask<Integer, Integer, String[]>{

		protected void onPreExecute() {
			EpubBookActivity.showLoading(getActivity(), "正在扫描SDCard...");
			super.onPreExecute();
		};
		@Override
		protected String[] doInBackground(Integer... params) {
			// A fresh list on each run, so a rescan does not append duplicates to the previous
			// results.
			mFileLists = new ArrayList<FileInfo>();
			File sdCard = CommonUtils.getSDCardFile();
			if(sdCard!=null){
				Log.i("epub", "开始扫描文件...");
				getFiles(sdCard);
			}else{
				Log.i("epub", "SDCard不存在...");
				// Toast只能在主线程显示
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonUtils.showToast(getActivity(),"SDCard不存在");
					}
				});
			}
			return null;
		}
		protected void onPostExecute(String[] result) {
			EpubBookActivity.stopLoading();
			// Built even when no card was found, giving an empty list and a non-null adapter for
			// clicks.
			mScanFileAdapter = new ScanFileAdapter(getActivity(), mFileLists);
			mScanFileList.setAdapter(mScanFileAdapter);
			super.onPostExecute(result);
		}
	}
}
