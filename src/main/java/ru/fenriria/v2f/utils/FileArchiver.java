/*
 * Builds a ZIP archive from a queue of input sources, each with an entry name. Callers queue
 * sources with add, then call archive. archive rewrites the output file, copies the sources in
 * insertion order while reporting percentage progress, then empties the queue and re-arms the
 * instance. Sources are files on disk or raw app resources behind a common stream interface. abort
 * clears a flag that the copy loop checks, so copying stops and the file is deleted at the end of
 * the run.
 */
package ru.fenriria.v2f.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileArchiver {
	private static final String TAG = "FileArchiver";
	private File mArchive;
	/**
	 * Keyed by the source, so adding the same source object twice keeps one entry with the last
	 * name; the linked map preserves insertion order for archiving.
	 */
	private Map<FileResource, String> mFiles = new LinkedHashMap<>();
	// false after abort(): copying stops and the archive is discarded
	private boolean mSwitcher = true;
	
	public interface FileResource{
		InputStream getStream();
	}
	
	public static class DefaultFileResource implements FileResource{
		private File mFile;
		
		public DefaultFileResource(File file){
			mFile = file;
		}
		
		@Override
		public InputStream getStream() {
			// Returns null when the file cannot be opened; addToZipFile then skips this source
			// rather than failing the whole archive.
			FileInputStream result = null;
			try {
				result = new FileInputStream(mFile);
			} catch (Exception ignored) {
			}
			return result;
		}

		@Override
		public String toString() {
			return mFile.getAbsolutePath();
		}
		
	}
	
	public static class RawFileResource implements FileResource{
		private Context mContext;
		private int mId;
		
		public RawFileResource(Context context, int resourceId){
			mContext = context;
			mId = resourceId;
		}
		
		@Override
		public InputStream getStream() {
			return mContext.getResources().openRawResource(mId);
		}

		@Override
		public String toString() {
			return "raw:"+mId;
		}
		
	}
	
	public FileArchiver(File output){
		mArchive = output;
	}
	
	public void add(FileResource fileResource, String fileName){
		mFiles.put(fileResource, fileName);
	}
	
	public boolean isArchiveExist()	{
		return mArchive.exists();
	}
	
	public void clear(){
		mFiles.clear();
	}
	
	public void reset(){
		clear();
		mSwitcher = true;
	}
	
	public File getArchive(){
		return mArchive;
	}
	
	public void archive(ProgressListener progressListener){
		// Any older archive is removed first and the parent directory is created, so the output
		// stream can be opened at the path.
		deleteArchive();
		new File(mArchive.getParent()).mkdirs();

		ZipOutputStream zipFile = null;
		boolean success = true;
		try { 
			zipFile = new ZipOutputStream(new FileOutputStream(mArchive)); 
 
			int i = 0;
			for (Map.Entry<FileResource, String> entry : mFiles.entrySet()){
				addToZipFile(entry.getKey(), entry.getValue(), zipFile);
				// Progress is computed from the count of entries finished before the current one.
				// With 4 entries the calls are 0, 25, 50, 75, then 100 below; an empty queue
				// reports only 100.
				progressListener.onProgress(Math.round(i * 100f / mFiles.size()));
				i++;
			}
			progressListener.onProgress(100);
			zipFile.close();
		} catch(IOException e) { 
			e.printStackTrace();
			success = false;
		} finally {
			try{
				if (zipFile != null) {
					zipFile.close();
				}
			}catch (Exception e) {
				Log.w(TAG, "Unexpected exception while closing archive " + mArchive, e);
			}
		}
		// A failed or aborted run leaves no file behind.
		if (!success || !mSwitcher){
			deleteArchive();
		}
		// The next run starts with an empty queue and copying enabled, even after an abort.
		reset();
	}
	
	private void deleteArchive(){
		try{
			if (isArchiveExist()){
				mArchive.delete();
			}
		}catch (Exception e) {
			Log.w(TAG, "Unexpected exception while deleting archive " + mArchive, e);
		}
	}
	
	public void abort(){
		mSwitcher = false;
	}

	private void addToZipFile(FileResource filePath, String fileName, 
			ZipOutputStream zipStream) throws IOException {
		InputStream inputStream = null;
		try{
			inputStream = filePath.getStream();
			// Returning before putNextEntry means no entry is written for a source whose stream
			// could not be obtained.
			if (inputStream == null){
				Log.w(TAG, "File resource will be skipped, unable to retrieve input stream: "+filePath);
				return;
			}
			ZipEntry zipEntry = new ZipEntry(fileName);
			zipStream.putNextEntry(zipEntry);
	
			byte[] buffer = new byte[1024];
			int len;
			// read returns -1 at end of stream; the flag check lets abort end the entry early, and
			// the truncated data is removed by the delete at the end of archive.
			while ((len = inputStream.read(buffer)) >= 0 && mSwitcher) {
				zipStream.write(buffer, 0, len);
			}
	
			zipStream.closeEntry();
			inputStream.close();
		}finally{
			if (inputStream != null){
				try{
					inputStream.close();
				}catch (Exception e) {
					Log.w(TAG, "Unexpected exception while closing file " + filePath, e);
				}
			}
		}
	}
	
	public interface ProgressListener{
		
		void onProgress(int progress);
		
	}
	
}
