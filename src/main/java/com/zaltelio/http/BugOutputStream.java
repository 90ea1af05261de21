package com.zaltelio.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Writes a request to its socket. Closing this stream leaves the socket open.
 */
public class BugOutputStream extends OutputStream{
	private OutputStream out;
	/**
	 * Writes and flushes go straight to the socket's stream; the inherited close does nothing.
	 */
	public BugOutputStream(Socket socket) throws IOException{
		out=socket.getOutputStream();
	}
	@Override
	public void write(int b) throws IOException{
		out.write(b);
	}
	@Override
	public void write(byte[] b,int off,int len) throws IOException{
		out.write(b,off,len);
	}
	@Override
	public void flush() throws IOException{
		out.flush();
	}
}
