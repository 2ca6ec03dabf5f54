/*
 * Plain holder of five string fields that describe an error, all of them null until set.
 */
package com.renlarel.face_sdk;

public class ErrorInfo {

	public String code;
	public String message;
	public String detail;
	public String source;
	public String title;
}
