package cc.quabelix.shuhaireaderandroid.saxparser;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.model.PageContent;
import cc.quabelix.shuhaireaderandroid.utils.StringUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML标准的SAX解析方法
 * 
 */
public class SaxParseHandler extends DefaultHandler {

	/** 解析后保存的数据集合 */
	private ArrayList<PageContent> mPageContent;

	/** 标识一个开始标记 */
	private boolean isStart;
	
	private String mPreTag = null;

	/** 是否遇到了H1标签 */
	private boolean isH1Tag;

	/** 是否遇到了P标签 */
	private boolean isPTag;

	private Context mContext;

	/** H1标签的父布局， 一个拼音字符为一个布局 */
	private LinearLayout mH1Layout;

	/** 标题内容的布局 */
	private View mTitleView;

	/** 带拼音的文本布局 */
	private View mPinyinTextView;

	/** P标签内容布局 */
	private View mPView;

	public SaxParseHandler(Context context) {
		mContext = context;
	}

	public ArrayList<PageContent> getPageContent() {
		return mPageContent;
	}
	
	@Override
	public void startDocument() throws SAXException {
		mPageContent = new ArrayList<PageContent>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		mPreTag = qName;
		if ("h1".equals(qName) || "h2".equals(qName)) {
			mTitleView = null;
			mH1Layout = null;
			isH1Tag = true;
			isStart = true;
		}
		if ("p".equals(qName)) {
			isPTag = true;
			isStart = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		mPreTag = null;
		if ("p".equals(qName)) {
			isPTag = false;
			if(mPageContent.size() > 0 &&  (mPageContent.get(mPageContent.size()-1).tagType == PageContent.START_PTAG  ||
					mPageContent.get(mPageContent.size()-1).tagType == PageContent.P_TAG )){
				mPageContent.get(mPageContent.size()-1).tagType = PageContent.END_PTAG;
			}
		} else if ("h1".equals(qName) || "h2".equals(qName)) {
			isH1Tag = false;
			// 没有文字的标题没有布局，不加入
			if (mH1Layout != null) {
				PageContent pageContent = new PageContent();
				pageContent.view = mH1Layout;
				pageContent.tagType = PageContent.H1_TAG;
				mPageContent.add(pageContent);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String content = buildString(ch, start, length);
		if (StringUtil.isNotBlank(content)) {
			if (isH1Tag) {
				if(isStart){
					makeH1Params();
				}
				isStart = false;
				if("h1".equals(mPreTag) || "h2".equals(mPreTag)){
					int len = content.length();
					for(int index = 0 ; index < len ; index ++){
						PageContent pageContent = new PageContent();
						String title = content.substring(0, 1);
						content = content.substring(1);
						mTitleView = setH1Content(title);
						pageContent.view = mTitleView;
						pageContent.tagType = PageContent.H1_TAG;
						mPageContent.add(pageContent);
					}
				}else{
					if ("ruby".equals(mPreTag)) {
						mPinyinTextView = setPinyinTextContent(content);
					} else if ("rt".equals(mPreTag)) {
						setPinyinContent(content);
						if(mPinyinTextView !=null){
							mH1Layout.addView(mPinyinTextView);
						}
						mPinyinTextView = null;
					} else {
						// ruby之后或其他子标签中的标题文字，不带拼音
						mH1Layout.addView(setPinyinTextContent(content));
				}
				}
			}

			if (isPTag) {
				
				if ("ruby".equals(mPreTag)) {
					mPinyinTextView = setPinyinTextContent(content);
				} else if ("rt".equals(mPreTag)) {
					setPinyinContent(content);
					if(mPinyinTextView!=null){
						PageContent pageContent = new PageContent();
						pageContent.view = mPinyinTextView;
						pageContent.tagType = PageContent.P_TAG;
						if (isStart) {
							pageContent.tagType = PageContent.START_PTAG;
						}
						isStart = false;
						mPageContent.add(pageContent);
					}
					mPinyinTextView = null;
				}else if("p".equals(mPreTag) || isPTag) {
					int len = content.length();
					for(int index = 0 ; index < len ; index ++){
						String pContent = content.substring(0, 1);
						content = content.substring(1);
						PageContent pageContent = new PageContent();
						mPView = setPContent(pContent);
						pageContent.view = mPView;
						pageContent.tagType = PageContent.P_TAG;
						if (isStart) {
							pageContent.tagType = PageContent.START_PTAG;
						}
						isStart = false;
						mPageContent.add(pageContent);
					}
				}
			}
		}
	}

	/**
	 * H1标签中对应的布局参数
	 */
	private void makeH1Params() {
		mH1Layout = new LinearLayout(mContext);
		mH1Layout.setPadding(0, 10, 0, 10);
		mH1Layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mH1Layout.setLayoutParams(params);
	}

	/**
	 * 设置H1标题内容
	 * 
	 * @param title
	 * @return
	 */
	private View setH1Content(String title) {
		View view = View.inflate(mContext, R.layout.text_titile, null);
		TextView textView = (TextView) view.findViewById(R.id.tv_titile);
		textView.setText(title);
		return view;
	}

	/**
	 * 设置带有拼音的文本
	 * 
	 * @param content
	 * @return
	 */
	private View setPinyinTextContent(String content) {
		View view = View.inflate(mContext, R.layout.text_pinyin_item, null);
		TextView textView = (TextView) view.findViewById(R.id.tv_text);
		textView.setText(content);
		if (isH1Tag) {
			view.setPadding(0, 0, 10, 0);
			textView.setTextSize(20f);
		}
		return view;
	}

	/**
	 * 设置拼音的内容
	 * 
	 * @param content
	 */
	private void setPinyinContent(String content) {
		// 拼音前没有ruby文字时（如文字在子标签中）没有可标注的布局
		if (mPinyinTextView == null) {
			return;
		}
		TextView textView = (TextView) mPinyinTextView
				.findViewById(R.id.tv_pinyin);
		textView.setText(content);
		if (isH1Tag) {
			textView.setTextSize(16f);
		}
	}

	/**
	 * 设置P标签中的内容
	 * 
	 * @param content
	 * @return
	 */
	private View setPContent(String content) {
		View view = View.inflate(mContext, R.layout.text_pinyin_item, null);
		TextView textView = (TextView) view.findViewById(R.id.tv_text);
		textView.setText(content);
		return view;

	}

	/**
	 * 构建无空格的字符串
	 * 
	 * @param ch
	 * @param start
	 * @param length
	 * @return
	 */
	private String buildString(char[] ch, int start, int length) {
		String result = "";
		int end = start + length;
		while (start < end) {
			char temp = ch[start];
			if (temp != '\u0000' && temp != ' ') {
				result += temp;
			}
             start++;
		}
		return result;
	}

}
