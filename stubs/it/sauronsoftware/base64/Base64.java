/*
 * Stand-in for javabase64 1.3.1 (it.sauronsoftware.base64.Base64), which BugHttpClient.Base64
 * extends and which no package registry reachable here serves. It holds only the members that
 * BugHttpClient.Base64 calls and hands the work on to java.util.Base64.
 */
package it.sauronsoftware.base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Base64 {

	public Base64() {
	}

	public static String encode(String string) {
		return new String(encode(string.getBytes()));
	}

	public static String encode(String string, String charset) {
		try {
			return new String(encode(string.getBytes(charset)), charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported charset: " + charset, e);
		}
	}

	public static String decode(String string) {
		return new String(decode(string.getBytes()));
	}

	public static String decode(String string, String charset) {
		try {
			return new String(decode(string.getBytes(charset)), charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported charset: " + charset, e);
		}
	}

	public static byte[] encode(byte[] bytes) {
		return encode(bytes, 0);
	}

	/**
	 * Breaks the text with CRLF every lineLength characters; 0 or less gives one line.
	 */
	public static byte[] encode(byte[] bytes, int lineLength) {
		byte[] encoded = java.util.Base64.getEncoder().encode(bytes);
		if (lineLength <= 0 || encoded.length <= lineLength) {
			return encoded;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < encoded.length; i += lineLength) {
			if (i > 0) {
				out.write('\r');
				out.write('\n');
			}
			out.write(encoded, i, Math.min(lineLength, encoded.length - i));
		}
		return out.toByteArray();
	}

	/**
	 * Line breaks and other characters outside the alphabet are passed over.
	 */
	public static byte[] decode(byte[] bytes) {
		try {
			return java.util.Base64.getMimeDecoder().decode(bytes);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Invalid Base64 data", e);
		}
	}

	public static void encode(InputStream source, OutputStream target) throws IOException {
		encode(source, target, 0);
	}

	public static void encode(InputStream source, OutputStream target, int lineLength) throws IOException {
		target.write(encode(source.readAllBytes(), lineLength));
		target.flush();
	}

	public static void decode(InputStream source, OutputStream target) throws IOException {
		try {
			target.write(decode(source.readAllBytes()));
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage(), e);
		}
		target.flush();
	}

	public static void encode(File source, File target) throws IOException {
		encode(source, target, 0);
	}

	public static void encode(File source, File target, int lineLength) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			encode(in, out, lineLength);
		}
	}

	public static void decode(File source, File target) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			decode(in, out);
		}
	}
}
