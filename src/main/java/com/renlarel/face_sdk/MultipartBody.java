/*
 * Holds a multipart/form-data request body in memory. The constructor picks a random 30-character
 * boundary from a static 64-character alphabet, and buildPartHeader produces the
 * Content-Disposition line for each part. Bytes gather in the shared body stream. contentLength
 * and content each copy its current bytes, so they reflect only what was written before the call.
 */
package com.renlarel.face_sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

public class MultipartBody implements MessageEntity {

	public static final char[] BOUNDARY_CHARS;
    public String boundary = null;
    public ByteArrayOutputStream body = new ByteArrayOutputStream();

    public final byte[] binaryHeader = "Content-Transfer-Encoding: binary\r\n\r\n".getBytes();
    @SuppressWarnings("unused")
	private final byte[] _8bitHeader = "Content-Transfer-Encoding: 8bit\r\n\r\n".getBytes();

	public MultipartBody() {
		boundary = generateBoundary();
	}

    @Override
    public long contentLength(){
        return body.toByteArray().length;
    }

    @Override
    public InputStream content(){
    	return new ByteArrayInputStream(body.toByteArray());
    }

    @Override
    public void close() {
    }

	public final byte[] buildPartHeader(String name, String filePath){
		StringBuilder sb = new StringBuilder();
		sb.append("Content-Disposition: form-data; name=\"" + name + "\"");
		// The filename attribute is added only for a non-null, non-empty path. For example, name
		// img and path a.jpg give Content-Disposition: form-data; name="img"; filename="a.jpg"
		// followed by CRLF.
		if(!(filePath == null || "".equals(filePath))){
			sb.append("; filename=\"" + filePath + "\"");
		}
		sb.append("\r\n");
		// getBytes encodes with the platform default charset.
		return sb.toString().getBytes();
	}

	public final String generateBoundary() {
		StringBuffer buffer = new StringBuffer();
		// Each of the 30 characters is drawn independently, with a new Random created for every
		// call.
		Random rand = new Random();
		int count = 30;
		for (int i = 0; i < count; i++) {
			buffer.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
		}
		return buffer.toString();
	}

	static {
		// Builds the alphabet from '-', '_', the digits 1 to 9 and then 0, a to z, and A to Z,
		// which gives 1+1+9+1+26+26 = 64 characters.
		StringBuffer buffer = new StringBuffer();
		for (char c = '-'; c <= '-'; c++) {
			buffer.append(c);
		}
		for (char c = '_'; c <= '_'; c++) {
			buffer.append(c);
		}
		for (char c = '1'; c <= '9'; c++) {
			buffer.append(c);
		}
		for (char c = '0'; c <= '0'; c++) {
			buffer.append(c);
		}
		for (char c = 'a'; c <= 'z'; c++) {
			buffer.append(c);
		}
		for (char c = 'A'; c <= 'Z'; c++) {
			buffer.append(c);
		}
		BOUNDARY_CHARS = buffer.toString().toCharArray();
	}
}
