/*
 * Runs a small NanoHTTPD server while this screen is open, so a browser on the same WiFi can
 * upload books into the application directory. initUI starts the server only when WiFi is
 * connected and the port binds, then shows the address to type into the browser. UploadServer
 * answers every non-POST request with the upload form. A POST is parsed into a temp file, checked,
 * and copied by saveFile. onDestroy stops the server, so uploads work only while this activity
 * lives.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * WiFi传书：WiFi连接时在手机上开一个小的HTTP服务，同一WiFi下的浏览器可以上传.txt/.epub
 * 到应用目录 (CommonUtils.getApplicationDirectory())，离开界面时服务关闭。
 */
public class ServerControlActivity extends Activity {

	/**
	 * 上传表单中文件输入框的名字
	 */
	private static final String UPLOAD_FIELD = "book";

	private TextView mAddressText;

	/**
	 * Stays null when WiFi is off or start failed; onDestroy relies on that null check.
	 */
	private UploadServer mServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servercontrol);
		initUI();
	}

	private void initUI() {
		mAddressText = (TextView) findViewById(R.id.tv_serveraddress);
		// Returning early leaves mServer null, so nothing is started or stopped.
		if (!CommonUtils.isWifiConnected(this)) {
			mAddressText.setText("WiFi未连接");
			CommonUtils.showToast(this, "WiFi未连接");
			return;
		}
		// The port is a resource value, and the same number is used for binding and for the
		// address shown.
		int port = getResources().getInteger(R.integer.server_port);
		mServer = new UploadServer(port);
		try {
			// start binds the socket. On IOException the server is dropped so that onDestroy does
			// not try to stop it.
			mServer.start();
		} catch (IOException e) {
			e.printStackTrace();
			mServer = null;
			CommonUtils.showToast(this, "服务启动失败");
			return;
		}
		mAddressText.setText(getServerAddress(port));
	}

	/**
	 * 有WiFi的IP时显示完整地址，否则只显示端口
	 */
	private String getServerAddress(int port) {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// An ip of 0 means no address is known, and then only the port is shown.
		int ip = wifiManager.getConnectionInfo() == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
		if (ip == 0) {
			return "端口: " + port;
		}
		// getIpAddress的低字节是IP的第一段
		return "http://" + (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "."
				+ (ip >> 24 & 0xff) + ":" + port;
	}

	@Override
	protected void onDestroy() {
		if (mServer != null) {
			mServer.stop();
		}
		super.onDestroy();
	}

	/**
	 * GET返回上传页面，POST接收上传的文件
	 */
	static class UploadServer extends NanoHTTPD {

		UploadServer(int port) {
			super(port);
		}

		@Override
		public Response serve(IHTTPSession session) {
			// Any method other than POST, including GET and HEAD, gets the form with an empty
			// message.
			if (session.getMethod() != Method.POST) {
				return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", getUploadPage(""));
			}
			// 浏览器上传时不带charset，NanoHTTPD会按US-ASCII解析中文文件名，这里按UTF-8解析
			Map<String, String> headers = session.getHeaders();
			// NanoHTTPD stores header names in lower case, hence this key. The charset must be
			// added before parseBody, which reads it.
			String contentType = headers.get("content-type");
			if (contentType != null && !contentType.contains("charset")) {
				headers.put("content-type", contentType + "; charset=UTF-8");
			}
			// parseBody fills this map with form field name to temp file path, and puts the
			// original file name into the parameters.
			Map<String, String> files = new HashMap<String, String>();
			try {
				session.parseBody(files);
				List<String> names = session.getParameters().get(UPLOAD_FIELD);
				// getName keeps only the last path element, so a name like dir/x.txt is saved as
				// x.txt directly in the application directory.
				String fileName = names == null ? null : new File(names.get(0)).getName();
				// Rejects a missing field, a missing temp file, or a name without a lowercase .txt
				// or .epub ending. For example, BOOK.TXT gets 400.
				if (fileName == null || files.get(UPLOAD_FIELD) == null
						|| !(fileName.endsWith(".txt") || fileName.endsWith(".epub"))) {
					return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html; charset=utf-8",
							getUploadPage("只能上传.txt或.epub文件"));
				}
				// FileOutputStream truncates, so an upload with the same name replaces the
				// existing file.
				saveFile(files.get(UPLOAD_FIELD), fileName);
				return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8",
						getUploadPage("上传成功: " + TextUtils.htmlEncode(fileName)));
			} catch (Exception e) {
				// Any failure in parsing or copying becomes a 500 response with the form shown
				// again.
				e.printStackTrace();
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html; charset=utf-8",
						getUploadPage("上传失败"));
			}
		}

		/**
		 * 把上传的临时文件复制到应用目录
		 */
		private void saveFile(String tempPath, String fileName) throws IOException {
			File dir = new File(CommonUtils.getApplicationDirectory());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			InputStream in = new FileInputStream(tempPath);
			try {
				OutputStream out = new FileOutputStream(new File(dir, fileName));
				try {
					byte[] buffer = new byte[8192];
					int readSize;
					// read returns -1 at end of stream; a blocking FileInputStream does not return
					// 0 for a non-empty buffer.
					while ((readSize = in.read(buffer)) > 0) {
						out.write(buffer, 0, readSize);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}

		/**
		 * message is inserted without escaping, so callers must encode any user text, as the
		 * success path does with the file name.
		 */
		private String getUploadPage(String message) {
			return "<html><head><meta charset=\"utf-8\"><title>WiFi传书</title></head><body>"
					+ "<p>" + message + "</p>"
					+ "<form method=\"post\" action=\"/\" enctype=\"multipart/form-data\">"
					+ "<input type=\"file\" name=\"" + UPLOAD_FIELD + "\" accept=\".txt,.epub\"/>"
					+ "<input type=\"submit\" value=\"上传\"/>"
					+ "</form></body></html>";
		}
	}

}
