/*
 * Drives reading of an EPUB book. It loads the spine and a flattened table of contents, then
 * parses one chapter's XHTML at a time and hands the result to the view for pagination and
 * drawing. Each chapter is first probed to set mIsNormalXml, which picks one of two parallel
 * pipelines: PageTextContent lines paged by TextPagePos, or PageContent views paged by integer
 * start indexes. Call initBook before any open method. Every draw needs a makeBookView followed by
 * the matching page-start calculation, because page lookups read the lists those calls replace.
 * mCurrentChapter and mCurrentPage are shared cursors moved by the paging and chapter methods and
 * read by calcReadPercent and getBookMarkName.
 */
package cc.quabelix.shuhaireaderandroid.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.model.EpubBook;
import cc.quabelix.shuhaireaderandroid.model.PageContent;
import cc.quabelix.shuhaireaderandroid.model.PageTextContent;
import cc.quabelix.shuhaireaderandroid.model.TOC;
import cc.quabelix.shuhaireaderandroid.model.TOCReference;
import cc.quabelix.shuhaireaderandroid.model.TextPagePos;
import cc.quabelix.shuhaireaderandroid.saxparser.NCXDocumentParser;
import cc.quabelix.shuhaireaderandroid.saxparser.SaxCheckHandler;
import cc.quabelix.shuhaireaderandroid.saxparser.SaxParseHandler;
import cc.quabelix.shuhaireaderandroid.saxparser.SaxParserTextHandler;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;
import cc.quabelix.shuhaireaderandroid.utils.StringUtil;
import cc.quabelix.shuhaireaderandroid.view.EpubBookView;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Holds the state for one open book and one loaded chapter at a time; all page and chapter indexes
 * refer to the most recently parsed chapter.
 */
public class EpubBookFactory {

    /**
     * 书籍信息
     */
    private Book mBookInfo;
    /**
     * 书籍内容
     */
    private EpubBook mEpubBook;
    /**
     * 书籍目录
     */
    private ArrayList<TOC> mBookTOC;
    /**
     * 当前章节
     */
    public int mCurrentChapter;
    /**
     * 当前页
     */
    public int mCurrentPage;

    /**
     * Parsed views of the current chapter, filled only when the chapter is not normal XML;
     * replaced on every makeBookView.
     */
    private ArrayList<PageContent> mPageContents;

    /**
     * Parsed text lines of the current chapter, filled only when mIsNormalXml is true.
     */
    private ArrayList<PageTextContent> mPageTextContents;

    /**
     * Index into mPageContents where each page of the current chapter begins; its size is the
     * chapter's page count.
     */
    private ArrayList<Integer> mStartPoss;

    /**
     * Start of each text page, as a line index (currentPos) into mPageTextContents plus a
     * character offset within that line; its size is the page count.
     */
    public ArrayList<TextPagePos> mTextPagePoss;

    /**
     * Chapter number N is the index into this list, so every chapter index used by the factory
     * must be below its size.
     */
    public List<String> mBookSpineHref; // 书籍的顺序

    /**
     * Looked up by fragment id to choose the starting page when a chapter is opened from a
     * table-of-contents link.
     */
    public Map<String, Integer> mFragmentPagePos; // fragmentId对应的第几页

    /**
     * Reset by each makeBookView, so it always describes the chapter parsed last, and every branch
     * below follows it.
     */
    public boolean mIsNormalXml;

    private EpubBookView mBookView;

    private Context mContext;

    public ArrayList<TOC> getTOC() {
        return mBookTOC;
    }

    public EpubBookFactory(Context mContext, EpubBookView bookView) {
        this.mContext = mContext;
        this.mBookView = bookView;
    }

    /**
     * 初始化书籍
     */
    public void initBook(Book book) throws IOException {
        // The TOC is read before the spine. A TOC read failure is swallowed and leaves an empty
        // list, while a spine failure propagates and aborts opening.
        mBookInfo = book;
        mEpubBook = new EpubBook(book.getBookPath());
        getBookTOC();
        getBookSpine();
    }

    /**
     * 获取书籍章节
     */
    private void getBookSpine() throws IOException {
        try {
            mBookSpineHref = mEpubBook.getEpubResource().spineList;
        } catch (IOException e) {
            e.printStackTrace();
            // 没有章节顺序无法打开书籍
            throw e;
        }
    }

