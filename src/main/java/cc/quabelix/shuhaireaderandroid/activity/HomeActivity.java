/*
 * Runs the home bookshelf screen. It loads stored books through the content resolver into a grid
 * and always appends one placeholder entry, so the last grid position is the add-book tile. A tap
 * opens a book or shows the add-book popup. A long press enters edit mode, where the adapter's
 * itemState array, indexed by grid position, marks books for deletion through two popups in
 * sequence. Books picked in LocalBookActivity come back through onActivityResult to a background
 * task that unpacks epubs, stores them and reloads the shelf.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.adapter.BookShelfAdaper;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.model.EpubBook;
import cc.quabelix.shuhaireaderandroid.model.EpubMetadata;
import cc.quabelix.shuhaireaderandroid.model.EpubResource;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;
import cc.quabelix.shuhaireaderandroid.utils.StringUtil;
import cc.quabelix.shuhaireaderandroid.view.ShelfGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One onClick dispatches by view id for both the screen's own views and the views inside the
 * popups, which register this activity as their listener.
 */
public class HomeActivity extends Activity implements OnClickListener,
		OnItemLongClickListener, OnItemClickListener {

	private TextView tv_slidermenu;

	private TextView btn_bookstore;

	private ImageButton btn_search;

	private ShelfGridView mShelfGridView;

	private ContentResolver resolver;

	private DrawerLayout dl_homeSlider;

	/**
	 * Holds the database rows followed by the placeholder whose name is "addNewBook", so a list of
	 * 3 books gives 4 entries and the add tile sits at position 3.
	 */
	private ArrayList<Book> mShelfData;

	private BookShelfAdaper mBookShelfAdaper;

	/**
	 * 编辑模式下删除选中书的提示框
	 */
	private PopupWindow mBookDelPopWindow;

	/**
	 * 弹出增加书籍的pop
	 */
	private PopupWindow mAddNewBookPopWindow;

	private TextView mQuabeLixBookStore;

	private TextView mWIFITransfer;

	private TextView mAddLocalBook;

	private Vibrator mVibrator;

	/**
	 * tv_bookdelete and tv_selectcount are assigned only when showBookDeleteWindow inflates the
	 * edit bar, so code that uses them must run after that call.
	 */
	private TextView tv_bookdelete;

	private TextView tv_selectcount;

	/**
	 * Assigned when showDelSourceFilePop inflates the confirmation popup; the confirm button reads
	 * it, so it reflects the checkbox of the most recently shown popup.
	 */
	private CheckBox cb_isdelete;

	private View mShadeLayer;

	/**
	 * 删除书籍弹出框
	 */
	private PopupWindow mDelSourceFilePop;

	/**
	 * Request code passed to startActivityForResult and checked again in onActivityResult.
	 */
	private final int SCANFILE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// initUI must come first because it sets the resolver and the grid that initBookShelfInfo
		// uses.
		initUI();
		initBookShelfInfo();
	}

	private void showBookStore() {
		Intent intent = new Intent(this,BookStoreActivity.class);
		startActivity(intent);
	}

	private void initBookShelfInfo() {
		// Each call rebuilds the list and creates a new adapter, so selection and edit state held
		// by the previous adapter no longer drive the grid.
		mShelfData = DbDataOperation.getBookInfo(resolver);
		Book book = new Book();
		// Only the name is set; the entry is appended after the real books so it is always the
		// last position checked by the click handlers.
		book.setBookName("addNewBook");
		mShelfData.add(book);
		mBookShelfAdaper = new BookShelfAdaper(this, mShelfData);
		mShelfGridView.setAdapter(mBookShelfAdaper);
	}

	/**
	 * 展示增加系统书籍的popWindow
	 */
	protected void showAddNewBookWindow() {
		// The shade is shown before the popup and hidden again by the dismiss listener below, so
		// every way of closing the popup clears it.
		mShadeLayer.setVisibility(View.VISIBLE);
		View contentView = View.inflate(this, R.layout.addnewbook_popup, null);
		mAddNewBookPopWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// With a background drawable and outside touches enabled, a tap outside the popup
		// dismisses it and fires the dismiss listener.
		mAddNewBookPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mAddNewBookPopWindow.setTouchable(true);
		mAddNewBookPopWindow.setOutsideTouchable(true);
		mAddNewBookPopWindow.setAnimationStyle(R.style.popuWindowAnimationStyle);
		mAddNewBookPopWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		// These entries exist only inside the freshly inflated popup, so their listeners are
		// attached on every show.
		mQuabeLixBookStore = (TextView) contentView.findViewById(R.id.tv_shuhaibookstore);
		mWIFITransfer = (TextView) contentView.findViewById(R.id.tv_wifitransfer);
		mAddLocalBook = (TextView) contentView.findViewById(R.id.tv_importlocalbook);
		mQuabeLixBookStore.setOnClickListener(this);
		mWIFITransfer.setOnClickListener(this);
		mAddLocalBook.setOnClickListener(this);
		mAddNewBookPopWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				mShadeLayer.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void initUI() {
		resolver = HomeActivity.this.getContentResolver();
		
		dl_homeSlider = (DrawerLayout) findViewById(R.id.dl_homeslider);
		tv_slidermenu = (TextView) findViewById(R.id.tv_slidermenu);
		btn_bookstore = (TextView) findViewById(R.id.btn_bookstore);
		btn_search = (ImageButton) findViewById(R.id.btn_search);
		mShelfGridView = (ShelfGridView) findViewById(R.id.gv_bookshelf);
		mShadeLayer = findViewById(R.id.shadelayer);

		mShelfGridView.setOnItemLongClickListener(this);
		mShelfGridView.setOnItemClickListener(this);
		btn_bookstore.setOnClickListener(this);
		tv_slidermenu.setOnClickListener(this);
		btn_search.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The toolbar store button and the store entry in the add-book popup share this branch;
		// dismissing first keeps the popup from staying over the shelf.
		case R.id.btn_bookstore:
		case R.id.tv_shuhaibookstore:
			delAddNewBookPop();
			showBookStore();
			break;
		case R.id.btn_search:
			showSearchActivity();
			break;
		case R.id.tv_wifitransfer:
			showServerControlActivity();
			break;
		case R.id.tv_importlocalbook:
			showLocalBookActivity();
			break;
		case R.id.tv_slidermenu:
			showSliderMenu();
			break;
		// Delete in the edit bar opens the confirmation popup, whose cancel and confirm buttons
		// are handled by the next two cases.
		case R.id.tv_bookdelete:
			//弹出删除书籍的确认
			showDelSourceFilePop();
			break;
		case R.id.tv_cancel:
			//取消删除
			dismissDelSourceFilePop();
			break;
		case R.id.tv_confirm:
			//删除书籍
			deleteBook(cb_isdelete.isChecked());
			break;
		default:
			break;
		}
	}

	private void showSearchActivity() {
		Intent intent = new Intent(this,SearchActivity.class);
		startActivity(intent);
	}

	private void showServerControlActivity() {
		delAddNewBookPop();
		Intent intent = new Intent(this,ServerControlActivity.class);
		startActivity(intent);
	}

	private void delAddNewBookPop() {
		if (mAddNewBookPopWindow != null && mAddNewBookPopWindow.isShowing()) {
			mAddNewBookPopWindow.dismiss();
		}
	}

	private void showSliderMenu() {
		dl_homeSlider.openDrawer(Gravity.LEFT);
	}

	/**
	 * 消失删除书籍的pop
	 */
	private void dismissDelSourceFilePop() {
		if(mDelSourceFilePop != null && mDelSourceFilePop.isShowing()){
			mDelSourceFilePop.dismiss();
		}
	}

	/**
	 * 删除书籍
	 */
	private void deleteBook(Boolean isDelSourceFile) {
		// Walks the adapter's books with a counter aligned to itemState, where 1 means selected.
		// For example, books A, B and C with states {0,1,0} remove only B's database row and
		// extracted folder. The placeholder tile is never marked, so it is never deleted. The
		// shelf is then reloaded from the database.
		dismissDelSourceFilePop();
		int index = 0;
		for(Book book:mBookShelfAdaper.mBooks){
			if(mBookShelfAdaper.itemState[index] == 1){
				//选中删除
				DbDataOperation.deleteBook(resolver,book.getBookId());
				deleteBookDecompressFiles(book.getBookPath());
				//是否删除源文件
				if(isDelSourceFile){
					deleteSourceFile(book);
				}
			}
			index++;
		}
		initBookShelfInfo();
		CommonUtils.showToast(this,"书籍删除成功");
	}
	
	private void deleteBookDecompressFiles(String bookPath){
		// The folder the epub was unpacked into is derived from the book's source path, so both
		// deletion steps need only that path.
		String decompressPath = CommonUtils.getDecompressPath(bookPath);
		File file = new File(decompressPath);
		CommonUtils.deleteFile(file);
	}
	
	private void deleteSourceFile(Book book){
		File file = new File(book.getBookPath());
		// The source file is removed only if it still exists; the result of delete is not checked.
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * 删除书籍的提示框
	 */
	private void showDelSourceFilePop() {
		// Closes the edit-mode bar so the confirmation popup takes its place at the bottom.
		delBookDelPop();

		View contentView = View.inflate(this, R.layout.deletesourcefile, null);
		mDelSourceFilePop = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		mDelSourceFilePop.setBackgroundDrawable(new BitmapDrawable());
		mDelSourceFilePop.setTouchable(true);
		mDelSourceFilePop.setOutsideTouchable(true);
		mDelSourceFilePop.setAnimationStyle(R.style.popuWindowAnimationStyle);
		mDelSourceFilePop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		cb_isdelete = (CheckBox) contentView.findViewById(R.id.cb_isdelete);
		TextView tv_confirm = (TextView) contentView.findViewById(R.id.tv_confirm);
		TextView tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
		tv_confirm.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
	}

	private void delBookDelPop() {
		if (mBookDelPopWindow != null && mBookDelPopWindow.isShowing()) {
			mBookDelPopWindow.dismiss();
		}
	}

	private void showLocalBookActivity() {
		Intent intent = new Intent(this,LocalBookActivity.class);
		// The selected books return in onActivityResult under this request code; the add-book
		// popup is closed after the transition is set.
		startActivityForResult(intent,SCANFILE);
		overridePendingTransition(R.anim.activity_zoomin, R.anim.activity_zoomout);
		delAddNewBookPop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Accepts only this request code, result code 0 and non-null data; the chosen books arrive
		// as the serializable extra "selectedItems".
		if(requestCode == SCANFILE && resultCode == 0 && data != null){
			ArrayList<Book> selectedItems = (ArrayList<Book>) data.getSerializableExtra("selectedItems");
			if(selectedItems != null && selectedItems.size()>0){
				new AddBookToDBTask().execute(selectedItems);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * onPreExecute shows the loading dialog and doInBackground processes every book off the main
	 * thread. onPostExecute then reloads the shelf and hides the dialog. The String result is
	 * always null.
	 */
	class AddBookToDBTask extends AsyncTask<ArrayList<Book>, Integer, String>{

		@Override
		protected void onPreExecute() {
			BaseBookActivity.showLoading(HomeActivity.this, "初始化书架...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(ArrayList<Book>... params) {
			// Only the first argument list is processed; each book is inserted whether or not it
			// is an epub.
			for(Book book : params[0]){
				//解析图书的详细信息
				if(book.getBookName().endsWith(".epub")){
					//解析
					EpubBook bookDetail = new EpubBook(book.getBookPath());
					try {
						long time_start = System.currentTimeMillis();
						// The archive must be unpacked before getEpubResource reads it. If an
						// IOException occurs, the book is still inserted with the name and path it
						// arrived with.
						CommonUtils.unZip(book.getBookPath(), bookDetail.decompressPath);
						long time_end = System.currentTimeMillis();
						Log.i("epub", "解压用时:"+(time_end - time_start)+"ms");
						EpubResource epubResource = bookDetail.getEpubResource();
						EpubMetadata metaData = epubResource.epubMetadata;
						String path = null;
						// A blank cover id leaves the cover path null. Otherwise the id is
						// resolved to a file path, percent-escapes are decoded, and a downscaled
						// copy is written.
						if(StringUtil.isNotBlank(metaData.coverImage)){
							String relativePath = bookDetail.getFullPathById(metaData.coverImage);
							path = Uri.decode(relativePath);
							path = compressImage(bookDetail.decompressPath,path);
						}
						Log.i("epub", "封面路径:"+path);
						book.setBookName(metaData.title);
						book.setBookAuthor(metaData.author);
						book.setBookCoverPath(path);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				DbDataOperation.insertToBookInfo(resolver,book);
			}
			return null;
		}

		/**
		 * 压缩封面图片，返回压缩后的文件路径
		 */
		private String compressImage(String decompressPath,String path) {
			//获取文件名
			String fileName = path.substring(path.lastIndexOf(File.separator)+1);
			// The small cover goes into a compressPath folder under the unpacked book and keeps
			// the source file name.
			String contentPath = decompressPath + File.separator + "compressPath";
			File filePath = new File(contentPath);
			if(!filePath.exists()){
				filePath.mkdirs();
			}
			File file = new File(filePath,fileName);
			int reqWidth = 130, reqHeight = 176;// 压缩的目标尺寸
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode reads only the image dimensions into opts, without allocating
			// pixels, so the sample size can be chosen before the real decode.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int srcWidth = opts.outWidth; // 源图片资源的宽度
			int srcHeight = opts.outHeight; // 源图片资源的高度
			// 缩放的比例
			int ratio = 1;
			// Example: a 600x800 cover gives widthRatio round(4.62)=5 and heightRatio
			// round(4.55)=5, so the ratio is 5. The decoder rounds inSampleSize down to a power of
			// two, giving 150x200. A 100x150 image meets neither bound and keeps ratio 1.
			if (srcWidth >= reqWidth || srcHeight >= reqHeight) {
				int widthRatio = Math.round(srcWidth * 1.0f / reqWidth);
				int heightRatio = Math.round(srcHeight * 1.0f / reqHeight);
				ratio = Math.max(widthRatio, heightRatio);
			}
			opts.inJustDecodeBounds = false;// 不再只查询图片信息.
			opts.inSampleSize = ratio;// 设置图片缩放比例
			//根据目标尺寸重新解析图片
			Bitmap bm = BitmapFactory.decodeFile(path, opts);
			// 图片无法解码时不生成封面
			if (bm == null) {
				return null;
			}
			Log.i("epub", "width:" + srcWidth + ",height:" + srcHeight + "，比例:" + ratio);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bitmap is encoded as JPEG at quality 70 into memory first, then written to the
			// target file in one step.
			bm.compress(Bitmap.CompressFormat.JPEG, 70, baos);//压缩到70%
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				out.write(baos.toByteArray());
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				try {
					if (out != null) {
						out.close();
					}
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The absolute path of the written file is stored as the book's cover path.
			return file.getAbsolutePath();

		}

		@Override
		protected void onPostExecute(String result) {
			//刷新书架
			HomeActivity.this.initBookShelfInfo();
			BaseBookActivity.stopLoading();
			System.gc();
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Grid positions index itemState directly, so position n corresponds to mShelfData entry
		// n.
		mBookShelfAdaper.isEditMode = true;
		// A long press enters edit mode and marks the pressed item as selected; the add-book tile
		// is never selected.
		if (position != parent.getCount() - 1) {
			mBookShelfAdaper.itemState[position] = 1;
		}
		mBookShelfAdaper.notifyDataSetChanged();
		// The bar must be inflated before tv_selectcount is used on the next line, because that
		// field is set inside it.
		showBookDeleteWindow();
		tv_selectcount.setText(mBookShelfAdaper.getCheckedItemCount()+"");
		tv_selectcount.setVisibility(View.VISIBLE);
		// Gives a 100 ms vibration as feedback when edit mode is entered.
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		mVibrator.vibrate(100);
		return true;
	}

	/**
	 * 编辑模式下显示删除书籍的popWindow
	 */
	private void showBookDeleteWindow() {
		// 再次长按时先关闭已显示的删除栏
		delBookDelPop();
		View contentView = View.inflate(this, R.layout.book_delete_popup, null);
		// Not focusable, so touches outside the bar still reach the grid and further taps can keep
		// toggling selections.
		mBookDelPopWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		mBookDelPopWindow.setTouchable(true);
		mBookDelPopWindow.setAnimationStyle(R.style.popuWindowAnimationStyle);
		mBookDelPopWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		tv_bookdelete = (TextView) contentView.findViewById(R.id.tv_bookdelete);
		tv_selectcount = (TextView) contentView.findViewById(R.id.tv_selectcount);
		tv_bookdelete.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!mBookShelfAdaper.isEditMode) {
			// Outside edit mode, the last position opens the add-book popup and any other position
			// opens that book.
			if (position == parent.getCount() -1) {
				//进入添加书籍界面
				Log.i("epub", "点击添加书籍");
				showAddNewBookWindow();
			} else {
				//进入书籍详情
				openBook(this, resolver, mShelfData.get(position));
			}
		} else if (position != parent.getCount() - 1) {
			// In edit mode a tap toggles a book between selected (1) and unselected (0); the
			// add-book tile is left alone.
			if (mBookShelfAdaper.itemState[position] == 1) {
				mBookShelfAdaper.itemState[position] = 0;
			} else {
				mBookShelfAdaper.itemState[position] = 1;
			}
			// The counter shows the number of selected books and is hidden when it drops to zero.
			if (mBookShelfAdaper.getCheckedItemCount() >0) {
				tv_selectcount.setText(mBookShelfAdaper.getCheckedItemCount()+"");
				tv_selectcount.setVisibility(View.VISIBLE);
			} else {
				tv_selectcount.setVisibility(View.INVISIBLE);
			}
			mBookShelfAdaper.notifyDataSetChanged();
		}
	}

	/**
	 * 按书籍类型打开阅读界面，书架和搜索共用
	 */
	static void openBook(Activity activity, ContentResolver resolver, Book book) {
		Intent intent = new Intent();
		// Reloads the record from the database by id so the extra carries the stored fields, such
		// as the title and cover written during import.
		book = DbDataOperation.queryBook(resolver, "book_id", book.getBookId()+"");
		intent.putExtra("book", book);

		// The reader activity is chosen by the path's file extension, epub or txt.
		if (book.getBookPath().endsWith(".epub")) {
			intent.setClass(activity.getApplicationContext(), EpubBookActivity.class);
		} else if (book.getBookPath().endsWith(".txt")) {
			intent.setClass(activity.getApplicationContext(), TxtBookActivity.class);
		}
		activity.startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back always closes the edit bar. If edit mode is on, it leaves edit mode and
			// consumes the key; otherwise default handling, such as closing the activity,
			// proceeds.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				delBookDelPop();
				if (mBookShelfAdaper.isEditMode) {
					mBookShelfAdaper.isEditMode = false;
					mBookShelfAdaper.notifyDataSetChanged();
					return true;
				}
			}
		return super.onKeyDown(keyCode, event);
	}
	
	public void backgroundAlpha(float bgAlpha) {  
        // Sets the window's alpha to a value from 0.0 to 1.0 with dimming enabled, dimming content
        // behind the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
        WindowManager.LayoutParams lp = getWindow().getAttributes();  
        lp.alpha = bgAlpha; //0.0-1.0  
        getWindow().setAttributes(lp);  
    }

}
