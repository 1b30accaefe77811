/*
 * Static helpers for the reader app: paths under external storage in a SHReader/Books folder, size
 * and date strings for file lists, network checks, status bar height, a share chooser, zip
 * extraction, bitmap decoding scaled to a target size and recursive deletion. The methods share no
 * state. getDecompressPath maps a book file to a folder under the same books directory that
 * getApplicationBookDirectory returns.
 */
package cc.quabelix.shuhaireaderandroid.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cc.quabelix.shuhaireaderandroid.application.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CommonUtils {

	/**
	 * 获取存储卡的目录
	 * 
	 * @return
	 */
	public static File getSDCardFile() {
		String status = Environment.getExternalStorageState();
		// Returns null when storage is not mounted, so callers get null rather than a directory
		// they cannot use.
		if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
			return Environment.getExternalStorageDirectory();// 获取根目录
		} else {
			return null;
		}
	}

	/**
	 * 获取应用程序存储目录
	 * 
	 * @return
	 */
	public static String getApplicationDirectory() {
		// Unlike getSDCardFile, this builds the path without checking that storage is mounted.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ "SHReader";
	}

	/**
	 * 获取电子书所在目录
	 * 
	 * @return
	 */
	public static String getApplicationBookDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "SHReader" + File.separator + "Books";
	}

	/**
	 * 显示Toast
	 * 
	 * @param context
	 * @param text
	 */
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 获取文件大小
	 * 
	 * @param length
	 * @return
	 */
	public static String getFileSize(long length) {
		DecimalFormat df = new DecimalFormat("#.##");
		// The integer division truncates to whole KB before the float conversion. 1,572,864 bytes
		// gives 1536, then 1.5, so "1.5MB". 1,048,576 gives exactly 1.0, which is not above 1, so
		// "1024KB". Anything under 1024 bytes gives "0KB".
		float tempLength = length / 1024L;
		if ((tempLength / 1024.0f) > 1) {
			return df.format(tempLength / 1024.0f) + "MB";
		} else {
			return length / 1024L + "KB";
		}
	}

	/**
	 * 获取文件修改时间
	 * 
	 * @param file
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getFileTime(File file) {
		Calendar calendar = Calendar.getInstance();
		// File.lastModified returns 0 for a missing file, which formats as the epoch date in the
		// default time zone.
		calendar.setTimeInMillis(file.lastModified());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(calendar.getTime());
	}

	/**
	 * 获取当前时间
	 * 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}

	/**
	 * 判断WIFI是否连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				// Reports whether WiFi is connected; a radio that is on but joined to no network
				// is not. Returns false when context or network info is null.
				return mWiFiNetworkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * 判断MOBILE网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isMobileConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mMobileNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null) {
				// This reports whether the mobile network is available, not whether it is
				// connected as the WiFi check does.
				return mMobileNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 获取状态栏高度
	 * 
	 * @return
	 */
	public static int getStatusHeight() {
		int statusHeight = 0;
		Context context = MyApplication.getContext();
		// Looks up the platform dimen by name. An identifier of 0 means it was not found, and the
		// height stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			statusHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		return statusHeight;
	}

	/**
	 * 分享
	 * 
	 * @param context
	 * @param msg
	 */
	public static void shareWithOther(Context context, String msg) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		context.startActivity(Intent.createChooser(intent, "分享软件"));
	}

	/**
	 * 解压zip原始文件和位置
	 * 
	 * @param zipFileName
	 * @param outputDirectory
	 * @throws IOException
	 */
	public static void unZip(String zipFileName, String outputDirectory)
			throws IOException {
		ZipInputStream zipInputStream = null;
		ZipEntry zipEntry = null;

		File zipFile = new File(zipFileName);
		File file = new File(outputDirectory);
		//判断是否存在
		if (!file.exists()) {
			file.mkdirs();
		}
		// Every extracted entry's canonical path must start with this prefix. The trailing
		// separator keeps a sibling folder such as "Books2" from matching "Books".
		String outputPath = file.getCanonicalPath() + File.separator;

		zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
		try {
			zipEntry = zipInputStream.getNextEntry();

			// One 1 MiB buffer is reused for every entry.
			final int BUFFER_SIZE = 1024 * 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			while (zipEntry != null) {
				String nameString = zipEntry.getName();
				// 跳过解压到目标目录之外的条目
				String entryPath = new File(outputDirectory + File.separator
						+ nameString).getCanonicalPath();
				// Names such as "../x" resolve outside the output folder and are skipped without
				// writing anything.
				if (!entryPath.startsWith(outputPath)) {
					zipEntry = zipInputStream.getNextEntry();
					continue;
				}
				// 目录条目只创建目录
				if (zipEntry.isDirectory()) {
					new File(entryPath).mkdirs();
					zipEntry = zipInputStream.getNextEntry();
					continue;
				}
				File outFile = null;
				FileOutputStream fileOutputStream;
				// A name with a separator has its parent folders created before the file is
				// opened. A name with none is written straight into the output folder.
				if (nameString.lastIndexOf(File.separator) != -1) {
					String fileName = nameString
							.substring(nameString.lastIndexOf(File.separator) + 1);
					nameString = nameString.substring(0,
							nameString.lastIndexOf(File.separator));
					file = new File(outputDirectory + File.separator + nameString);
					file.mkdirs();
					outFile = new File(file, fileName);
					fileOutputStream = new FileOutputStream(outFile);
				} else {
					outFile = new File(outputDirectory + File.separator
							+ nameString);
					fileOutputStream = new FileOutputStream(outFile);
				}
				int readSize = -1;
				try {
					// read returns -1 at the end of the current entry, so this loop copies one
					// entry only.
					while ((readSize = zipInputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, readSize);
					}
				} finally {
					// Closes each output file even when a read or write throws.
					fileOutputStream.close();
				}
				//继续解压
				zipEntry = zipInputStream.getNextEntry();
			}
		} finally {
			// Closing the zip stream also closes the FileInputStream it wraps.
			zipInputStream.close();
		}

	}

	/**
	 * 根据屏幕大小，获得缩放比例，返回Bitmap对象
	 * 
	 * @param imagePath
	 * @param scale
	 * @return
	 */
	public static Bitmap getScaleImage(String imagePath, Point scale) {
		int width = scale.x;
		int height = scale.y;

		// 设置这个属性为true的时候，decodeFile（）方法会解析图片边界和大小，但是不会为图片申请内存
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// A bounds-only decode returns no bitmap and only fills outWidth and outHeight.
		BitmapFactory.decodeFile(imagePath, opts);

		int wRatio, hRatio, ratio = 1;
		int imageWidth = opts.outWidth;
		int imageHeight = opts.outHeight;
		if (imageWidth < width && imageHeight < height) {
			// 比例全部为1张图片就不用压缩
			ratio = 1;
		} else {
			// Example: a 3000x2000 image with a 1080x1920 target gives wRatio round(2.78)=3,
			// hRatio round(1.04)=1, so the ratio is 3. The decoder may round a sample size that is
			// not a power of two down to a power of two.
			wRatio = Math.round(imageWidth * 1.0f / width);
			hRatio = Math.round(imageHeight * 1.0f / height);
			ratio = Math.max(wRatio, hRatio);
		}

		opts.inJustDecodeBounds = false;
		// 设置缩放比例，比例为原图的1 / ratio
		opts.inSampleSize = ratio;

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);
		Log.i("epub", "width:" + imageWidth + ",height:" + imageHeight
				+ "，比例:" + ratio);
		return bitmap;
	}

	/**
	 * 获取解压地址
	 * 
	 * @param bookPath
	 * @return
	 */
	public static String getDecompressPath(String bookPath) {
		// "/sdcard/a/book.epub" becomes "book", so the result is the books directory plus "/book".
		// A file name with no dot makes the second substring throw
		// StringIndexOutOfBoundsException.
		String filename = bookPath.substring(bookPath.lastIndexOf(File.separator) + 1);
		filename = filename.substring(0, filename.lastIndexOf("."));
		return getApplicationBookDirectory() + File.separator + filename;
	}

	/**
	 * 删除文件(文件夹)
	 * 
	 * @param file
	 */
	public static void deleteFile(File file){
		// Directories are emptied depth first and then removed. A null list skips the children.
		// Every delete result is ignored, so a failure stays silent.
		if(file.isFile()){
			file.delete();
			return;
		}

		String[] childFilePaths = file.list();
		if (childFilePaths != null) {
			for(String childFilePath : childFilePaths){
				File childFile = new File(file.getAbsolutePath() + File.separator + childFilePath);
				deleteFile(childFile);
			}
		}
		file.delete();
	}

}
