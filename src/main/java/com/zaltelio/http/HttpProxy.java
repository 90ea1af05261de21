package com.zaltelio.http;

/**
 * An HTTP proxy by host and port. Plain requests are sent to it with the absolute URL; HTTPS goes
 * through a CONNECT tunnel.
 */
public class HttpProxy{
	private String host;
	private int port;
	public HttpProxy(String host,int port){
		this.host=host;
		this.port=port;
	}
	public String getHost(){
		return host;
	}
	public int getPort(){
		return port;
	}
	/**
	 * The JVM's default proxy from the http.proxyHost and http.proxyPort properties, port 80 when
	 * only the host is set; null when no host is set.
	 */
	public static HttpProxy getDefault(){
		String host=System.getProperty("http.proxyHost");
		if(host==null||host.isEmpty()){
			return null;
		}
		String port=System.getProperty("http.proxyPort");
		// An empty port property means 80; a port that is not a number throws
		// NumberFormatException. Only the http.* properties are read.
		return new HttpProxy(host,port==null||port.isEmpty()?80:Integer.parseInt(port));
	}
}
