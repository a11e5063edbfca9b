/*
 * Maps URLs to files in the app's cache directory, named by the URL's hash code, and deletes files
 * older than a given age. The directory is fixed at construction; if it is null, getCacheFile
 * returns null and clearing does nothing.
 */
package com.torvaza;

import android.content.Context;

import java.io.File;

public class FileCache {

	private File cacheDir;
	private Context context;
	
	public FileCache(Context context){
		this.context = context;
		
		//Find the dir to save cached files
		cacheDir = context.getCacheDir();        
		if (cacheDir != null && !cacheDir.exists())
			cacheDir.mkdirs();
	}
	
	public File getCacheFile(String url){
		if( cacheDir != null ) {
	        String filename = String.valueOf(url.hashCode());
	        File f = new File(cacheDir, filename);
	        return f;
		}
		else {
			return null;
		}
        
	}
	
	public void clearOldFiles( int minutes )
	{
		try {
			if( cacheDir != null ) {
				File[] flist = cacheDir.listFiles();
				// For example, 60 minutes deletes files last modified more than 3,600,000 ms ago.
				long oldest = System.currentTimeMillis() - minutes * 60 * 1000;
				if( flist != null && flist.length > 0 ) {
					for( File f : flist ) {
						if( f.lastModified() < oldest ) {
							f.delete();
						}
					}
				}
			}
		} catch (Exception ex) {
			CrashReporter.getInstance( context ).reportException( ex, AdHelper.APP_CODE + ".FileCacheClear" );
		}
	}

}
