/*
 * Resolves where recorded videos and photos are stored, falling back from a user-chosen directory
 * to an app-specific external directory and then to a hidden folder on shared or internal storage,
 * creating directories as needed. It also builds timestamped output file names, reports free space
 * on the video volume, and totals the size of videos listed in the database, caching that total in
 * a static field until onVideoDirChanged or a refresh clears it. File move, copy and delete
 * helpers sit alongside. The path methods throw DirNotCreatedException when the last fallback
 * directory cannot be created.
 */
package com.ixrinor.pro.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.preferences.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileUtils {
	
	/**
	 * Cached total of video bytes; -1 means not computed, so the next getVideoDirSize call
	 * rescans.
	 */
	private static double VIDEO_DIR_SIZE = -1;
	
	/**
	 * Set lazily by makeTempDir; stays null if building the File throws, because the exception is
	 * only reported.
	 */
	public static File tempDir;
	public static enum MEDIA_TYPE {
        IMAGE,
		VIDEO
	}

	/**
	 * Places the temp folder in the parent of the app's files directory; the mkdir result is
	 * ignored, so the folder may still be absent.
	 */
	public static void makeTempDir() {
		try {
			tempDir = new File(
					MyApplication.getAppContext().getFilesDir().getParentFile().getPath(), 
					".camonroadtemp");

			if (!tempDir.exists()) {
				tempDir.mkdir();
			}
		} catch (Exception e) {
			Statistics.trackBug(e);
		}
	}
	
	/**
	 * Call after the video directory changes so the next usage query recomputes instead of
	 * returning the cached size.
	 */
	public static void onVideoDirChanged() {
		VIDEO_DIR_SIZE = -1;		
	}

	/**
	 * Colons in the timestamp become underscores, so a time part such as 10:15:30 appears as
	 * 10_15_30 in the name.
	 */
	public static File getOutputMediaFile(Context context, MEDIA_TYPE type, String timestamp) throws DirNotCreatedException {
		switch (type) {
		case VIDEO:
			return new File(
					getLocalFilePathForVideo(context),
					"VID_" + timestamp.replace(":", "_") + ".mp4");
		case IMAGE:
			return new File(
					getLocalFilePathForPhoto(context),
					"IMG_" + timestamp.replace(":", "_") + ".jpg");		
		default:
			return null;
		}
	}
	
	/**
	 * If the preferred directory is missing and mkdir fails (it does not create parents), the
	 * default video path is used instead, which may itself throw DirNotCreatedException.
	 */
	public static String getLocalFilePathForVideo(Context context) throws DirNotCreatedException {
		final String userDir = Prefs.getStoreDirectoryVideo(context);
		File dir = new File(userDir);
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				return getDefaultStoragePathForVideo(context);
			}
		}
		return userDir;
	}
	
	/**
	 * Same fallback as for videos, using the photo preference and the default photo path.
	 */
	public static String getLocalFilePathForPhoto(Context context) throws DirNotCreatedException {
		final String userDir = Prefs.getStoreDirectoryPhoto(context);
		File dir = new File(userDir);
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				return getDefaultStoragePathForPhoto(context);
			}
		}
		return userDir;
	}

	/**
	 * Creates the temp folder on first use; if that failed, tempDir stays null and File(null,
	 * name) resolves the name relative to the working directory.
	 */
	public static File getTempFile(String filename) {
		if (tempDir == null) {
			makeTempDir();
		}
		return new File(tempDir, filename);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String[] getStoreDirsForVideo(Context context) throws DirNotCreatedException {
		final String defaultStoragePath = getDefaultStoragePathForVideo(context);
		List<File> files = getFilesDirsProxy(context);		
		if (files != null && files.size() >= 2) {	
			String[] result = new String[files.size()];
			for (int i = 0; i < files.size(); i++) {
				result[i] = files.get(i).getAbsolutePath();
			}
			// the first entry is always the default storage path
			result[0] = defaultStoragePath;
			return result;
		}
		return new String[] {defaultStoragePath};
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static ArrayList<File> getFilesDirsProxy(Context context) {
		// getExternalFilesDirs can hold null entries for unavailable volumes; those and empty
		// paths are dropped.
		File[] files = context.getExternalFilesDirs("videos");
		ArrayList<File> result = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null && !TextUtils.isEmpty(files[i].getAbsolutePath())) {
				result.add(files[i]);
			}
		}
		return result;
	}
	
	/**
	 * When Utils.api19() is true, the app-specific external "videos" directory is preferred; if
	 * that is null, or on the other branch, the hidden folder from getFilePath is used.
	 */
	public static String getDefaultStoragePathForVideo(Context context) throws DirNotCreatedException {
		if (Utils.api19()) {
			File f = context.getExternalFilesDir("videos");
			if (f != null) {
				return f.getAbsolutePath();
			} else {
				return getFilePath(".camonroad");
			}
		} else {
			return getFilePath(".camonroad");
		}
	}
	
	/**
	 * Same as the video default but with a "photo" subdirectory; on fallback photos and videos
	 * share the same hidden folder.
	 */
	public static String getDefaultStoragePathForPhoto(Context context) throws DirNotCreatedException {
		if (Utils.api19()) {
			File f = context.getExternalFilesDir("photo");
			if (f != null) {
				return f.getAbsolutePath();
			} else {
				return getFilePath(".camonroad");
			}
		} else {
			return getFilePath(".camonroad");
		}
	}	

	/**
	 * Uses shared external storage when mounted, otherwise the app data directory; mkdirs also
	 * creates parents, and a failure throws DirNotCreatedException.
	 */
	public static String getFilePath(String dirName)
			throws DirNotCreatedException {

		File mediaStorageDir;
		if (isSDMounted()) {
			mediaStorageDir = new File(Environment.getExternalStorageDirectory(), dirName);
		} else {
			mediaStorageDir = new File(MyApplication.getAppContext().getFilesDir().getParentFile().getPath(), dirName);
		}

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				throw new DirNotCreatedException();
			}
		}

		return mediaStorageDir.getPath();
	}

	/**
	 * Sums the on-disk lengths of files named by VideoSD rows; rows whose file is gone add
	 * nothing. A database failure caches 0, and an exception on one row stops the scan and caches
	 * the partial sum, which is returned until a refresh or onVideoDirChanged.
	 */
	private static double getVideoDirSize(Context context, boolean refresh) {
		
		if (refresh || VIDEO_DIR_SIZE == -1) {
			
			List<VideoSD> videos;
			try {
				videos = DBHelperFactory.GetHelper(context).getVideoSDDAO().queryForAll();
			} catch (Exception e) {
				return VIDEO_DIR_SIZE = 0;
			}
			
			double size = 0;
			for (VideoSD video : videos) {
				try {
					File f = new File(video.getVideo());
					if (f.exists()) {
						size += f.length();
					}
				} catch (Exception e) {
					return VIDEO_DIR_SIZE = size;
				}
			}
			return VIDEO_DIR_SIZE = size;
		} else {
			return VIDEO_DIR_SIZE;
		}
	}
	
	/**
	 * Free space, in gigabytes, on the volume holding the current video directory.
	 */
	public static double getFreeSpace(Context context) throws DirNotCreatedException {
		return getFreeSpace(getLocalFilePathForVideo(context));
	}

	//return Gb
	public static double getFreeSpace(String dir) {
		StatFs statFs = new StatFs(dir);
		double availableBytes;
		if (Utils.api18()) {
			availableBytes = statFs.getAvailableBytes();
		} else {
			// Both factors are cast to double before multiplying, so large volumes do not overflow
			// int arithmetic.
			availableBytes = (double) statFs.getAvailableBlocks() * (double) statFs.getBlockSize();
		}
		// Divides by 2^30, so 2147483648 available bytes reports 2.0.
		double GB = 1024 * 1024 * 1024;
		return availableBytes / GB;
	}

	public static boolean isSDMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}
	
	/**
	 * Holds one moment as separate date and time strings plus the Date; getTimeStamp joins the two
	 * strings with an underscore.
	 */
	public static class MyDate {
		public String date;
		public String time;
		public Date fullDate;
		public String getTimeStamp() {
			return date + "_" + time;
		}
	}
	
	/**
	 * Uses the default locale and time zone; the time string contains colons, which
	 * getOutputMediaFile replaces.
	 */
	public static MyDate timestamp() {
		MyDate myData = new MyDate();
		Date date = new Date();
		myData.date = new SimpleDateFormat("dd.MM.yyyy")
				.format(date);
		myData.time = new SimpleDateFormat("HH:mm:ss")
				.format(date);
		myData.fullDate = date;
		return myData;
	}
	
	/**
	 * Reads the duration metadata in milliseconds; on any failure, such as a missing file or
	 * absent key, the duration stays 0, and the retriever is released in finally either way.
	 */
	public static int getMediaFileDuration(String path) {
		if (Build.VERSION.SDK_INT >= 10) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			long file_duration = 0;
			try {
				retriever.setDataSource(path);
				String time = retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				file_duration = Long.parseLong(time);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Yields whole seconds, truncated: 65432 ms gives 65.
			return (int) file_duration / 1000;
		} else {
			return 0;
		}
	}

	//return Gb
	public static double getUsedSpace(Context context, boolean updateFirst) {
		return getVideoDirSize(context, updateFirst) / (1024 * 1024 * 1024);
	}

	/**
	 * Whether the delete succeeded is not checked.
	 */
	public static void delete(String path) {
		File tempFile = new File(path);
		if (tempFile.exists()) {
			tempFile.delete();
		}
	}

	/**
	 * Moves a file. Tries a rename first and falls back to copying the
	 * contents and deleting the source.
	 * @param source source file
	 * @param destination destination file
	 * @throws IOException if unable to move file
	 */
	public static void  move(File source, File destination) throws IOException {
		// is there a quick way to move a file?
		if(!source.renameTo(destination)){
			// renameTo can fail, for example across file systems, so the bytes are copied instead.
			// If the source then cannot be deleted, the copy is removed so only one file remains,
			// and the IOException names whichever file could not be deleted.
			copy(source, destination);
			if(!source.delete()){
				if(!destination.delete()){
					throw new IOException("Unable to delete " + destination);
				}
				throw new IOException("Unable to delete " + source);
			}
		}
	}
	
	/**
	 * Copy the contents of one file into another.
	 * @param source source file
	 * @param destination destination file
	 * @throws IOException if a file I/O error occurs
	 */
	private static void copy(File source, File destination) throws IOException {
		// Streams in 1 KB chunks; the nested finally blocks close the output before the input, and
		// the input is closed even if opening the output throws.
		FileInputStream input = new FileInputStream(source);
		try {
			FileOutputStream output = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = input.read(buffer)) != -1){
					output.write(buffer, 0, bytesRead);
				}

				output.flush();
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
	}
}
