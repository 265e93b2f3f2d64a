package com.melnovio.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	/**
	 * Each file is stored under its bare name, so two paths with the same name give duplicate
	 * entries. Missing files are skipped, and a file that fails to read is logged and skipped.
	 *
	 * @return false when the archive, or any file in it, could not be written
	 */
	public static boolean compress( String[] files, String destFile) {
		boolean compressed = true;
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream( new FileOutputStream(destFile));
			byte[] buffer = new byte[1024];

			for (String filePath : files) {
				File file = new File(filePath);
				if (!file.exists())
					continue;
				ZipEntry zipEntry = new ZipEntry(file.getName());
				try (BufferedInputStream input = new BufferedInputStream( new FileInputStream(file))) {
					zos.putNextEntry(zipEntry);
					int read = 0;
					while ((read = input.read(buffer, 0, buffer.length)) != -1) {
						zos.write(buffer, 0, read);
					}
					input.close();
					zos.closeEntry();
				} catch (IOException e) {
					Log.e("ZipUtils", "compress file failed:"+e.getMessage()+" file:"+filePath);
					compressed = false;
				}
			}
			// close() also runs in finally. A second close on a closed stream has no effect.
			zos.flush();
			zos.close();
		} catch (FileNotFoundException e) {
			Log.e("ZipUtils", e.getMessage());
			compressed = false;
		} catch (IOException e) {
			e.printStackTrace();
			compressed = false;
		}finally {
			if(zos!=null){
				try {
					zos.close();
				} catch (IOException e) {

				}
			}
		}
		return compressed;
	}
}
