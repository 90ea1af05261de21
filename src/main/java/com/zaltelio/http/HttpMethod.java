package com.zaltelio.http;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request: the URL split into host, port and path, the headers in the order they were
 * added, and an optional body entity. getData gives the request line and headers to send.
 */
public abstract class HttpMethod{
	/**
	 * The groups are scheme, host, optional port digits, then path and query up to "#". Matching
	 * ignores case.
	 */
	private static final Pattern URL_PATTERN=Pattern.compile("^(https?)://([^/:?#]+)(?::(\\d+))?([^#]*)",Pattern.CASE_INSENSITIVE);
	private String method;
	private String url;
	private boolean ssl;
	private String host;
	private int port;
	private String path;
	private String charset="UTF-8";
	private HttpProxy proxy;
	private ArrayList<Header> mHeaders=new ArrayList<Header>();
	private Entity entity;
	private Client client;
	private Socket socket;
	/**
	 * Takes http and https URLs. The port defaults to 80 or 443, and an empty path becomes "/",
	 * so "http://a.b?x=1" asks for "/?x=1". Anything after "#" is not sent.
	 */
	public HttpMethod(String method,String url){
		Matcher m=URL_PATTERN.matcher(url.trim());
		// The ^ means the URL must begin with a scheme; find ignores anything the pattern does not
		// cover.
		if(!m.find()){
			throw new IllegalArgumentException("Unsupported URL: "+url);
		}
		this.method=method;
		this.url=url.trim();
		ssl=m.group(1).equalsIgnoreCase("https");
		host=m.group(2);
		// A port too large for an int throws NumberFormatException.
		port=m.group(3)!=null?Integer.parseInt(m.group(3)):ssl?443:80;
		path=m.group(4);
		if(path.isEmpty()||path.startsWith("?")){
			path="/"+path;
		}
	}
	public String getUrl(){
		return url;
	}
	public String getHost(){
		return host;
	}
	public int getPort(){
		return port;
	}
	public boolean isSSL(){
		return ssl;
	}
	public HttpProxy getProxy(){
		return proxy;
	}
	public void setProxy(HttpProxy proxy){
		this.proxy=proxy;
	}
	public String getCharset(){
		return charset;
	}
	/**
	 * The charset of the request line, the headers and the bodies the entities encode.
	 */
	public void setCharset(String charset){
		this.charset=charset;
	}
	public void addHeader(String name,String value){
		// Headers are appended, never replaced, so call removeHeaders first for a header that must
		// appear once.
		mHeaders.add(new Header(name,value));
	}
	/**
	 * Removes every header of that name, compared case-insensitively.
	 */
	public void removeHeaders(String name){
		// Removing through the iterator avoids ConcurrentModificationException.
		Iterator<Header> it=mHeaders.iterator();
		while(it.hasNext()){
			if(it.next().getName().equalsIgnoreCase(name)){
				it.remove();
			}
		}
	}
	public Entity getEntity(){
		return entity;
	}
	public void setEntity(Entity entity){
		this.entity=entity;
	}
	public void setClient(Client client){
		this.client=client;
	}
	public void setSocket(Socket socket){
		this.socket=socket;
	}
	/**
	 * Whether a response body follows the headers.
	 */
	public boolean HavaOutput(){
		// Always true here; a subclass may override it.
		return true;
	}
	/**
	 * The request line, the Host header (with the port when it is not the scheme's default), the
	 * added headers and the blank line. Through a proxy a plain http request names the absolute
	 * URL; an https one goes through a tunnel and keeps the path.
	 */
	public byte[] getData() throws IOException{
		// A default port is left out, e.g. port 443 over https gives "h", and 8443 gives "h:8443".
		String hostport=host+(port==(ssl?443:80)?"":":"+port);
		String target=proxy!=null&&!ssl?"http://"+hostport+path:path;
		StringBuilder builder=new StringBuilder();
		builder.append(method).append(" ").append(target).append(" ").append(HttpVersion.HTTP_1_1).append("\r\n");
		// Host is always written here, so adding another through addHeader would send two.
		builder.append("Host: ").append(hostport).append("\r\n");
		for(Header header:mHeaders){
			builder.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
		}
		builder.append("\r\n");
		// Non-ASCII header text is sent as bytes of the request charset.
		return builder.toString().getBytes(charset);
	}
}
