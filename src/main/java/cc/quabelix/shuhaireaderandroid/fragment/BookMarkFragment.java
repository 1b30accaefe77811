/*
 * Shows the bookmarks of the open EPUB book in the reader's left drawer and, on a tap, jumps the
 * book to the bookmark's saved position. mBookMarks is a public list that other code can fill. It
 * outlives each onStart, but the ListView adapter is rebuilt on every start. A tap reads the
 * bookmark's begin position and splits it into chapter and offset. It then closes the drawer and
 * asks the activity's book factory to open that place.
 */
package cc.quabelix.shuhaireaderandroid.fragment;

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
import cc.quabelix.shuhaireaderandroid.model.BookMark;
import cc.quabelix.shuhaireaderandroid.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BookMarkFragment extends Fragment implements AdapterView.OnItemClickListener {

	private View mBookMarkView;
	private ListView mBookMarkList;
	/**
	 * Shared with outside code and may be set before the view exists; initUI only swaps in an
	 * empty list when it is still null. Changes show in the list only after mBookMarkAdapter is
	 * notified or rebuilt.
	 */
	public List<BookMark>mBookMarks;
	public BookMarkAdapter mBookMarkAdapter;
	private EpubBookActivity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBookMarkView = View.inflate(getActivity(), R.layout.fragment_bookmark, null);
		return mBookMarkView;
	}
	@Override
	public void onStart() {
		// Runs before super.onStart and needs mBookMarkView from onCreateView. Each start attaches
		// a new adapter to the list.
		initUI();
		super.onStart();
	}
	
	private void initUI() {
		// The host must be an EpubBookActivity, or this cast throws.
		mActivity = (EpubBookActivity) getActivity() ;
		mBookMarkList = (ListView) mBookMarkView.findViewById(R.id.lv_bookmark);
		if(mBookMarks==null){
			mBookMarks = new ArrayList<BookMark>();
		}
		mBookMarkAdapter = new BookMarkAdapter();
		mBookMarkList.setAdapter(mBookMarkAdapter);
		mBookMarkList.setOnItemClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String bookPosition = mBookMarks.get(position).getBookMarkBeginPosition();
		if(StringUtil.isNotBlank(bookPosition)){
			// The position string is chapter, underscore, offset; for example "3_120" opens
			// chapter 3 at offset 120. The drawer closes before parsing. So with "3" or "a_b" the
			// drawer still closes, ids[1] or parseInt throws, the catch below swallows it, and
			// nothing is opened.
			String ids[] = bookPosition.split("_");
			try {
				mActivity.dl_epubbookslider.closeDrawer(Gravity.LEFT);
				mActivity.mBookFactory.openBookByChapter(Integer.parseInt(ids[0]),Integer.parseInt(ids[1]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads mBookMarks live on every call, so the count and rows follow whatever the list holds
	 * when the ListView asks.
	 */
	public class BookMarkAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mBookMarks.size();
		}

		@Override
		public BookMark getItem(int position) {
			return mBookMarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, so the three lookups
			// happen only once per new row.
			if(convertView==null){
				convertView = View.inflate(getActivity(), R.layout.bookmark_item, null);
				holder = new ViewHolder();
				holder.tv_bookmark_name = (TextView) convertView.findViewById(R.id.tv_bookmark_name);
				holder.tv_bookmark_progress = (TextView) convertView.findViewById(R.id.tv_bookmark_progress);
				holder.tv_bookmark_addtime = (TextView) convertView.findViewById(R.id.tv_bookmark_addtime);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tv_bookmark_name.setText(getItem(position).getBookMarkName());
			holder.tv_bookmark_progress.setText(getItem(position).getBookMarkProgress());
			holder.tv_bookmark_addtime.setText(getItem(position).getBookMarkAddTime());
			
			return convertView;
		}
	}
	
	/**
	 * Caches a row's three text views so recycled rows skip findViewById.
	 */
	class ViewHolder{
		TextView tv_bookmark_name;
		TextView tv_bookmark_progress;
		TextView tv_bookmark_addtime;
	}
}
