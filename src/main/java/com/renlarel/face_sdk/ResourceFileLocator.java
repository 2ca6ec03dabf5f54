/*
 * Finds custom images and sounds by base name under a directory path read from LivenessPrefs, and
 * falls back to the app's drawable resources for images. The constructor walks that directory once
 * and caches every regular file in files. Each lookup then scans that list in order and returns
 * the first match. When the path is empty, files stays null and lookups skip the directory.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceFileLocator {

	public String packageName = null;
	public Context context;
	public String rootPath;
	public List<File> files;

	public ResourceFileLocator(Context context) {
		this.context = context.getApplicationContext();
		packageName = this.context.getPackageName();

		rootPath = LivenessPrefs.getResourcePath(context);
		if(PrefsStore.isEmpty(rootPath)){
			return ;
		}

		files= new ArrayList<>();
		collectFiles(new File(rootPath));
	}

	public final void collectFiles(File parent){
		try{
			// listFiles returns null for a path it cannot list, and the resulting exception is
			// swallowed. A failure inside one subdirectory therefore stops only that
			// subdirectory's walk, and files already collected are kept.
			File[] fs = parent.listFiles();
			for(File f : fs){
				if(f.isDirectory()){
					collectFiles(f);
				}
				if(f.isFile()){
					files.add(f);
				}
			}
		}catch (Throwable t){
		}
	}

	/**
	 * Prefers a file under rootPath with an image extension. If there is none, it looks up a
	 * drawable resource of the same name. Any failure, such as a name with no resource, yields
	 * null.
	 */
	public Drawable loadDrawable(String name){
		Drawable dr = null;
		try{
			if(!PrefsStore.isEmpty(rootPath)){
				String path = findFilePath(name, 1);
				if(!PrefsStore.isEmpty(path)){
					dr = Drawable.createFromPath(path);
					return dr;
				}
			}
			String defType = "drawable";
			int resId = context.getResources().getIdentifier(name, defType, packageName);
			dr = context.getResources().getDrawable(resId);
		}catch(Throwable t){
		}
		return dr;
	}

	/**
	 * Unlike loadDrawable, this has no resource fallback. It returns null unless rootPath holds a
	 * file with a sound extension.
	 */
	public Uri getSoundUri(String name){
		Uri uri = null;
		try{
			if(!PrefsStore.isEmpty(rootPath)){
				String path = findFilePath(name, 2);
				if(!PrefsStore.isEmpty(path)){
					uri = Uri.fromFile(new File(path));
					return uri;
				}
			}
		}catch(Throwable t){
		}
		return uri;
	}

	public final String findFilePath(String fileName, int fileType){
		try{
			for(File f : files){
				// Matches on the name followed by a dot. For bg, both bg.png and bg.large.png
				// qualify but bgx.png does not. Type 1 accepts image extensions, type 2 accepts
				// audio ones, and any other type matches nothing.
				if(f.getName().startsWith(fileName + ".")){
					if(fileType == 1){
						String ext = getFileExtension(f);
						if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png") ||
								ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("tiff") ||
								ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("svg")){
							return f.getPath();
						}
					}else if(fileType == 2){
						String ext = getFileExtension(f);
						if(ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("aiff") ||
								ext.equalsIgnoreCase("aac") || ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("flac") ||
								ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("wma") || ext.equalsIgnoreCase("au")){
							return f.getPath();
						}
					}
				}
			}
		}catch(Throwable t){
		}
		return null;
	}


	public static String getFileExtension(File f) {
		String ext = "";
		String fileName = f.getName();
		int i = fileName.lastIndexOf(".");
		// A name with no dot, or with only a leading dot such as .png, gives an empty extension.
		// a.b.jpg gives jpg.
		if (i != -1 && i != 0) {
			ext = fileName.substring(i + 1);
		}
		return ext;
	}
}
