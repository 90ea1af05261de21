package com.zaltelio.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A response body read straight from the socket and never past its end: exactly length bytes
 * with Content-Length, chunk by chunk when chunked, otherwise until the server closes. At the end
 * of the body a kept-alive socket goes back to the client's pool and any other is closed. A read
 * error, or close() before the end, closes the socket.
 */
public class BugInputStream extends InputStream{
	private Client client;
	private Socket socket;
	private InputStream in;
	private boolean contentlength;
	private boolean chunked;
	private boolean close;
	private boolean ended=false;
	private boolean firstChunk=true;
	/**
	 * Bytes left of the body with Content-Length, or of the current chunk.
	 */
	private long remaining;
	public BugInputStream(Client client,Socket socket,long length,boolean contentlength,boolean chunked,boolean close,int readtimeout) throws IOException{
		this.client=client;
		this.socket=socket;
		this.contentlength=contentlength;
		this.chunked=chunked;
		this.close=close;
		in=socket.getInputStream();
		// A negative timeout leaves the socket's current timeout as it is.
		if(readtimeout>=0){
			socket.setSoTimeout(readtimeout);
		}
		// Transfer-Encoding wins over Content-Length when a server sends both.
		remaining=chunked?0:length;
		// An empty Content-Length body ends at once, so the socket returns to the pool without any
		// read.
		if(contentlength&&!chunked&&length<=0){
			end();
		}
	}
	@Override
	public int read() throws IOException{
		byte[] one=new byte[1];
		// The & 0xFF maps a byte to 0..255, so a byte of 0xFF is not taken for the end.
		return read(one,0,1)==-1?-1:one[0]&0xFF;
	}
	@Override
	public int read(byte[] b,int off,int len) throws IOException{
		// Once ended, every read gives -1, so finish and close can be repeated.
		if(ended){
			return -1;
		}
		// A zero-length read returns 0 without touching the socket.
		if(len==0){
			return 0;
		}
		try{
			if(!chunked&&!contentlength){
				int n=in.read(b,off,len);
				if(n==-1){
					// A body ended by the server closing cannot leave the socket reusable.
					close=true;
					end();
				}
				return n;
			}
			if(chunked&&remaining==0&&!nextChunk()){
				end();
				return -1;
			}
			// The read is kept inside the chunk or the Content-Length, so the next response's
			// bytes stay in the socket; the cast is safe as the value is at most len.
			int n=in.read(b,off,(int)Math.min(len,remaining));
			if(n==-1){
				throw new EOFException("Unexpected end of body");
			}
			remaining-=n;
			// A chunked body ends only on the next read, at the size-0 chunk.
			if(!chunked&&remaining==0){
				end();
			}
			return n;
		}catch(IOException e){
			// A failed read closes the socket, so a half-read one is never pooled.
			close=true;
			end();
			throw e;
		}
	}
	/**
	 * Reads the next chunk-size line, after the CRLF that ends the previous chunk. The last chunk,
	 * of size 0, has its trailer lines read up to the blank line, and false is returned.
	 */
	private boolean nextChunk() throws IOException{
		if(!firstChunk){
			// This consumes the CRLF that follows the previous chunk's data.
			readLine();
		}
		firstChunk=false;
		String line=readLine();
		// Extensions after ";" are dropped, e.g. "1a;x=y" gives 26.
		int i=line.indexOf(";");
		remaining=Long.parseLong((i==-1?line:line.substring(0,i)).trim(),16);
		if(remaining>0){
			return true;
		}
		// Trailer headers are read and discarded.
		while(!readLine().isEmpty()){
		}
		return false;
	}
	private String readLine() throws IOException{
		StringBuilder builder=new StringBuilder();
		while(true){
			int c=in.read();
			if(c==-1){
				throw new EOFException("Unexpected end of chunk");
			}
			if(c=='\n'){
				// trim also drops the CR of the CRLF.
				return builder.toString().trim();
			}
			builder.append((char)c);
		}
	}
	/**
	 * Reads and drops whatever is left of the body, so that the socket is ended as at the end of
	 * the body.
	 */
	public void finish() throws IOException{
		byte[] buffer=new byte[4096];
		while(read(buffer,0,buffer.length)!=-1){
		}
	}
	private void end() throws IOException{
		if(ended){
			return;
		}
		ended=true;
		if(close){
			socket.close();
		}else{
			// A pooled socket waits for its next headers with the client's timeout again.
			if(client.getTimeout()>=0){
				socket.setSoTimeout(client.getTimeout());
			}
			client.addSocket(socket);
		}
	}
	@Override
	public void close() throws IOException{
		// Unread body bytes would be taken as the next response, so an early close closes the
		// socket.
		if(!ended){
			close=true;
			end();
		}
	}
}
