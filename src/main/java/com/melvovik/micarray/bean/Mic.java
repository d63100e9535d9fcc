/*
 * Binds the micarray native library's calls that open, read and close the microphone.
 */
package com.melvovik.micarray.bean;

public class  Mic {

	static {
		System.loadLibrary("micarray");
	}
	public native void InitMic();
	
	public native byte[] ReadData();
	
	public native void CloseMic();
}
