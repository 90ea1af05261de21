package com.zaltelio.http;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * A gzip-encoded body. At the end of the data the rest of the body is read, so its socket is
 * ended as an uncompressed body's is; close() closes the body stream.
 */
public class BugGZIPInputStream extends GZIPInputStream{
	private BugInputStream body;
	/**
	 * readtimeout is already in force on the body stream's reads.
	 */
	public BugGZIPInputStream(BugInputStream body,int readtimeout) throws IOException{
		// GZIPInputStream reads the gzip header here, so construction can block and fails on a
		// body that is not gzip.
		super(body);
		this.body=body;
	}
	@Override
	public int read(byte[] b,int off,int len) throws IOException{
		int n=super.read(b,off,len);
		if(n==-1){
			// Any bytes after the compressed data are dropped; a second finish is harmless because
			// the body stream returns -1.
			body.finish();
		}
		return n;
	}
}
