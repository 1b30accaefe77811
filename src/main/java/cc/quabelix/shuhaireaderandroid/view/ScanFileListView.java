/*
 * A ListView subclass with only the XML-inflation constructor, used for scan results.
 */
package cc.quabelix.shuhaireaderandroid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 智能导书扫描结果列表
 */
public class ScanFileListView extends ListView {

	public ScanFileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
