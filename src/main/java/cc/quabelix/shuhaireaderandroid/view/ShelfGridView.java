/*
 * A GridView that draws a repeated shelf image behind its items and forces its own height to a
 * whole number of shelf rows. Each measure recomputes the rows from the adapter's item count, so
 * an adapter must be set before layout.
 */
package cc.quabelix.shuhaireaderandroid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

import cc.quabelix.shuhaireaderandroid.R;

public class ShelfGridView extends GridView {
	private Bitmap background = BitmapFactory.decodeResource(getResources(),
			R.drawable.bookshelf_layer_center);
	private int mShelfRows;

	public ShelfGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		initShelfRows();
		// For example, 7 books need 3 rows, which is raised to 4, and 13 books need 5. The height
		// is that row count times the bitmap height.
		int givenHeight = mShelfRows * background.getHeight();
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(givenHeight,
				MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Stretched to the view width each draw, with its height unchanged, so the rows line up
		// with the measured height.
		Bitmap bgBitmap = Bitmap.createScaledBitmap(background, getWidth(),
				background.getHeight(), false);
		int y = background.getHeight();
		for (int i = 0; i < mShelfRows; i++) {
			canvas.drawBitmap(bgBitmap, 0, y * i, null);
		}
		super.dispatchDraw(canvas);
	}

	// 每行3本书，至少显示4层书架
	private void initShelfRows() {
		int count = getAdapter().getCount();
		if (count % 3 != 0) {
			mShelfRows = count / 3 + 1;
		} else {
			mShelfRows = count / 3;
		}
		if (mShelfRows < 4) {
			mShelfRows = 4;
		}
	}
}
