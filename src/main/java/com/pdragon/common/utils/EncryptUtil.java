/*
 * Computes a file's MD5 by streaming it through the digest in 8 KB chunks, then writes the 16-byte
 * result as 32 lowercase hex characters.
 */
package com.pdragon.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

	/**
	 * 计算文件的MD5
	 * @return 小写十六进制的MD5
	 */
	public static String getFileMD5String(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				md.update(buf, 0, len);
			}
		} finally {
			// Runs even when a read throws, so the file handle is released.
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			// Masking with 0xff keeps signed bytes non-negative, so byte -1 prints as ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
