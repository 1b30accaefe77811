/*
 * Splits a UTF-8 text file into screen pages and draws the current one. The file is memory-mapped
 * whole. A page is the byte range [m_mbBufBegin, m_mbBufEnd) and its wrapped lines are in m_lines.
 * pageDown lays out lines forward from m_mbBufEnd. pageUp walks m_mbBufBegin back far enough for
 * one page. openbook must run before any paging call. Saving getM_mbBufBegin lets a later openbook
 * reopen the same page.
 */
package cc.quabelix.shuhaireaderandroid.factory;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * TXT书籍分页：文件按UTF-8读取，以字节偏移定位每一页
 */
public class TxtBookFactory {
	private static final Charset CHARSET = Charset.forName("UTF-8");
	// 文件内容（内存映射）
	private MappedByteBuffer m_mbBuf;
	/**
	 * The file length in bytes; files over Integer.MAX_VALUE bytes are outside what the int cast
	 * supports.
	 */
	private int m_mbBufLen;
	// 当前页的开始与结束字节偏移，结束处即下一页的开始
	private int m_mbBufBegin;
	private int m_mbBufEnd;
	// 当前页的各行文字
	private List<String> m_lines = new ArrayList<String>();
	/**
	 * Pixel text size, also used as the line height without m_lineSpace.
	 */
	private int m_fontSize = 25;
	private int m_lineSpace = 8;
	private int m_marginWidth = 15;
	private int m_marginHeight = 20;
	private int m_width;
	private int m_height;
	/**
	 * The number of lines per page, recomputed whenever the font size changes.
	 */
	private int m_lineCount;
	/**
	 * The flags are set only when a paging call could not move, so the reader can react to hitting
	 * an end.
	 */
	private boolean m_isfirstPage;
	private boolean m_islastPage;
	private Paint mPaint;

	public TxtBookFactory(int width, int height) {
		m_width = width;
		m_height = height;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(m_fontSize);
		calcLineCount();
	}

