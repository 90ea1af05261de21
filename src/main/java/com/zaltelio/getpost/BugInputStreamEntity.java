/*
 * Streams a declared number of bytes from an InputStream as a raw request body, copying them
 * through an 8 KB buffer into a progress-reporting stream.
 */
package com.zaltelio.getpost;

import com.zaltelio.http.Entity;
import com.zaltelio.http.HttpMethod;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A raw body of the first length bytes of a stream. A stream that ends sooner fails the request.
 */
public class BugInputStreamEntity extends Entity{
	private InputStream input;
	private long length;
	private ProgressListener listener;
	public BugInputStreamEntity(InputStream input,long length,ProgressListener listener){
		this.input=input;
		this.length=length;
		this.listener=listener;
	}
	@Override
	public void init(HttpMethod request){
		setLength(length);
	}
	@Override
	public void writeData(OutputStream stream) throws IOException{
		OutputStream out=new ProgressOutputStream(stream,getLength(),listener);
		byte[] buffer=new byte[8192];
		long left=getLength();
		while(left>0){
			// Asks for no more than is left, so bytes past the declared length stay unread in the
			// input; for example, length 10000 reads 8192 and then 1808.
			int n=input.read(buffer,0,(int)Math.min(buffer.length,left));
			if(n==-1){
				throw new EOFException("The stream ended "+left+" bytes before its length");
			}
			out.write(buffer,0,n);
			left-=n;
		}
	}
}
