/*
 * Launches HomeActivity under Robolectric and prints what the shelf shows. It then renders the
 * window into a bitmap and saves it as target/home.png.
 */
package cc.quabelix.shuhaireaderandroid;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import cc.quabelix.shuhaireaderandroid.activity.HomeActivity;
import cc.quabelix.shuhaireaderandroid.model.Book;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric plays the Android host and launches the launcher activity
 * HomeActivity with the real application class, provider and layouts. It prints what the shelf
 * shows and writes the screen to target/home.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStart {

	@Test
	public void start() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Runs the work queued on the main looper, so the shelf is filled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		GridView shelf = (GridView) home.findViewById(R.id.gv_bookshelf);
		for (int i = 0; i < shelf.getCount(); i++) {
			Book book = (Book) shelf.getItemAtPosition(i);
			// The last grid item is always printed as the add-book tile; the others are printed by
			// book name.
			System.out.println(i == shelf.getCount() - 1 ? "[add-book tile]" : "[book] " + book.getBookName());
		}
		View root = home.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The target directory must exist, or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/home.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/home.png");
	}
}