    /**
     * 打开书籍
     *
     * @throws Exception
     */
    public void openBook(String lastBookMark) throws Exception {
        // 打开指定章节
        String bookMark = mBookInfo.getBookCurrent();
        // The bookmark has the form "chapter_page", e.g. "3_12" opens chapter 3 at page 12; both
        // parts must parse as ints or the exception leaves openBook.
        if (StringUtil.isNotBlank(bookMark)) {
            String[] bookCurrent = bookMark.split("_");
            openBookByChapter(Integer.parseInt(bookCurrent[0]),
                    Integer.parseInt(bookCurrent[1]));
        } else {
            // With no bookmark, the chapter is whatever mCurrentChapter already holds, which is 0
            // for a fresh factory.
            openBookByChapter(mCurrentChapter, 0);
        }
    }

    /**
     * 打开指定章节
     *
     * @param chapter 章节
     * @param page    该章节第几页
     * @throws Exception
     */
    public void openBookByChapter(int chapter, int page) throws Exception {
        mCurrentChapter = chapter;
        mCurrentPage = page;
        // The chapter must be a valid spine index; get throws otherwise, before any cursor other
        // than the two just set is used.
        makeBookView(mBookSpineHref.get(mCurrentChapter));

        // Pagination must run after parsing, because it reads the list that makeBookView just
        // replaced.
        if (mIsNormalXml) {
            this.calcTextPageStartPos(mPageTextContents);
        } else {
            this.calcEveryPageStartPos(mPageContents);
        }
        // The page must be below the freshly computed page count, or the list lookup in openPage
        // throws.
        openPage(mCurrentPage);
    }

    public void openBookByChapter(int chapter, String fragmentId) throws Exception {
        mCurrentChapter = chapter;
        makeBookView(mBookSpineHref.get(mCurrentChapter));

        if (mIsNormalXml) {
            this.calcTextPageStartPos(mPageTextContents);
        } else {
            this.calcEveryPageStartPos(mPageContents);
        }

        // A blank or unknown fragment id falls back to the chapter's first page.
        if (StringUtil.isNotBlank(fragmentId)
                && mFragmentPagePos.containsKey(fragmentId)) {
            mCurrentPage = mFragmentPagePos.get(fragmentId);
        } else {
            mCurrentPage = 0;
        }
        openPage(mCurrentPage);
    }

    /**
     * 计算每一页开始位置
     */
    public void calcEveryPageStartPos(ArrayList<PageContent> pageContent) {
        // The view splits the chapter into pages; the returned list's size is the page count used
        // for bounds checks in paging.
        mStartPoss = mBookView.calcEveryPageStartPos(mPageContents);
    }

    /**
     * 计算每一页开始位置
     *
     * @param pageTextContent
     */
    public void calcTextPageStartPos(ArrayList<PageTextContent> pageTextContent) {
        mTextPagePoss = mBookView.calcTextPageStartPos(pageTextContent);
    }

