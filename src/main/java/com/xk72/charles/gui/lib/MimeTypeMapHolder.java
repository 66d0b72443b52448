/*
 * Lazily builds one MIME type map from a classpath resource on first request, then returns that
 * same instance.
 */
package com.xk72.charles.gui.lib;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;

public class MimeTypeMapHolder {
	private static MimetypesFileTypeMap fileTypeMap;

	public static FileTypeMap getFileTypeMap() {
		if(fileTypeMap == null) {
	    	fileTypeMap = new MimetypesFileTypeMap(Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/charles.maplocal.mime.types"));
		}
		return fileTypeMap;
	}
}
