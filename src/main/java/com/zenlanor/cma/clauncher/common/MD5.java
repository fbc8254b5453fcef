/*
 * Hashes a file's bytes with MD5 and returns the digest as hex, reading in buffered chunks so
 * large files never sit in memory whole.
 */
package com.zenlanor.cma.clauncher.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * 计算文件的MD5值
	 * @return 小写十六进制字符串，读取失败时返回null
	 */
	public static String md5sum(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[Const.BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xff and formatting with %02x gives each signed byte exactly two
				// lowercase digits, e.g. -1 becomes ff and 10 becomes 0a, so 16 bytes give 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		// Reached only when the algorithm is unavailable or reading fails; finally has already
		// closed the stream.
		return null;
	}
}
