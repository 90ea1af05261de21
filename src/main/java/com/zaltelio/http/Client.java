/*
 * Sends one HTTP request per execute call over a plain, TLS or proxied socket, then parses the
 * status line and headers into a Response whose body stream handles length, chunking and gzip or
 * deflate. Idle connections handed back through addSocket wait in mSockets, guarded by locking on
 * that list, and execute takes one whose remote address and port match the resolved target before
 * opening a new one. A ReuseRunnable thread, started by addSocket whenever none is running, closes
 * and drops entries that are closed or older than reusetimeout. Any failure inside execute closes
 * the socket and yields a Response with code 0 whose body is the error's stack trace.
 */
package com.zaltelio.http;

import com.zaltelio.utils.MethodUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Client{
	/**
	 * When false, addSocket stores nothing, execute skips the pool and always marks the connection
	 * to close, and the reaper closes and empties the pool on its next pass.
	 */
	private boolean socketReuse=true;
	/**
	 * Age in milliseconds, counted from addSocket, after which a pooled socket is closed and
	 * dropped; with 10000, a socket added at t=0 goes at the first check after t=10000.
	 */
	private int reusetimeout=10000;
	private int connectTimeout=2000;
	/**
	 * SO_TIMEOUT applied to each new socket; a negative value leaves the socket's default.
	 */
	private int timeout=3000;
	/**
	 * Handed to the body streams rather than set on the socket.
	 */
	private int readtimeout=2000;
	private int dnstimeout=2000;
	/**
	 * Send and receive buffer size set on each new socket, 1 MiB by default.
	 */
	private int bufferSize=1024*1024;
	private SocketFactory mSocketFactory;
	private SSLSocketFactory mSSLSocketFactory;
	private HostnameVerifier mHostnameVerifier;
	private DnsParser dnsparser;
	/**
	 * Idle connections waiting for reuse; the list is also the lock that guards itself and
	 * reuseListener.
	 */
	private ArrayList<SocketData> mSockets=new ArrayList<SocketData>();
	/**
	 * Non-null while a reaper thread is meant to run; set and cleared only under the mSockets
	 * lock.
	 */
	private Runnable reuseListener;
	{
		dnsparser=DefaultDnsParser.getDefault();
		mSocketFactory=SocketFactory.getDefault();
		// Tries a fresh TLS context with the default key managers, trust managers and random
		// source; if that fails, the platform's default factory is used.
		try {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, null, null);
			mSSLSocketFactory=sslcontext.getSocketFactory();
		} catch(Throwable e) {
			mSSLSocketFactory=(SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		// Checked after each TLS handshake; setting null skips the check.
		mHostnameVerifier=HttpsURLConnection.getDefaultHostnameVerifier();
	}
	/**
	 * Its only caller holds the mSockets lock, so the check and the start cannot race with the
	 * reaper clearing the field.
	 */
	private void initListener(){
		if(reuseListener==null){
			reuseListener=new ReuseRunnable();
			new Thread(reuseListener).start();
		}
	}
	class ReuseRunnable implements Runnable{
		public void run(){
			// Runs every 500 ms. It exits when reuse is switched off, closing and clearing the pool,
			// or when the pool becomes empty, so the next addSocket starts a new thread.
			while(true){
				try{
					synchronized(mSockets){
						if(!socketReuse){
							for(SocketData data:mSockets){
								try{
									data.getSocket().close();
								}catch(Throwable e){};
							}
							mSockets.clear();
							reuseListener=null;
							break;
						}
						Iterator<SocketData> it=mSockets.iterator();
						while(it.hasNext()){
							SocketData data=it.next();
							try{
								Socket socket=data.getSocket();
								// An entry survives a pass only if it is open, connected and
								// younger than reusetimeout.
								if(socket.isClosed()
									||!socket.isConnected()
									||System.currentTimeMillis()-data.getTime()>reusetimeout){
									it.remove();
									if(socket.isClosed()){ 
									}else{
										try{
											socket.close(); 
										}catch(Throwable e){};
									}
								}
							}catch(Throwable e){
								
							}
						}
						if(mSockets.size()==0){
							reuseListener=null;
							break;
						}
					}
					// Sleeping outside the lock lets execute and addSocket use the pool between
					// passes; exceptions, interruption included, are swallowed and the loop goes
					// on.
					Thread.sleep(500);
				}catch(Throwable e){
					
				}
			}
		}
	}
	/**
	 * Returns an idle socket to the pool with a fresh timestamp, first pruning stale entries by
	 * the reaper's rule; with reuse off it returns at once and leaves the socket to the caller.
	 * The same socket added twice is stored twice.
	 */
	public void addSocket(Socket socket){
		if(!socketReuse){
			return;
		}
		synchronized(mSockets){
			Iterator<SocketData> it=mSockets.iterator();
			while(it.hasNext()){
				SocketData data=it.next();
				if(data.getSocket().isClosed()
					||!data.getSocket().isConnected()
					||System.currentTimeMillis()-data.getTime()>reusetimeout){
					it.remove();
					try{
						data.getSocket().close();
					}catch(Throwable e){};
				}
			}
			mSockets.add(new SocketData(socket));
			initListener();	
		}
	}
	/**
	 * Age counts from when the socket entered the pool, not from its last use.
	 */
	private class SocketData{
		public SocketData(Socket socket){
			this.socket=socket;
			this.time=System.currentTimeMillis();
		}
		private Socket socket;
		private long time;
		public Socket getSocket(){
			return socket;
		}
		public long getTime(){
			return time;
		}
	}
	public void setDnsParser(DnsParser parser){
		dnsparser=parser;
	}
	public DnsParser getDnsParser(){
		return dnsparser;
	}
	/**
	 * Takes effect for later execute calls; sockets already pooled are closed by the reaper's next
	 * pass.
	 */
	public void setSocketReuse(boolean socketreuse){
		socketReuse=socketreuse;
	}
	public boolean isSocketReuse(){
		return socketReuse;
	}
	public void setReuseTimeout(int reusetimeout){
		this.reusetimeout=reusetimeout;
	}
	public int getReuseTimeout(){
		return reusetimeout;
	}
	public void setConnectTimeout(int connecttimeout){
		this.connectTimeout=connecttimeout; 
	}
	public int getConnectTimeout(){
		return connectTimeout;
	}
	/**
	 * Only sockets created after this call get the new value; pooled ones keep theirs.
	 */
	public void setTimeout(int soTimeout){
		this.timeout=soTimeout;
	}
	public int getTimeout(){
		return timeout;
	}
	public void setReadTimeout(int readtimeout){
		this.readtimeout=readtimeout;
	}
	public int getReadTimeout(){
		return readtimeout;
	}
	/**
	* 设置dns超时时间
	*/
	public void setDnsTimeout(int dnstimeout){
		this.dnstimeout=dnstimeout;
	}
	public int getDnsTimeout(){
		return dnstimeout;
	}
	/**
	* 设置传输的缓冲区大小
	* 0取消设置，交由系统控制
	*/
	public void setBufferSize(int size){
		// Any value of 0 or below skips the buffer settings, not just 0.
		bufferSize=size;
	}
	public int getBufferSize(){
		return bufferSize;
	}
	/**
	 * Takes a matching pooled socket or opens one, tunnelling with CONNECT for TLS through a
	 * proxy, writes the request, reads the status line and headers and decides whether the
	 * connection may stay open. Every throwable is caught, so callers always get a Response and
	 * must check its code.
	 */
	public Response execute(HttpMethod method){
		Socket socket = null;
		OutputStream bos = null;
		try{
			// Pooled sockets are matched by the target's address alone, so a request through a
			// proxy always opens its own connection.
			if(socketReuse&&method.getProxy()==null){
				synchronized(mSockets){
					Iterator<SocketData> it=mSockets.iterator();
					while(it.hasNext()){
						SocketData data=it.next();
						Socket s=data.getSocket();
						InetAddress address=s.getInetAddress();
						// The target is resolved once for each pooled socket examined, each lookup
						// bounded by dnstimeout; a failed lookup ends the call in the error
						// response.
						InetAddress daddress=getDnsParser().getByName(method.getHost(),dnstimeout);
						if(address.getHostAddress().equals(daddress.getHostAddress())
							&&s.getPort()==method.getPort()&&!s.isClosed()&&s.isConnected()){
							socket=s;
							// Taken out of the pool so no other execute call can use it at the
							// same time.
							it.remove();
							break;
						}
					}
				}
			}
			if(socket==null){
				if(method.getProxy()!=null){
					HttpProxy proxy=method.getProxy();
					socket=mSocketFactory.createSocket();
					socket.setKeepAlive(true);
					// Connects to the proxy's resolved address, not the target's.
					socket.connect(new InetSocketAddress(getDnsParser().getByName(proxy.getHost(),dnstimeout).getHostAddress(),proxy.getPort()), connectTimeout);
					if(timeout>=0){ 
						socket.setSoTimeout(timeout);
					}
					if(bufferSize>0){
						socket.setSendBufferSize(bufferSize);
						socket.setReceiveBufferSize(bufferSize);
					}
					bos = new BugOutputStream(socket);
					if(method.isSSL()){
						// Opens a tunnel; host example.org and port 443 send CONNECT
						// example.org:443 HTTP/1.1 followed by an empty line.
						bos.write(String.format("CONNECT %s:%s HTTP/1.1\r\n\r\n",method.getHost(),method.getPort()).getBytes());
						String line=new String(readLine(socket));
						// The status is the second space-separated token: HTTP/1.1 200 Connection
						// established gives 200; anything else throws and ends in the error
						// response.
						int stat=Integer.parseInt(line.split(" ")[1]);
						if(stat!=200){
							throw new Throwable("Connection fails");
						}
						// The proxy's remaining reply headers are read and dropped up to the blank
						// line.
						while(true){
							line=new String(readLine(socket));
							if(line.trim().isEmpty()){
								break;
							}
						}
						// TLS runs over the tunnel; autoClose true means closing the TLS socket
						// also closes the proxy socket.
						socket=mSSLSocketFactory.createSocket(socket,method.getHost(),method.getPort(),true);
						socket.setKeepAlive(true);
						if(timeout>=0){ 
							socket.setSoTimeout(timeout);
						}
						if(bufferSize>0){
							socket.setSendBufferSize(bufferSize);
							socket.setReceiveBufferSize(bufferSize);
						}
						try{
							// Called by reflection; any failure is ignored and the connection
							// proceeds.
							MethodUtils.callMethod(socket,"setHostname", new Class[]{String.class},new Object[]{method.getHost()});
						}catch(Throwable e){
							
						}
						if(mHostnameVerifier!=null){
							if(socket instanceof SSLSocket){
								// getSession completes the handshake if needed; a host that fails
								// verification closes the socket and ends in the error response.
								if(!mHostnameVerifier.verify(method.getHost(),((SSLSocket)socket).getSession())){
									socket.close();
									throw new Throwable("was not verified");
								}
							}
						}
					}
				}else{
					if(method.isSSL()){
						socket=mSSLSocketFactory.createSocket();
					}else{
						socket=mSocketFactory.createSocket();
					}
					socket.setKeepAlive(true);
					// The host is resolved through the DnsParser and the socket connects to the
					// bare address, so verification below uses method.getHost() rather than
					// anything the socket knows.
					socket.connect(new InetSocketAddress(getDnsParser().getByName(method.getHost(),dnstimeout).getHostAddress(),method.getPort()), connectTimeout);
					if(timeout>=0){ 
						socket.setSoTimeout(timeout);
					}
					if(bufferSize>0){
						socket.setSendBufferSize(bufferSize);
						socket.setReceiveBufferSize(bufferSize);
					}
					if(method.isSSL()){
						try{
							MethodUtils.callMethod(socket,"setHostname", new Class[]{String.class},new Object[]{method.getHost()});
						}catch(Throwable e){}
					}
					// Same check as the tunnel path; it applies only when the factory returned an
					// SSLSocket.
					if(mHostnameVerifier!=null){
						if(socket instanceof SSLSocket){
							if(!mHostnameVerifier.verify(method.getHost(),((SSLSocket)socket).getSession())){
								socket.close();
								throw new Throwable("was not verified");
							}
						}
					}
				}
			}
			// A new stream over the final socket, which in the tunnel case is the TLS socket
			// rather than the proxy socket used for CONNECT.
			bos = new BugOutputStream(socket);
			method.setClient(this);
			method.setSocket(socket);
			// Content-Length is rebuilt on every call: removed, then added from the entity's
			// length after init, so init is where the length must be set.
			method.removeHeaders("Content-Length");
			Entity entity=method.getEntity();
			if(entity!=null){
				entity.setMethod(method);
				entity.init(method);
				long length=entity.getLength();
				method.addHeader("Content-Length",String.valueOf(length));
			}
			// Headers go out and are flushed before the entity streams its own body.
			bos.write(method.getData());
			bos.flush();
			if(entity!=null){
				entity.writeData(bos);
			}
			bos.flush();
			String first = "";
			// Blank lines before the status line are skipped. If the peer closes, readLine returns
			// an empty line and closes the socket, so the next call throws and the loop ends in
			// the error response.
			while(true){
				first = new String(readLine(socket)).trim();
				if(!first.isEmpty()){
					break;
				}
			}
			// HTTP/1.1 200 OK gives version HTTP/1.1, code 200 and message OK; HTTP/1.1 204 has no
			// second space, so j is -1, the code runs to the end and the message stays empty.
			int i = first.indexOf(" ");
			String version = first.substring(0, i);
			int j = first.indexOf(" ", i + 1);
			int code = Integer.parseInt(first.substring(i + 1, j > 0 ?j: first.length()));
			String message = "";
			if(j > 0)
			{
				message = first.substring(j + 1, first.length());
			}
			ArrayList<Header> headers = new ArrayList<Header>();
			boolean contentlength = false;
			long length = 0;
			boolean chunked = false;
			boolean connectioned = false;
			boolean close = true;
			while(true){
				first = new String(readLine(socket));
				first = first.trim();
				if(first.isEmpty()){
					break;
				}else{
					// Split at the first colon: Content-Type: text/html gives key Content-Type and
					// value text/html; a line without a colon makes substring throw.
					int k=first.indexOf(":");
					String key=first.substring(0,k);
					String value=first.substring(k+1,first.length());
					if(!value.isEmpty()){
						if(value.substring(0,1).equals(" ")){
							value=value.substring(1,value.length());
						}
						if(value.substring(value.length()-1,value.length()).equals("\r")){
							value=value.substring(0,value.length()-1);
						}
					}
					value=value.trim();
					headers.add(new Header(key, value));
					// A repeated Content-Length overwrites the earlier one; a non-numeric value
					// throws.
					if(key.equalsIgnoreCase("Content-Length")){
						contentlength = true;
						length = Long.parseLong(value);
					}
					if(key.equalsIgnoreCase("Transfer-Encoding")){
						// Matched case-sensitively, and only when chunked is the whole value.
						if(value.equals("chunked")){
							chunked = true;
						}
					}
					if(key.equalsIgnoreCase("Connection")){
						connectioned = true;
						// close starts true, so values other than close or Keep-Alive keep the
						// connection marked for closing.
						if(value.equalsIgnoreCase("close")){
							close = true;
						}else if(value.equalsIgnoreCase("Keep-Alive")){
							close = false;
						}
					}
				}
			}
			// A 204 or 304 response has no body, so none is waited for.
			if(code==204||code==304){
				contentlength=true;
				length=0;
			}
			if(!connectioned){
				// Without a Connection header, a response whose version matches
				// HttpVersion.HTTP_1_1 keeps the connection; any other version closes it.
				if(version.equalsIgnoreCase(HttpVersion.HTTP_1_1.toString())){
					close =false;
				}
			}
			close |= !socketReuse;
			InputStream stream=null;
			if(method.HavaOutput()){
				// The body stream gets the framing found above and whether the connection must
				// close afterwards.
				stream=new BugInputStream(this, socket, length, contentlength, chunked, close, readtimeout);
				for(int n=0;n<headers.size();n++){
					Header header=headers.get(n);
					if(header.getName().equalsIgnoreCase("Content-Encoding")){
						if(header.getValue().toLowerCase().contains("gzip")){
							// Decompression is added unless Content-Length is 0; only the first
							// Content-Encoding naming gzip or deflate is applied, and gzip wins
							// when one value names both.
							if((contentlength&&length>0)||chunked||(!contentlength&&!chunked)){
								stream=new BugGZIPInputStream((BugInputStream)stream, readtimeout);
							}
							break;
						}else if(header.getValue().toLowerCase().contains("deflate")){
							if((contentlength&&length>0)||chunked||(!contentlength&&!chunked)){
								stream=new BugInflaterInputStream((BugInputStream) stream, readtimeout);
							}
							break;
						}
					}
				}
			}else{
				// With no body to read, a keep-alive socket is left open here and is not put back
				// in the pool.
				if(close){
					if(!socket.isClosed()){
						socket.close();
					}
				}
			}
			return new Response(socket, version, code, message, headers, stream);
		}catch(Throwable e){
			// A socket taken from the pool is closed too, not returned.
			if(socket!=null){
				try{
					socket.close();
				}catch(Throwable e2){}
			}
			// Error responses carry no socket, code 0, an empty version and headers, and the error
			// text as the body.
			return new Response(null,"",0,"",new ArrayList<Header>(),new ByteArrayInputStream(readerror(e)));
		}
	}
	/**
	 * Builds the error body from a fixed prefix and the stack trace, or from the prefix and
	 * toString if writing the trace fails.
	 */
	private byte[] readerror(Throwable e){
		try{
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			baos.write("错误：".getBytes());
			e.printStackTrace(new PrintStream(baos));
			baos.close();
			return baos.toByteArray();
		}catch(Exception ex){
			return("错误："+e.toString()).getBytes();
		}
	}
	/**
	 * Reads single bytes straight from the socket so nothing past the line's LF is consumed before
	 * the body stream takes over. The LF is kept, and so is a CR before it, which is why callers
	 * trim. At end of stream it closes the socket and returns an empty array; a socket already
	 * closed or shut for input makes it throw.
	 */
	private byte[] readLine(Socket socket)throws Throwable{
		LinkedList<Byte> list=new LinkedList<Byte>();
		while(!(socket.isClosed()||socket.isInputShutdown())){
			int v=socket.getInputStream().read();
			if(v==-1){
				socket.close();
				return new byte[]{};
			}else if(v==10){
				list.add(new Byte((byte) v));
				byte[] values=new byte[list.size()];
				for(int i=0;i<list.size();i++){
					values[i]=list.get(i);
				}
				list.clear();
				return values;
			}else{
				list.add(new Byte((byte) v));
			}
		}
		socket.close();
		throw new IOException("Socket has been closed");
	}
	/**
	 * Used for direct plain connections and for the connection to a proxy.
	 */
	public void setSocketFactory(SocketFactory socketFactory){
		this.mSocketFactory=socketFactory;
	}
	public SocketFactory getSocketFactory(){
		return mSocketFactory;
	}
	/**
	 * Used for direct TLS connections and to layer TLS over a proxy tunnel.
	 */
	public void setSSLSocketFactory(SSLSocketFactory sslFactory){
		this.mSSLSocketFactory=sslFactory;
	}
	public SSLSocketFactory getSSLSocketFactory(){
		return mSSLSocketFactory;
	}
	/**
	 * null turns off host name verification for later connections.
	 */
	public void setHostnameVerifier(HostnameVerifier verify){
		this.mHostnameVerifier=verify;
	}
	public HostnameVerifier getHostnameVerifier(){
		return mHostnameVerifier;
	}

}
