/*
 * Static helpers for file paths: taking the extension or name of a path, and joining parts with
 * the platform separator after turning both slash kinds into it.
 */
package jp.velvofen.bean;

import java.io.File;

public class PathUtils {

	/**
	 * Read once from the system property when the class loads; join uses it for output and for
	 * finding trailing separators.
	 */
	public static String fileSeparator = System.getProperty("file.separator");
	
	/**
	 * ファイルパスから拡張子を返しにゃあ。
	 * @param filePath
	 * @return String
	 */
	public static String getExtension(String filePath) {
		if (filePath == null) {
			return "";
		}
		File file = new File(filePath);
		String fileName = file.getName();
		int dot = fileName.lastIndexOf(".");
		// A name starting with its only dot, such as ".profile", gets no extension; "a/b.tar.gz"
		// gives ".gz", dot included.
		if (dot == 0) {
			return "";
		} else if( dot != -1 ) {
			return fileName.substring(dot);
		} else {
			return "";
		}
	}
	
	/**
	 * 引数で渡されたパスを接続してファイルパスにして返すにゃあ。
	 * @param paths
	 * @return String
	 */
	public static String join(final String ...paths) {
		StringBuilder result=new StringBuilder();
		String sep=fileSeparator;
		// replaceAll treats a backslash in the replacement as an escape, so a backslash separator
		// must be doubled to insert one literally.
		if(sep.equals("\\")) sep="\\\\";
		
		int maxLen = paths.length;

		if(maxLen==0){
			return "";
		}
		
		int i;
		
		// Handles every part except the last; null and empty parts are skipped, which also keeps
		// substring below from running on an empty string.
		for(i=0;i<maxLen-1;i++){
			if(paths[i]==null) continue;
			if(paths[i].equals("")) continue;
			// With "/" as separator, "a/" stays "a/", then the trailing separator is dropped to
			// "a"; a later part "b\c" becomes "b/c", giving "a/b/c".
			String temp = paths[i].replaceAll("\\/", sep).replaceAll("\\\\",sep);
			// Only one trailing separator is removed, so "a//" leaves "a/" and the result holds a
			// doubled separator.
			if(temp.substring(temp.length()-1, temp.length()).equals(fileSeparator)){
				temp=temp.substring(0,temp.length()-1);
			}
			result.append(temp);
			result.append(fileSeparator);
		}

		// An empty or missing last part adds nothing after the separator.
		if(paths[i]==null || paths[i].equals("")) return result.toString();
		// The last part is normalised like the others but gets no separator after it.
		String temp = paths[i].replaceAll("\\/", sep).replaceAll("\\\\",sep);
		if(temp.substring(temp.length()-1, temp.length()).equals(fileSeparator)){
			temp=temp.substring(0,temp.length()-1);
		}
		
		result.append(temp);
		
		return result.toString();
	}
	
	/**
	 * ファイルパスからファイル名のみを取り出すにゃあ。
	 * @param filePath
	 * @return String
	 */
	public static String getFileName(String filePath) {
		if (filePath == null) {
			return "";
		}
		File file = new File(filePath);
		return file.getName();
	}
}
