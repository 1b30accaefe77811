/*
 * Pairs a built view with one of the tag constants below, naming the element it came from.
 */
package cc.quabelix.shuhaireaderandroid.model;

import android.view.View;

public class PageContent {
	
	public static final int  H1_TAG = 0;
	
	public static final int  H2_TAG = 1;
	
	public static final int  P_TAG = 2;
	
	public static final int  START_PTAG = 3;
	
	public static final int  END_PTAG = 4;
	
	public View view;
	
	public int tagType;
	
}
