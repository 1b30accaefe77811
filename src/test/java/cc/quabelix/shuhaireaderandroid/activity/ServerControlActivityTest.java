/*
 * Exercises the WiFi transfer screen against the real HTTP server it starts on
 * R.integer.server_port. The first test fakes a connected WiFi with a fixed address and reaches
 * ServerControlActivity through the bookshelf's last grid cell and a popup entry. It then checks
 * the address shown, fetches the upload form, posts three multipart uploads, and checks which
 * files land in the application directory. Destroying the activity must free the port. The second
 * test leaves WiFi disconnected and expects a toast and no listener. Both tests probe the port
 * over loopback.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ServerControlActivityTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Read from resources so the expected address and every loopback connection follow the app's
	 * own port setting.
	 */
	private final int mPort = mContext.getResources().getInteger(R.integer.server_port);

	@Test
	public void wifiTransferServesTheFormAndStoresUploadedBooks() throws Exception {
		setWifi(true);
		// The address given to the shadow WifiInfo is exactly what the screen must display below.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
		shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		// 书架：添加书籍 -> WiFi传书
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		GridView grid = (GridView) home.findViewById(R.id.gv_bookshelf);
		// The last index is passed as both position and id, with a null view.
		int last = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, last, last);
		// Lets the click's posted work run so the popup exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(home.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_wifitransfer).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<ServerControlActivity> controller =
				Robolectric.buildActivity(ServerControlActivity.class, intent).setup();
		assertEquals("http://192.168.1.5:" + mPort,
				((TextView) controller.get().findViewById(R.id.tv_serveraddress)).getText().toString());

		// Goes over loopback, because the WiFi address exists only in the shadow, not on the test
		// machine.
		HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + "/").openConnection();
		String page = new String(read(get.getInputStream()), "UTF-8");
		// The form must post multipart data with a file field named "book", the same field name
		// that upload() sends.
		assertTrue(page.contains("multipart/form-data") && page.contains("type=\"file\" name=\"book\""));

		// The text contains "\r\n--", which looks like the start of a boundary, so the server must
		// match the full boundary string.
		byte[] txt = "第一章\r\n--天下大势\r\n".getBytes("UTF-8");
		// The bytes run 0..255 and then wrap, for example (byte) 300 is 44. This gives binary data
		// that is not valid UTF-8, which any text decoding would alter.
		byte[] epub = new byte[512];
		for (int i = 0; i < epub.length; i++) {
			epub[i] = (byte) i;
		}
		// .txt and .epub are accepted with 200; the .jpg gets 400 and, as checked below, is never
		// written.
		assertEquals(200, upload("三国志.txt", txt));
		assertEquals(200, upload("book.epub", epub));
		assertEquals(400, upload("cover.jpg", epub));
		File dir = new File(CommonUtils.getApplicationDirectory());
		// Exact byte equality shows the multipart headers and the trailing CRLF before the closing
		// boundary were stripped.
		assertArrayEquals(txt, read(new FileInputStream(new File(dir, "三国志.txt"))));
		assertArrayEquals(epub, read(new FileInputStream(new File(dir, "book.epub"))));
		assertFalse(new File(dir, "cover.jpg").exists());

		// Destroying the activity must stop the server, otherwise the port stays bound for later
		// tests.
		controller.destroy();
		assertFalse(listening());
	}

	@Test
	public void wifiOnButNotConnectedShowsToastAndStartsNoServer() {
		setWifi(false);
		// Built without an intent, which is enough to trigger the WiFi check on setup.
		Robolectric.buildActivity(ServerControlActivity.class).setup();
		assertEquals("WiFi未连接", ShadowToast.getTextOfLatestToast());
		assertFalse(listening());
	}

	/** The WiFi radio is on (available) either way; it is joined to a network or not. */
	private void setWifi(boolean connected) {
		// The arguments after the state are the network type, subtype 0, available = true, and the
		// coarse state matching the detailed one.
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * Builds the multipart body by hand: boundary line, disposition with the file name, content
	 * type, a blank line, the raw data, CRLF, and then the closing boundary ending in "--". It
	 * returns the HTTP status code.
	 */
	private int upload(String fileName, byte[] data) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + "/").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZb0und");
		OutputStream out = conn.getOutputStream();
		out.write(("--XyZb0und\r\nContent-Disposition: form-data; name=\"book\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(data);
		out.write("\r\n--XyZb0und--\r\n".getBytes("UTF-8"));
		out.close();
		int code = conn.getResponseCode();
		conn.disconnect();
		return code;
	}

	/**
	 * Returns true only if something accepts a TCP connection on the port; a refused connection
	 * raises IOException and yields false.
	 */
	private boolean listening() {
		try {
			new Socket("127.0.0.1", mPort).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads until read() returns zero or less, then closes the stream.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
