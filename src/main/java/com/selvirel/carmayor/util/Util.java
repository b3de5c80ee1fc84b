/*
 * Provides stream helpers: Base64-encoding a file or stream, copying one stream into another with
 * optional closing, and deep-copying an object through Java serialization. The Base64 and clone
 * helpers print their errors and return "" or null instead of throwing, while copyFile passes
 * IOException on to the caller.
 */
package com.selvirel.carmayor.util;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class Util {

	/**
	 * Opens the file and hands the stream to the InputStream overload; a missing file returns "".
	 */
	public static String getBase64(File file) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			return getBase64(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	public static String getBase64(InputStream is) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BufferedInputStream bs = null;

		byte[] buffer = new byte[4096];
		int len = 0;
		try {
			bs = new BufferedInputStream(is);
			while ((len = bs.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, len);
			}
			// NO_WRAP gives a single line with no line breaks inserted.
			return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the buffered wrapper also closes the caller's stream.
			if (bs != null) {
				try {
					bs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return "";
	}

	/**
	 * By default the input stays open and the output is closed.
	 */
	public static void copyFile(InputStream is, OutputStream os)
			throws IOException {
		copyFile(is, os, false);
	}

	public static void copyFile(InputStream is, OutputStream os, boolean closeIs)
			throws IOException {
		copyFile(is, os, closeIs, true);
	}

	public static void copyFile(InputStream is, OutputStream os,
			boolean closeIs, boolean closeOS) throws IOException {
		byte[] buf = new byte[8192];
		int len = 0;
		while ((len = is.read(buf, 0, buf.length)) != -1) {
			os.write(buf, 0, len);
		}
		// Flushes before any close, so buffered bytes reach the stream even when closeOS is false.
		os.flush();
		if (closeOS) {
			os.close();
		}
		if (closeIs) {
			is.close();
		}
	}

	/**
	 * Serializes src to bytes and reads it back as an independent copy. Every object reachable
	 * from src must be Serializable; otherwise the IOException is printed and null is returned.
	 */
	public static <T> T clone(T src) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(src);

			ByteArrayInputStream bis = new ByteArrayInputStream(
					bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			return (T) ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