    /**
     * 获取书籍目录
     */
    private void getBookTOC() {
        mBookTOC = new ArrayList<>();
        List<TOCReference> toc = new ArrayList<>();
        try {
            // The NCX is found by the manifest id "ncx"; if the lookup or parse throws
            // IOException, toc stays empty and so does mBookTOC.
            String ncxFileName = mEpubBook.getFullPathById("ncx");
            toc = NCXDocumentParser.parserNCX(ncxFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (TOCReference tocReference : toc) {
            TOC t = new TOC();
            t.title = tocReference.getTitle();
            t.href = tocReference.getHref();
            t.fragmentId = tocReference.getFragmentId();
            mBookTOC.add(t);
            int depth = 0; // 当前为第一层
            // Children are appended right after their parent, which getChildrenTOC relies on to
            // find that parent as the last entry.
            getChildrenTOC(depth, tocReference);
        }
    }

    /**
     * 递归获取子目录
     *
     * @param depth        当前层数
     * @param tocReference 目录下的目录
     */
    private void getChildrenTOC(int depth, TOCReference tocReference) {
        List<TOCReference> children = tocReference.getChildren();
        if (children.size() > 0) {
            // The last entry is the parent because it was added just before this call, either by
            // getBookTOC or by the loop below.
            mBookTOC.get(mBookTOC.size() - 1).isParent = true;
            String parentName = mBookTOC.get(mBookTOC.size() - 1).title;
            String blank = "";
            // Indentation is depth+1 tabs after the increment: children of a top-level entry get
            // two tabs, grandchildren three.
            depth++;
            for (int i = 0; i <= depth; i++) {
                blank = blank + "\t";
            }
            for (TOCReference childTOCReference : children) {
                TOC t = new TOC();
                t.title = blank + childTOCReference.getTitle();
                t.href = childTOCReference.getHref();
                t.fragmentId = childTOCReference.getFragmentId();
                // parentName copies the parent's title as stored, so it includes the parent's own
                // indentation tabs.
                t.parentName = parentName;
                mBookTOC.add(t);
                // Recursing before the next sibling gives a depth-first pre-order list, so list
                // order matches reading order.
                getChildrenTOC(depth, childTOCReference);
            }
        } else {
            return;
        }
    }

    /**
     * 解析xhtml
     *
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public void makeBookView(String spineHref) throws IOException,
            ParserConfigurationException, SAXException {
        long start = System.currentTimeMillis();
        String chapterPath = mEpubBook.getChapterPathBySpineHref(spineHref);
        //解析页面xml
        File chapterFile = new File(chapterPath);

        // 分析文件是不是正常
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        SaxCheckHandler checkHandler = new SaxCheckHandler();
        // A first full parse only classifies the chapter; its content is parsed again below by the
        // handler that the classification selects.
        parser.parse(chapterFile, checkHandler);
        mIsNormalXml = checkHandler.getXmlType();
        long end = System.currentTimeMillis();
        Log.i("epub", "检测文档类型用时：" + (end - start) + "ms--文档类型："
                + (mIsNormalXml ? "正常" : "拼音"));

        if (mIsNormalXml) {
            start = System.currentTimeMillis();
            // 封装成纯文本
            SAXParser parserText = factory.newSAXParser();
            SaxParserTextHandler handlerText = new SaxParserTextHandler();
            parserText.parse(chapterFile, handlerText);
            // clear empties the old list object itself, so any other holder of that reference also
            // sees it empty.
            if (mPageTextContents != null) {
                mPageTextContents.clear();
            }
            mPageTextContents = handlerText.getPageTextContents();
            end = System.currentTimeMillis();
            Log.i("epub", "封装字符用时：" + (end - start) + "ms--字符数量："
                    + mPageTextContents.size());
        } else {
            start = System.currentTimeMillis();
            // 封装成view
            SAXParser parserView = factory.newSAXParser();
            SaxParseHandler handlerView = new SaxParseHandler(mContext);
            parserView.parse(chapterFile, handlerView);
            if (mPageContents != null) {
                mPageContents.clear();
            }
            mPageContents = handlerView.getPageContent();
            end = System.currentTimeMillis();
            Log.i("epub",
                    "封装控件用时：" + (end - start) + "ms--控件数量："
                            + mPageContents.size());
        }
    }

    /**
     * 打开该章节第几页
     *
     * @param page
     * @throws Exception
     */
    public void openPage(int page) throws Exception {
        // Draws from the existing page starts without repaginating, so the page must come from the
        // current chapter's pagination.
        this.mCurrentPage = page;
        if (mIsNormalXml) {
            mBookView.drawText(mTextPagePoss.get(mCurrentPage),
                    mPageTextContents);
        } else {
            mBookView.drawView(mStartPoss.get(mCurrentPage), mPageContents);
        }
    }

    /**
     * 上一页
     *
     * @throws Exception
     */
    public void pageUp() throws Exception {
        // Stepping back from page 0 moves to the previous chapter's last page.
        mCurrentPage--;
        if (mCurrentPage < 0) {
            String pre = getPrevChapter();
            if (pre == null) {
                mCurrentPage = 0;
                // At the first chapter the cursor is restored to 0 and nothing is redrawn.
                return;
            }
            // makeBookView resets mIsNormalXml for the previous chapter, so the branch below
            // follows that chapter's type, not the one being left.
            makeBookView(pre);

            if (mIsNormalXml) {
                calcTextPageStartPos(mPageTextContents);
                mCurrentPage = mTextPagePoss.size() - 1;
            } else {
                calcEveryPageStartPos(mPageContents);
                mCurrentPage = mStartPoss.size() - 1;
            }
        }
        if (mIsNormalXml) {
            mBookView.drawText(mTextPagePoss.get(mCurrentPage),
                    mPageTextContents);
        } else {
            mBookView.drawView(mStartPoss.get(mCurrentPage), mPageContents);
        }
    }

    private String getPrevChapter() {
        String path = null;
        // The cursor is decremented first; at the first chapter it is clamped back to 0, a toast
        // is shown and null is returned.
        mCurrentChapter--;
        if (mCurrentChapter >= 0) {
            path = mBookSpineHref.get(mCurrentChapter);
        } else {
            mCurrentChapter = 0;
            CommonUtils.showToast(mContext, "已经是第一章了");
        }
        return path;
    }

    /**
     * 下一页
     *
     * @throws Exception
     */
    public void pageDown() throws Exception {
        // Moving past the last page opens the next chapter at page 0; at the last chapter the
        // cursor is clamped to the last page and nothing is redrawn.
        mCurrentPage++;
        boolean isPastLastPage;
        if (mIsNormalXml) {
            isPastLastPage = mCurrentPage >= mTextPagePoss.size();
        } else {
            isPastLastPage = mCurrentPage >= mStartPoss.size();
        }
        if (isPastLastPage) {
            String next = getNextChapter();
            if (next == null) {
                if (mIsNormalXml) {
                    mCurrentPage = mTextPagePoss.size() - 1;
                } else {
                    mCurrentPage = mStartPoss.size() - 1;
                }
                return;
            }

            makeBookView(next);
            if (mIsNormalXml) {
                this.calcTextPageStartPos(mPageTextContents);
            } else {
                calcEveryPageStartPos(mPageContents);
            }
            mCurrentPage = 0;
        }


        if (mIsNormalXml) {
            mBookView.drawText(mTextPagePoss.get(mCurrentPage),
                    mPageTextContents);
        } else {
            mBookView.drawView(mStartPoss.get(mCurrentPage), mPageContents);
        }
    }

    private String getNextChapter() {
        String path = null;
        // Incremented first; past the end it is clamped to the last spine index and null is
        // returned after a toast.
        mCurrentChapter++;
        if (mCurrentChapter < mBookSpineHref.size()) {
            path = mBookSpineHref.get(mCurrentChapter);
        } else {
            mCurrentChapter = mBookSpineHref.size() - 1;
            CommonUtils.showToast(mContext, "已经是最后一章了");
        }
        return path;
    }

    /**
     * Unlike pageUp, this lands on the previous chapter's first page, not its last.
     */
    public void openPrevChapter() throws Exception {
        String pre = getPrevChapter();
        if (pre != null)
            openBookFirstPageByChapter(pre);
    }

    public void openNextChapter() throws Exception {
        String next = getNextChapter();
        if (next != null)
            openBookFirstPageByChapter(next);
    }

    /**
     * 打开某章第一页
     *
     * @param path
     * @throws Exception
     */
    public void openBookFirstPageByChapter(String path) throws Exception {
        makeBookView(path);
        if (mIsNormalXml) {
            calcTextPageStartPos(mPageTextContents);
        } else {
            calcEveryPageStartPos(mPageContents);
        }
        mCurrentPage = 0;

        if (mIsNormalXml) {
            mBookView.drawText(mTextPagePoss.get(mCurrentPage),
                    mPageTextContents);
        } else {
            mBookView.drawView(mStartPoss.get(mCurrentPage), mPageContents);
        }
    }

    public void reDraw() {
        if (mIsNormalXml) {
            // 先更新画笔再计算分页
            mBookView.setPaintFontSize();
            calcTextPageStartPos(mPageTextContents);
            // 字体变小时页数可能减少
            mCurrentPage = Math.min(mCurrentPage, mTextPagePoss.size() - 1);
            mBookView.drawText(mTextPagePoss.get(mCurrentPage),
                    mPageTextContents);
        } else {
            // This branch only repaginates the existing views; no paint update is made here.
            calcEveryPageStartPos(mPageContents);
            mCurrentPage = Math.min(mCurrentPage, mStartPoss.size() - 1);

            mBookView.drawView(mStartPoss.get(mCurrentPage), mPageContents);

        }
    }

    /**
     * 获取图片缩放后的宽高
     */
    public Point getImageWidthAndHeight(String imageName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image size is read; no pixels are decoded in this method.
        options.inJustDecodeBounds = true;
        String imgPath = null;
        try {
            imgPath = mEpubBook.getFullPathById(imageName);
            // Escaping '+' before URL-decoding keeps a literal plus in the file name, which decode
            // would otherwise turn into a space, while %xx escapes are still decoded.
            imgPath = URLDecoder.decode(imgPath.replace("+", "%2B"), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (StringUtil.isNotBlank(imgPath)) {
            Point wh = new Point();
            BitmapFactory.decodeFile(imgPath, options);
            int imgHeight = options.outHeight;
            int imgWidth = options.outWidth;
            // Integer division gives whole multiples of the screen size, so mScreenWidth and
            // mScreenHeight must be non-zero. e.g. a 2500x1200 image on a 1080x1920 screen gives
            // w=2 and h=0, so sample=2 and the result is 833x400.
            int w = imgWidth / mBookView.mScreenWidth;
            int h = imgHeight / mBookView.mScreenHeight;
            int sample = 1;
            // The larger ratio wins. When the image fits the screen, both ratios are 0, sample
            // stays 1 and the size is halved.
            if (w >= h && w > sample) {
                sample = w;
            } else if (h >= w && h > sample) {
                sample = h;
            }
            // The divisor sample+1 matches the inSampleSize that getBitMap uses for the same
            // image.
            imgHeight = options.outHeight / (sample + 1);
            imgWidth = options.outWidth / (sample + 1);
            wh.x = imgWidth;
            wh.y = imgHeight;
            return wh;
        }
        return null;
    }

    /**
     * 获取图片
     */
    public Bitmap getBitMap(String imageName) {

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String imgPath = null;
        try {
            imgPath = mEpubBook.getFullPathById(imageName);
            imgPath = URLDecoder.decode(imgPath.replace("+", "%2B"), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (StringUtil.isNotBlank(imgPath)) {
            BitmapFactory.decodeFile(imgPath, options);
            int imgHeight = options.outHeight;
            int imgWidth = options.outWidth;
            int w = imgWidth / mBookView.mScreenWidth;
            int h = imgHeight / mBookView.mScreenHeight;
            int sample = 1;
            if (w >= h && w > sample) {
                sample = w;
            } else if (h >= w && h > sample) {
                sample = h;
            }
            // The same ratio logic as getImageWidthAndHeight, now applied as the decoder's sample
            // size before a real decode.
            options.inSampleSize = sample + 1;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(imgPath, options);
        }
        return bitmap;
    }

    public String calcReadPercent() {
        DecimalFormat df = new DecimalFormat("##.##"); // 保留2位小数
        // 已读章节所占百分比
        float readChaptersPercent = 100f * ((float) mCurrentChapter / (float) mBookSpineHref.size());
        // This is 100/n written as 100 - 100(n-1)/n, the share of one chapter in an n-chapter
        // spine.
        float oneChapterPercent = 100f - (100f * (mBookSpineHref.size() - 1) / (float) mBookSpineHref.size());
        //当前页数所占下一级进度条百分比
        float currentPageFraction = 0f;
        if (mIsNormalXml) {
            currentPageFraction = (float) mCurrentPage / (float) mTextPagePoss.size();
        } else {
            currentPageFraction = (float) mCurrentPage / (float) mStartPoss.size();
        }
        // e.g. 10 chapters, chapter 3, page 5 of 20: 30 + 10 × 0.25 = 32.5, formatted as "32.5%";
        // the page fraction stays below 1, so the result stays below 100.
        return df.format(readChaptersPercent + (oneChapterPercent * currentPageFraction)) + "%";
    }

    /**
     * 获取书签名称，取当前页开头的内容
     */
    public String getBookMarkName() {
        String bookMarkName = "";
        if (!mIsNormalXml) {
            int position = mStartPoss.get(mCurrentPage);
            int num = 0;
            // Concatenates the text of up to 19 consecutive views from the page start; views
            // without tv_text still count toward the limit.
            for (int i = position; i < mPageContents.size(); i++) {
                TextView tv_text = (TextView) mPageContents.get(i).view.findViewById(R.id.tv_text);
                // 标题中的单字没有tv_text
                if (tv_text != null) {
                    bookMarkName += tv_text.getText().toString();
                }
                num++;
                if (num == 19) {
                    break;
                }
            }
        } else {
            TextPagePos textPagePos = mTextPagePoss.get(mCurrentPage);
            int startLine = textPagePos.currentPos;
            int startCharacter = textPagePos.offset;
            // Takes only the remainder of the page's first line from its offset, cut to at most 20
            // characters; text is not gathered from later lines.
            bookMarkName = mPageTextContents.get(startLine).content.substring(startCharacter);
            if (bookMarkName.length() > 20) {
                bookMarkName = bookMarkName.substring(0, 20);
            }
        }
        return bookMarkName;
    }
}
