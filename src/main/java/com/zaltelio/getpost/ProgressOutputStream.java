package com.zaltelio.getpost;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes a body on in pieces of at most 8 KB and tells the listener, when there is one, the
 * count written after each piece.
 */
class ProgressOutputStream extends OutputStream{
	private OutputStream out;
	private long total;
	private long current=0;
	private ProgressListener listener;
	ProgressOutputStream(OutputStream out,long total,ProgressListener listener){
		this.out=out;
		this.total=total;
		this.listener=listener;
	}
	@Override
	public void write(int b) throws IOException{
		// A single byte is counted as 1.
		out.write(b);
		progress(1);
	}
	@Override
	public void write(byte[] b,int off,int len) throws IOException{
		while(len>0){
			// Pieces keep each report at most 8192 bytes apart, e.g. 20000 bytes report 8192,
			// 16384, 20000.
			int n=Math.min(len,8192);
			out.write(b,off,n);
			off+=n;
			len-=n;
			progress(n);
		}
	}
	/**
	 * close() is not overridden, so closing this stream leaves the wrapped stream open.
	 */
	@Override
	public void flush() throws IOException{
		out.flush();
	}
	private void progress(long n){
		current+=n;
		if(listener!=null){
			listener.onProgress(current,total);
		}
	}
}