	/**
	 * 打开书籍，从字节偏移begin处开始一页
	 */
	public void openbook(String path, int begin) throws IOException {
		File file = new File(path);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			m_mbBufLen = (int) file.length();
			// A mapped buffer stays valid after its channel is closed, so raf can be closed right
			// away.
			m_mbBuf = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, m_mbBufLen);
		} finally {
			raf.close();
		}
		// Clamps the start: -5 becomes 0, and a value past the end becomes the length, which gives
		// an empty page.
		m_mbBufBegin = Math.min(Math.max(begin, 0), m_mbBufLen);
		// pageDown reads from m_mbBufEnd, so setting it to the start lays out the page beginning
		// at begin.
		m_mbBufEnd = m_mbBufBegin;
		m_lines = pageDown();
	}

	/**
	 * 改变字号后从当前页开头重新分页
	 */
	public void setM_fontSize(int fontSize) {
		m_fontSize = fontSize;
		mPaint.setTextSize(fontSize);
		calcLineCount();
		if (m_mbBuf != null) {
			// Re-lays the page from its current start, so the top line stays put while the page
			// end moves.
			m_mbBufEnd = m_mbBufBegin;
			m_lines = pageDown();
		}
	}

	public void onDraw(Canvas c) {
		c.drawColor(0xfff5f0e1);
		int y = m_marginHeight;
		for (String line : m_lines) {
			// Each y is a baseline. With the defaults the first line sits at 20 + 25 + 8 = 53 and
			// the second at 86.
			y += m_fontSize + m_lineSpace;
			c.drawText(line, m_marginWidth, y, mPaint);
		}
	}

	/**
	 * 下一页，最后一页时不动并置islastPage
	 */
	public void nextPage() throws IOException {
		m_isfirstPage = false;
		// At the end the page and its bounds stay unchanged.
		if (m_mbBufEnd >= m_mbBufLen) {
			m_islastPage = true;
			return;
		}
		m_islastPage = false;
		// The next page starts exactly where this one ended.
		m_mbBufBegin = m_mbBufEnd;
		m_lines = pageDown();
	}

	/**
	 * 上一页，第一页时不动并置isfirstPage
	 */
	public void prePage() throws IOException {
		m_islastPage = false;
		if (m_mbBufBegin <= 0) {
			m_isfirstPage = true;
			return;
		}
		m_isfirstPage = false;
		// pageUp moves only the start; the page is then laid out forward again, so its end is
		// recomputed.
		pageUp();
		m_mbBufEnd = m_mbBufBegin;
		m_lines = pageDown();
	}

	public int getM_mbBufBegin() {
		return m_mbBufBegin;
	}

	public String getFirstLineText() {
		return m_lines.size() > 0 ? m_lines.get(0) : "";
	}

	public boolean isfirstPage() {
		return m_isfirstPage;
	}

	public boolean islastPage() {
		return m_islastPage;
	}

	private void calcLineCount() {
		// A height of 800 with the defaults gives (800 - 40) / 33 = 23 lines.
		m_lineCount = (m_height - m_marginHeight * 2) / (m_fontSize + m_lineSpace);
	}

	private int visibleWidth() {
		return m_width - m_marginWidth * 2;
	}

	// 读出[start, end)的字节，按UTF-8解码
	private String decode(int start, int end) {
		byte[] bytes = new byte[end - start];
		for (int i = 0; i < bytes.length; i++) {
			// Bytes are copied one by one through absolute gets, so the buffer position is never
			// changed.
			bytes[i] = m_mbBuf.get(start + i);
		}
		return new String(bytes, CHARSET);
	}

	// 去掉段尾的换行符
	private static String trimLineEnd(String s) {
		// \n is removed before \r, so a line ending \r\n is fully trimmed.
		if (s.endsWith("\n")) {
			s = s.substring(0, s.length() - 1);
		}
		if (s.endsWith("\r")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	// 按宽度把一段文字断成行，空段为一个空行
	private List<String> breakLines(String para) {
		List<String> lines = new ArrayList<String>();
		// An empty paragraph still takes one line, so blank lines in the text keep their height.
		if (para.length() == 0) {
			lines.add("");
		}
		while (para.length() > 0) {
			// breakText counts the chars that fit in the visible width, measured forward.
			int n = mPaint.breakText(para, true, visibleWidth(), null);
			if (n <= 0) {
				// Forcing at least one char guarantees progress when not even one glyph fits.
				n = 1;
			}
			// 不把代理对拆开
			if (n < para.length() && Character.isHighSurrogate(para.charAt(n - 1))) {
				// This keeps a surrogate pair together: a cut after a lone high surrogate moves
				// back one char, or forward to 2 when n is 1.
				n = n > 1 ? n - 1 : n + 1;
			}
			lines.add(para.substring(0, n));
			para = para.substring(n);
		}
		return lines;
	}

	/**
	 * 从m_mbBufEnd向后取一页的行，m_mbBufEnd移到最后一行之后。
	 * 换行符'\n'不会出现在多字节字符中，所以按段读取不会拆开字符。
	 */
	private List<String> pageDown() {
		List<String> lines = new ArrayList<String>();
		while (lines.size() < m_lineCount && m_mbBufEnd < m_mbBufLen) {
			int start = m_mbBufEnd;
			int end = start;
			// This scans for the next \n byte; the last paragraph may end at the file end without
			// one.
			while (end < m_mbBufLen && m_mbBuf.get(end) != '\n') {
				end++;
			}
			if (end < m_mbBufLen) {
				// The newline belongs to its paragraph, so the next paragraph starts just after
				// it.
				end++;
			}
			List<String> paraLines = breakLines(trimLineEnd(decode(start, end)));
			// room is the number of lines still free on this page.
			int room = m_lineCount - lines.size();
			if (paraLines.size() <= room) {
				lines.addAll(paraLines);
				m_mbBufEnd = end;
			} else {
				// 本段只放得下前几行，下一页从放不下的那一行开始
				int used = 0;
				for (int i = 0; i < room; i++) {
					lines.add(paraLines.get(i));
					// Byte lengths of the lines that fit are summed, to move the end to the first
					// line that did not fit.
					used += paraLines.get(i).getBytes(CHARSET).length;
				}
				// 非UTF-8的字节解码后长度会变，不越过本段
				m_mbBufEnd = Math.min(start + used, end);
			}
		}
		return lines;
	}

	/**
	 * 从m_mbBufBegin向前退回一页能放下的行，m_mbBufBegin移到这些行的开头
	 */
	private void pageUp() {
		int count = 0;
		// Each pass adds the paragraph just before m_mbBufBegin until the page is full or the file
		// start is reached.
		while (count < m_lineCount && m_mbBufBegin > 0) {
			int end = m_mbBufBegin;
			// Starting at end - 1 steps over the \n that closes the previous paragraph, so the
			// scan finds that paragraph's own start.
			int start = end - 1;
			// 跳过上一段末尾的换行符，再找到上一段的开头
			while (start > 0 && m_mbBuf.get(start - 1) != '\n') {
				start--;
			}
			List<String> paraLines = breakLines(trimLineEnd(decode(start, end)));
			int room = m_lineCount - count;
			if (paraLines.size() <= room) {
				count += paraLines.size();
				m_mbBufBegin = start;
			} else {
				// 只退回本段最后room行，前面的行留给再上一页
				int used = 0;
				for (int i = 0; i < paraLines.size() - room; i++) {
					used += paraLines.get(i).getBytes(CHARSET).length;
				}
				m_mbBufBegin = Math.min(start + used, end);
				// Setting count to the limit ends the loop, because the page is full.
				count = m_lineCount;
			}
		}
	}
}
