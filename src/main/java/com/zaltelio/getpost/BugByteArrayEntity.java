/*
 * Sends a fixed byte array as a raw request body; init records the array's length, and writeData
 * writes it through a progress-reporting stream.
 */
package com.zaltelio.getpost;

import com.zaltelio.http.Entity;
import com.zaltelio.http.HttpMethod;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A raw body of the given bytes.
 */
public class BugByteArrayEntity extends Entity{
	private byte[] data;
	private ProgressListener listener;
	public BugByteArrayEntity(byte[] data,ProgressListener listener){
		this.data=data;
		this.listener=listener;
	}
	@Override
	public void init(HttpMethod request){
		setLength(data.length);
	}
	@Override
	public void writeData(OutputStream stream) throws IOException{
		// The listener may be null, and then nothing is reported.
		new ProgressOutputStream(stream,getLength(),listener).write(data);
	}
}
