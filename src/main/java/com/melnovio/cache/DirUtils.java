/*
 * Creates a directory path on demand.
 */
package com.melnovio.cache;

import java.io.File;

public class DirUtils {

	/**
	 * 确保目录在硬盘上真实存在，如果不存在，则创建
	 * 
	 * @param path
	 *            - 目录路径
	 * @return 如果路径不为空，并且该路径的目录已经存在或创建成功， 则返回true，其他返回false
	 */
	public static boolean ensureDirectory(String path) {
		if (path == null)
			return false;

		File folder = new File(path);
		if (folder.exists()) {
			return true;
		} else {
			// mkdirs also creates missing parent directories and returns false if creation fails.
			return folder.mkdirs();
		}
	}

}
