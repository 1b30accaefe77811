/*
 * Shows the EPUB table of contents in the reader's left drawer and opens the chosen entry. mTOCs
 * is recreated empty on every start and is filled from outside through the public field.
 * mContentPos, also set from outside, picks the entry drawn in red. mCurrentChapter holds the
 * spine index last opened from here, starting at 0. A tap compares the entry's href with that
 * spine item and searches the whole spine only when they differ.
 */
package cc.quabelix.shuhaireaderandroid.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.activity.EpubBookActivity;
import cc.quabelix.shuhaireaderandroid.model.TOC;
import cc.quabelix.shuhaireaderandroid.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class TOCFragment extends Fragment implements AdapterView.OnItemClickListener {
	private View mTocView;
	public ListView mTOCList;
	/**
	 * Recreated empty at every start, so entries put in before onStart are dropped.
	 */
	public ArrayList<TOC> mTOCs;
	public TOCAdapter mTOCAdapter;
	private EpubBookActivity mActivity;
	public int mContentPos;
	/**
	 * Index into the book factory's mBookSpineHref.
	 */
	private int mCurrentChapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTocView = View.inflate(getActivity(), R.layout.fragment_booktoc, null);
		return mTocView;
	}

	@Override
	public void onStart() {
		initUI();
		super.onStart();
	}

	private void initUI() {
		mActivity = (EpubBookActivity) getActivity();
		mTOCList = (ListView) mTocView.findViewById(R.id.lv_toc);
		
		mTOCs = new ArrayList<TOC>();
		
		mTOCAdapter = new TOCAdapter();
		mTOCList.setAdapter(mTOCAdapter);
		mTOCList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		TOC toc = mTOCs.get(position);
		List<String>spineHrefs = mActivity.mBookFactory.mBookSpineHref;
		try {
			// Any exception, such as a spine index out of range, is printed and swallowed. The
			// drawer still closes and progress still updates.
			if (toc.href.equals(spineHrefs.get(mCurrentChapter))) {
				//不需要切换章节
				openBookByChapter(toc);
			} else {
				changeChapter(toc, spineHrefs);
				openBookByChapter(toc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mActivity.dl_epubbookslider.closeDrawer(Gravity.LEFT);
		mActivity.updateProgressAndUI();
	}

	/**
	 * Scans the whole spine without stopping, so the last matching href wins. If nothing matches,
	 * mCurrentChapter keeps its old value. For example, with spine [a, b, c] and href "c", it
	 * becomes 2.
	 */
	private void changeChapter(TOC toc, List<String> spineHrefs) {
		
		int index = 0;
		for(String href:spineHrefs){
			if(href.equals(toc.href)){
				mCurrentChapter = index;
			}
			index++;
		}
	}

	private void openBookByChapter(TOC toc) throws Exception {
		// With a fragment id the chapter opens at that anchor; otherwise it opens at offset 0.
		if(StringUtil.isNotBlank(toc.fragmentId)){
				mActivity.mBookFactory.openBookByChapter(mCurrentChapter, toc.fragmentId);
		}else{
			mActivity.mBookFactory.openBookByChapter(mCurrentChapter, 0);
		}
	}

	public class TOCAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mTOCs.size();
		}

		@Override
		public TOC getItem(int position) {
			return mTOCs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View	contentView = convertView;
			if(contentView==null){
				contentView = View.inflate(mActivity,R.layout.toc_item,null);
			}
			TextView tv_toc_content =(TextView) contentView.findViewById(R.id.tv_toc_content);
			tv_toc_content.setText(getItem(position).title);
			tv_toc_content.setTextColor(Color.BLACK);
			
			TOC toc = mTOCs.get(mContentPos);

			// Both href and title must match the mContentPos entry, so two entries in the same
			// file are told apart by title.
			if (toc.href.equals(getItem(position).href)&&toc.title.equals(getItem(position).title)) {
				tv_toc_content.setTextColor(Color.RED);
			}
			return contentView;
		}
	}
}
