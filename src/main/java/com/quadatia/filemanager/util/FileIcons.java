/*
 * Maps file extensions and a few special keys to an icon made of a font file, a glyph string and a
 * color index, with a fallback icon for any unknown key. A static initializer fills the table
 * once, and iconFor reads it after lower-casing the key. Besides extensions such as ".jpg", the
 * keys include "directory", "last_directory", "usb" and the external storage directory path, read
 * when the class loads.
 */
package com.quadatia.filemanager.util;

import android.os.Environment;

import java.util.HashMap;

public class FileIcons {
	/**
	 * Holds one icon's values; colorIndex is stored as given and this class does not interpret it.
	 */
	public static class IconInfo {
		public String fontFile;
		public String glyph;
		public int colorIndex;
		IconInfo(String fontFile, String glyph, int colorIndex) {
			this.fontFile = fontFile;
			this.glyph = glyph;
			this.colorIndex = colorIndex;
		}
	}
	
	static final IconInfo defaultIcon   = new IconInfo("ionicons.ttf", "\uf318", 5); 
	
	static final HashMap<String, IconInfo> iconsByExtension = new HashMap<String, IconInfo>();
	static {
		IconInfo directory      = new IconInfo("ionicons.ttf", "\uf2e0", 4); 
		IconInfo lastDirectory  = new IconInfo("ionicons.ttf", "\uf38a", 4); 
		
		IconInfo text           = new IconInfo("ionicons.ttf", "\uf12e", 3); 
		
		IconInfo video          = new IconInfo("ionicons.ttf", "\uf389", 0);
		IconInfo image          = new IconInfo("ionicons.ttf", "\uf2e4", 1);
		IconInfo audio          = new IconInfo("ionicons.ttf", "\uf46c", 2);
		
		IconInfo archive        = new IconInfo("ionicons.ttf", "\uf2c9", 6);
		IconInfo doc            = new IconInfo("ionicons.ttf", "\uf12e", 7);
		IconInfo www            = new IconInfo("ionicons.ttf", "\uf38c", 8);
		
		IconInfo sdcard         = new IconInfo("ionicons.ttf", "\uf38f", 4);
		IconInfo usb            = new IconInfo("ionicons.ttf", "\uf2b8", 4);
		
		iconsByExtension.put("directory", directory);
		iconsByExtension.put("last_directory", lastDirectory); 
		iconsByExtension.put(".txt", text);
		
		iconsByExtension.put(".avi", video);
		iconsByExtension.put(".mp4", video);
		iconsByExtension.put(".mpg", video);
		iconsByExtension.put(".mpeg", video);
		iconsByExtension.put(".asf", video);
		iconsByExtension.put(".3gp", video);
		iconsByExtension.put(".flv", video);
		iconsByExtension.put(".ogg", video);
		iconsByExtension.put(".m4v", video);
		
		iconsByExtension.put(".jpg", image);
		iconsByExtension.put(".jpeg", image);
		iconsByExtension.put(".bmp", image);
		iconsByExtension.put(".png", image);
		iconsByExtension.put(".gif", image);
        iconsByExtension.put(".tiff", image);
		
		iconsByExtension.put(".zip", archive);
        iconsByExtension.put(".rar", archive);
		iconsByExtension.put(".pdf", doc);
		// This second put for ".txt" replaces the earlier one, so text files map to the doc icon
		// with color index 7.
		iconsByExtension.put(".txt", doc);
		iconsByExtension.put(".doc", doc);
		iconsByExtension.put(".docx", doc);
		iconsByExtension.put(".ppt", doc);
		iconsByExtension.put(".pptx", doc);
		iconsByExtension.put(".xls", doc);
		iconsByExtension.put(".xlsx", doc);
		
		iconsByExtension.put(".html", www);
		iconsByExtension.put(".htm", www);
		
		iconsByExtension.put(".mp3", audio);
		iconsByExtension.put(".wav", audio);
		iconsByExtension.put(".m4a", audio);
		
		// This key is the storage path as read once when the class initializes.
		iconsByExtension.put(Environment.getExternalStorageDirectory().getPath(), sdcard);
		iconsByExtension.put("usb", usb);
		
	};
	
    public static IconInfo iconFor(String extension) {
    	// A null extension throws NullPointerException here. Keys carry their leading dot, so
    	// ".JPG" matches ".jpg" but "JPG" does not.
    	extension = extension.toLowerCase();
    	IconInfo info = iconsByExtension.get(extension);
    	
    	if(info != null) {
    		return info;
    	} else {
    		return defaultIcon;
    	}
    }
}
