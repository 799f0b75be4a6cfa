/*
 * Caches images on external storage under the PATH folder, naming each file by an MD5 digest of
 * its URL. saveDrawable writes a PNG once and getDrawable reads it back, while getFileName and
 * isExist build their path through TelvenorUtil.formatName and MD5Util.getMD5Str. Files of 1000
 * bytes or less count as absent.
 */
package com.telvenor.ic.base.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalStorage {
	private static final String TAG = LogUtil.makeLogTag(LocalStorage.class);
	public static final String PATH = "telvenor/ic";
	
	public void saveDrawable(BitmapDrawable bitmapDrawable, String urlString){

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String fileString = path + "/" + PATH + "/" + MD5Util.md5(urlString);
			// Cuts the name at the last slash to get the folder, for example .../telvenor/ic, and
			// creates it with its parents if missing.
			File directory = new File(fileString.substring(0, fileString.lastIndexOf("/")));
			if (!directory.exists()) {				
				directory.mkdirs();
			}
			File image = new File(fileString);
			// An existing cache file is never rewritten.
			if (!image.exists()) {
				try {
					image.createNewFile();
					FileOutputStream fos = new FileOutputStream(image);
					// PNG is lossless, so the quality value 100 has no effect; the stream is
					// flushed only after a successful compress.
					if (bitmapDrawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100,
							fos)) {
						fos.flush();
					}
					fos.close();
				} catch (IOException e) {
					LogUtil.e(TAG, fileString+" error:"+e.getMessage());
				}
			}
		}
	}

	public BitmapDrawable getDrawable(String urlString) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_UNMOUNTED)) {
			return null;
		} else {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File image = new File(path + "/" + PATH + "/"
					+ MD5Util.md5(urlString));
			// Files of 1000 bytes or less are treated as not cached, which also skips empty files.
			if (image.exists() && image.length() > 1000) {
				try {
					FileInputStream fis = new FileInputStream(image);
					BitmapDrawable bitmapDrawable = new BitmapDrawable(fis);
					fis.close();
					return bitmapDrawable;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	public static String getFileName(String url) {
		// Returns the URL unchanged when it is empty or external storage is not mounted.
		if(TextUtils.isEmpty(url) || !Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) return url;
		
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String filePath = path + "/" + PATH + "/";
		url = TelvenorUtil.formatName(url);
		// GIF URLs go to a .GIF subfolder with a .gif extension; other files get no extension.
		if(url.endsWith(".gif")||url.endsWith(".GIF")){			
			filePath += ".GIF/" +MD5Util.getMD5Str(url)+".gif";
		}else{
			filePath += MD5Util.getMD5Str(url);
		}
		return filePath;
	}
	
	public static boolean isExist(String url){
		File file = new File(getFileName(url));
		// Creates the cache folders as a side effect; a missing file has length 0, so it reports
		// false.
		file.getParentFile().mkdirs();
		return file.length() > 1000;
	}

}
