package com.sylelor;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Temp image files shared through the app's FileProvider (res/xml/file_paths.xml), so the camera
 * and crop screens can write them.
 */
public class GSFileUtility {

	private static final String IMAGE_DIR = "images";

	/**
	 * Creates a new empty file cache/images/prefix*suffix and returns its content URI, or null
	 * when the file cannot be made or shared.
	 */
	public static Uri createTemporaryImageUri(String prefix, String suffix) {
		Context context = GSGameInstance.getSharedInstance().getContext();
		try {
			File dir = new File(context.getCacheDir(), IMAGE_DIR);
			dir.mkdirs();
			File file = File.createTempFile(prefix, suffix, dir);
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		} catch (Exception e) {
			return null;
		}
	}

	/** Deletes the file behind a URI from createTemporaryImageUri. */
	public static void deleteFileByUri(Uri uri) {
		Context context = GSGameInstance.getSharedInstance().getContext();
		context.getContentResolver().delete(uri, null, null);
	}
}
