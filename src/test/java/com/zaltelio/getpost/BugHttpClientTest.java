package com.zaltelio.getpost;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.zaltelio.http.DnsParser;
import com.zaltelio.http.HttpProxy;
import com.zaltelio.http.MimeTypeUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BugHttpClientTest{

	record Req(String method,URI uri,Headers headers,byte[] body){
		String h(String name){
			return headers.getFirst(name);
		}
	}

	static final InetAddress LOOPBACK=InetAddress.getLoopbackAddress();
	static final List<Req> reqs=new CopyOnWriteArrayList<>();
	static HttpServer server;
	static String base;

	/** Echoes the request body (or "ok"); /redir answers 302, /cookie sets each query pair as a cookie, /text sends escapes. */
	@BeforeAll
	static void startServer() throws IOException{
		server=HttpServer.create(new InetSocketAddress(LOOPBACK,0),0);
		server.createContext("/",ex->{
			try{
				// A body cut short by the client is not recorded, so it cannot reach a later test.
				byte[] in=ex.getRequestBody().readAllBytes();
				reqs.add(new Req(ex.getRequestMethod(),ex.getRequestURI(),ex.getRequestHeaders(),in));
				byte[] out=in.length>0?in:"ok".getBytes(UTF_8);
				int code=200;
				switch(ex.getRequestURI().getPath()){
					case "/redir"->{
						code=302;
						ex.getResponseHeaders().add("Location","/dest?x=1");
						ex.getResponseHeaders().add("Set-Cookie","s=1; Path=/");
						out="moved".getBytes(UTF_8);
					}
					case "/cookie"->{
						for(String c:ex.getRequestURI().getRawQuery().split("&")){
							ex.getResponseHeaders().add("Set-Cookie",c+"; Path=/");
						}
					}
					case "/text"->out="\\u4e2d &amp;lt;".getBytes(UTF_8);
					default->{}
				}
				ex.sendResponseHeaders(code,out.length);
				ex.getResponseBody().write(out);
			}finally{
				ex.close();
			}
		});
		server.start();
		base="http://127.0.0.1:"+server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer(){
		server.stop(0);
	}

	@BeforeEach
	void clear(){
		reqs.clear();
	}

	static BugHttpClient.Data<String,String> data(String... kv){
		BugHttpClient.Data<String,String> d=new BugHttpClient.Data<>();
		for(int i=0;i<kv.length;i+=2){
			d.put(kv[i],kv[i+1]);
		}
		return d;
	}

	static Req last(){
		return reqs.get(reqs.size()-1);
	}

	/** A raw-socket proxy that records each request head and answers every request itself. */
	static final class Proxy implements AutoCloseable{
		final ServerSocket socket=new ServerSocket(0,50,LOOPBACK);
		final List<String> heads=new CopyOnWriteArrayList<>();
		Proxy(String reply) throws IOException{
			Thread t=new Thread(()->{
				while(true){
					try(Socket s=socket.accept()){
						BufferedReader r=new BufferedReader(new InputStreamReader(s.getInputStream(),ISO_8859_1));
						StringBuilder head=new StringBuilder();
						for(String l;(l=r.readLine())!=null&&!l.isEmpty();){
							head.append(l).append('\n');
						}
						heads.add(head.toString());
						byte[] b=reply.getBytes(UTF_8);
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: "+b.length+"\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
						s.getOutputStream().write(b);
					}catch(IOException e){
						return;
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}
		HttpProxy proxy(){
			return new HttpProxy("127.0.0.1",socket.getLocalPort());
		}
		@Override
		public void close() throws IOException{
			socket.close();
		}
	}

	// ---- jobs ----

	@Test
	void getSendsDataCookieDefaultHeadersAndReferer(){
		BugHttpClient c=new BugHttpClient();
		c.setReferer("http://from.example/page");
		c.headers.put("X-Skipped",null);
		Result r=c.get(data("a","1","b","x y","",
				"no-key","n",null),base+"/echo?q=0","sid=7");
		assertEquals("ok",r.toString());
		Req q=last();
		assertEquals("GET",q.method());
		assertEquals("q=0&a=1&b=x+y",q.uri().getRawQuery());
		assertEquals("sid=7",q.h("Cookie"));
		assertEquals("BugHttpClient",q.h("User-Agent"));
		assertEquals("Keep-Alive",q.h("Connection"));
		assertEquals("gzip",q.h("Accept-Encoding"));
		assertEquals("UTF-8",q.h("Accept-Charset"));
		assertEquals("http://from.example/page",q.h("Referer"));
		assertNull(q.h("X-Skipped"));
	}

	@Test
	void postFormIsUrlencodedInClientCharset(){
		BugHttpClient c=new BugHttpClient();
		c.setCharset("GBK");
		Result r=c.post(data("name","中文","skip",null,"b","x&y"),base+"/form","");
		Req q=last();
		assertEquals("POST",q.method());
		assertNull(q.uri().getRawQuery());
		assertEquals("application/x-www-form-urlencoded",q.h("Content-Type"));
		assertEquals("name=%D6%D0%CE%C4&b=x%26y",new String(q.body(),ISO_8859_1));
		assertEquals("GBK",q.h("Accept-Charset"));
		assertNull(q.h("Cookie"),"an empty cookie string sends no Cookie header");
		assertEquals("name=%D6%D0%CE%C4&b=x%26y",r.toString());
	}

	@Test
	void rawPostsSendBodyWithItsLength(){
		BugHttpClient c=new BugHttpClient();
		assertEquals("héllo",c.post("héllo",base+"/s","").toString());
		assertArrayEquals("héllo".getBytes(UTF_8),last().body());
		assertEquals("6",last().h("Content-Length"));

		byte[] bin={0,1,(byte)0xff,13,10};
		c.post(bin,base+"/b","");
		assertArrayEquals(bin,last().body());
		assertEquals("5",last().h("Content-Length"));

		c.post(new ByteArrayInputStream(bin),base+"/i","");
		assertArrayEquals(bin,last().body());

		// An explicit length sends only that many bytes of a longer stream.
		c.post(new ByteArrayInputStream(bin),3,base+"/n","");
		assertArrayEquals(new byte[]{0,1,(byte)0xff},last().body());
		assertEquals("3",last().h("Content-Length"));

		// A stream that ends before its length fails the request without throwing.
		assertTrue(c.post(new ByteArrayInputStream(bin),50,base+"/short","").toString().startsWith("错误："));
	}

	/** Splits a multipart body into name -> {part head, part body as ISO-8859-1 text}. */
	static Map<String,String[]> multipart(Req q){
		String ct=q.h("Content-Type");
		assertTrue(ct.startsWith("multipart/form-data; boundary="),ct);
		String boundary="--"+ct.substring(ct.indexOf("boundary=")+9);
		String all=new String(q.body(),ISO_8859_1);
		assertTrue(all.endsWith(boundary+"--\r\n"));
		Map<String,String[]> parts=new LinkedHashMap<>();
		for(String p:all.split(Pattern.quote(boundary))){
			if(p.startsWith("\r\n")){
				int i=p.indexOf("\r\n\r\n");
				String head=p.substring(2,i);
				String name=head.replaceAll("(?s).*? name=\"([^\"]*)\".*","$1");
				parts.put(name,new String[]{head,p.substring(i+4,p.length()-2)});
			}
		}
		return parts;
	}

	@Test
	void uploadSendsFieldsAndFilesAsMultipart(@TempDir Path dir) throws IOException{
		byte[] png=new byte[3000];
		for(int i=0;i<png.length;i++){
			png[i]=(byte)i;
		}
		Path pic=Files.write(dir.resolve("pic.PNG"),png);
		Path txt=Files.write(dir.resolve("notes.txt"),"line\r\n--x".getBytes(UTF_8));
		BugHttpClient c=new BugHttpClient();
		Result r=c.upload(data("title","标题","empty",null),base+"/up",List.of(
				new BugHttpClient.FileData(pic.toFile(),"f1"),
				new BugHttpClient.FileData(txt.toFile(),"f2","text/x-custom","renamed.txt")),"k=v");
		Req q=last();
		assertEquals("POST",q.method());
		assertEquals("k=v",q.h("Cookie"));
		Map<String,String[]> parts=multipart(q);
		assertEquals(List.of("title","f1","f2"),new ArrayList<>(parts.keySet()));
		assertEquals("标题",new String(parts.get("title")[1].getBytes(ISO_8859_1),UTF_8));
		assertTrue(parts.get("f1")[0].contains("filename=\"pic.PNG\"\r\nContent-Type: image/png"),parts.get("f1")[0]);
		assertArrayEquals(png,parts.get("f1")[1].getBytes(ISO_8859_1));
		assertTrue(parts.get("f2")[0].contains("filename=\"renamed.txt\"\r\nContent-Type: text/x-custom"),parts.get("f2")[0]);
		assertEquals("line\r\n--x",parts.get("f2")[1]);
		assertEquals(String.valueOf(q.body().length),q.h("Content-Length"));
		assertFalse(r.toString().startsWith("错误："));
	}

	@Test
	void redirectIsFollowedAsGetWithGatheredCookiesOrShownWhenOff(){
		BugHttpClient c=new BugHttpClient();
		Result r=c.post("payload",base+"/redir","a=1");
		assertEquals("ok",r.toString());
		assertEquals(2,reqs.size());
		assertEquals("POST",reqs.get(0).method());
		Req hop=reqs.get(1);
		assertEquals("GET",hop.method());
		assertEquals("/dest?x=1",hop.uri().toString());
		assertEquals(0,hop.body().length);
		assertEquals("a=1; s=1",hop.h("Cookie"));

		reqs.clear();
		c.setAutoRedirect(false);
		r=c.get(null,base+"/redir","");
		assertEquals(base+"/dest?x=1",r.getLocation());
		assertEquals("moved",r.toString());
		assertEquals(1,reqs.size());
	}

	@Test
	void cookiesGatherAndLaterOnesReplaceEarlier(){
		BugHttpClient c=new BugHttpClient();
		c.get(null,base+"/cookie?b=3&c=4","a=1; b=2").toString();
		assertEquals("a=1; b=3; c=4",c.getCookie());
		assertEquals("3",c.getCookie("b"));
		assertEquals("",c.getCookie("missing"));
		c.get(null,base+"/cookie?a=9","").toString();
		assertEquals("b=3; c=4; a=9",c.getCookie());
		assertEquals("9",c.getCookie("a"));
	}

	@Test
	void proxySeesAbsoluteRequestLine() throws IOException{
		try(Proxy p=new Proxy("via &amp; proxy")){
			BugHttpClient c=new BugHttpClient();
			c.setProxy(p.proxy());
			assertEquals("via & proxy",c.get(data("x","1"),base+"/p","").toString());
			String head=p.heads.get(0);
			assertTrue(head.startsWith("GET "+base+"/p?x=1 HTTP/1.1\n"),head);
			assertTrue(head.contains("\nHost: 127.0.0.1:"+server.getAddress().getPort()+"\n"),head);
			assertTrue(reqs.isEmpty());
		}
	}

	@Test
	void proxyIsUsedEvenWhenADirectConnectionIsPooled() throws IOException{
		try(Proxy p=new Proxy("proxied")){
			BugHttpClient c=new BugHttpClient();
			assertEquals("ok",c.get(null,base+"/direct","").toString());
			c.setProxy(p.proxy());
			assertEquals("proxied",c.get(null,base+"/via","").toString());
			assertEquals(1,p.heads.size());
		}
	}

	/** Runs the client's request with a default proxy set in the JVM properties. */
	static Result withDefaultProxy(BugHttpClient c){
		String old=System.getProperty("http.proxyHost");
		System.setProperty("http.proxyHost","127.0.0.1");
		try{
			return c.get(null,base+"/capture","");
		}finally{
			if(old==null){
				System.clearProperty("http.proxyHost");
			}else{
				System.setProperty("http.proxyHost",old);
			}
		}
	}

	@Test
	void captureCheckRefusesWhenDefaultProxySet(){
		BugHttpClient c=new BugHttpClient();
		c.setCheck_Capture(true);
		assertTrue(withDefaultProxy(c).toString().startsWith("错误："));
		assertTrue(reqs.isEmpty());
	}

	@Test
	void cloneKeepsCaptureCheck(){
		BugHttpClient c=new BugHttpClient();
		c.setCheck_Capture(true);
		assertTrue(withDefaultProxy(c.clone()).toString().startsWith("错误："));
		assertTrue(reqs.isEmpty());
	}

	@Test
	void progressRisesToBodyTotalForPostAndUpload(@TempDir Path dir) throws IOException{
		List<long[]> seen=new ArrayList<>();
		BugHttpClient c=new BugHttpClient();
		c.setProgressListener((current,total)->seen.add(new long[]{current,total}));
		c.post(new byte[20000],base+"/big","");
		assertEquals(List.of(8192L,16384L,20000L),seen.stream().map(s->s[0]).toList());
		assertTrue(seen.stream().allMatch(s->s[1]==20000));

		seen.clear();
		c.upload(null,base+"/up",List.of(new BugHttpClient.FileData(Files.write(dir.resolve("f.bin"),new byte[10000]).toFile(),"f")),"");
		long total=last().body().length;
		long prev=0;
		for(long[] s:seen){
			assertTrue(s[0]>prev);
			assertEquals(total,s[1]);
			prev=s[0];
		}
		assertEquals(total,prev);
	}

	@Test
	void unreachablePortGivesErrorResult() throws IOException{
		int port;
		try(ServerSocket s=new ServerSocket(0,1,LOOPBACK)){
			port=s.getLocalPort();
		}
		String url="http://127.0.0.1:"+port+"/x";
		assertTrue(new BugHttpClient().get(null,url,"").toString().startsWith("错误："));
		BugHttpClient gbk=new BugHttpClient();
		gbk.setCharset("GBK");
		assertTrue(gbk.post("x",url,"").toString().startsWith("错误："));
	}

	@Test
	void cloneKeepsSettingsHeadersCookiesProxyAndSharesClient() throws IOException{
		try(Proxy p=new Proxy("a &amp; b")){
			BugHttpClient c=new BugHttpClient();
			c.headers.put("X-Custom","v");
			c.setReferer("http://ref.example/");
			c.setCharset("GBK");
			c.setAutoHtmlDecoder(false);
			c.decodeCookie("k=1; m=2");
			c.setProxy(p.proxy());
			BugHttpClient copy=c.clone();
			assertEquals("k=1; m=2",copy.getCookie());
			assertEquals("a &amp; b",copy.get(null,base+"/c",copy.getCookie()).toString());
			String head=p.heads.get(0);
			for(String h:new String[]{"X-Custom: v","Referer: http://ref.example/","Accept-Charset: GBK","Cookie: k=1; m=2"}){
				assertTrue(head.contains("\n"+h+"\n"),head);
			}
			assertEquals(1,head.split("\nUser-Agent:",-1).length-1,"no repeated default headers");

			List<String> resolved=new CopyOnWriteArrayList<>();
			copy.setDnsParser(new DnsParser(){
				public InetAddress getByName(String host,int timeout) throws Throwable{
					resolved.add(host);
					return InetAddress.getByName(host);
				}
				public InetAddress[] getAllByName(String host,int timeout) throws Throwable{
					return InetAddress.getAllByName(host);
				}
			});
			c.get(null,base+"/shared","").toString();
			assertTrue(resolved.contains("127.0.0.1"),"the original resolves through the copy's Client");
		}
	}

	// ---- helpers ----

	@Test
	void createUrlAppendsDataAndSkipsEmptyEntries(){
		BugHttpClient c=new BugHttpClient();
		BugHttpClient.Data<String,String> d=data("a","1","b","x y","c","中","k%2B","v");
		assertEquals("http://h/p?a=1&b=x+y&c=%E4%B8%AD&k+=v",c.createUrl("http://h/p",d));
		assertEquals("http://h/p?q=0&a=1&b=x+y&c=%E4%B8%AD&k+=v",c.createUrl("http://h/p?q=0",d));
		assertEquals("http://h/p?a=1&b=x+y&c=%E4%B8%AD&k+=v",c.createUrl("http://h/p?",d));
		assertEquals("http://h/p?q=x y",c.createUrl("http://h/p?q=x y",null));
		assertEquals("http://h/p",c.createUrl("http://h/p",data("k",null,"","v")));
		c.setCharset("GBK");
		assertEquals("http://h/p?c=%D6%D0",c.createUrl("http://h/p",data("c","中")));
	}

	@Test
	void autoUrlEncoderEncodesPathAndQueryButNotEscapes(){
		BugHttpClient c=new BugHttpClient();
		c.setAutoUrlEncoder(true);
		assertEquals("http://h/%E4%B8%AD/a%20b?q=x+y&r=%E4%B8%AD",c.createUrl("http://h/中/a%20b?q=x y&r=%E4%B8%AD",null));
		assertEquals("http://h/%C3%A9/a%20b?q=a+b&r=c%2Fd",c.createUrl("http://h/é/a b?q=a b&r=c/d",null));
		assertEquals("ok",c.get(null,base+"/中?q=x y","").toString());
		assertEquals("/中",last().uri().getPath());
		assertEquals("q=x+y",last().uri().getRawQuery());
	}

	@Test
	void textHelpers(){
		BugHttpClient c=new BugHttpClient();
		BugHttpClient.Data<String,String> d=c.ParsingToData("a=1&b=x%20y&c=%E4%B8%AD&e=");
		assertEquals(4,d.size());
		assertEquals("x y",d.get("b").getValue());
		assertEquals("中",d.get("c").getValue());
		assertEquals("",d.get("e").getValue());
		assertEquals(0,c.ParsingToData(null).size());

		PrintStream out=System.out;
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed,true,UTF_8));
		try{
			c.Parsing("a=1&b=x%20y");
		}finally{
			System.setOut(out);
		}
		assertEquals(List.of("BugHttpClient.Data<String, String> data=new BugHttpClient.Data<String,String>();",
				"data.put(\"a\",\"1\");","data.put(\"b\",\"x y\");"),printed.toString(UTF_8).lines().toList());

		BugHttpClient.Data<String,String> form=BugHttpClient.getPostFrom("<input name=\"u\" value=\"bob\">\n<input name=\"p\">");
		assertEquals("bob",form.get("u").getValue());
		assertEquals("",form.get("p").getValue());
		form=BugHttpClient.getPostFrom("<input name=\"p\"><input name=\"u\" value=\"bob\">");
		assertEquals("",form.get("p").getValue());
		assertEquals("bob",form.get("u").getValue());

		assertEquals("a\\u4e2d\\u000a~",BugHttpClient.StringToUnicode("a中\n~"));
		assertEquals("a中\n~",BugHttpClient.UnicodeToString("a\\u4e2d\\u000a~"));
		assertEquals("\\u12zz \\u12",BugHttpClient.UnicodeToString("\\u12zz \\u12"));

		assertEquals("&lt; <b> © A A A A 中 ' &#zz; &#123456; &amp",
				BugHttpClient.HtmlDecoder("&amp;lt; &lt;b&gt; &copy; &#65; &#x0041; &#u0041; &#00101; &#20013; &#x27; &#zz; &#123456; &amp"));

		assertEquals("900150983CD24FB0D6963F7D28E17F72",BugHttpClient.MD5("abc"));
		assertTrue(BugHttpClient.random(8,true).matches("[0-9]{8}"));
		assertTrue(BugHttpClient.random(12,false).matches("[0-9a-zA-Z]{12}"));
		assertEquals("",BugHttpClient.random(0,false));

		assertEquals("1.50MB",BugHttpClient.getSize(1572864));
		assertEquals("1MB",BugHttpClient.getSize(1048576));
		assertEquals("1.00MB",BugHttpClient.getSize(1049600));
		assertEquals("3.50GB",BugHttpClient.getSize(3L*1073741824+536870912));
		assertEquals("1.05KB",BugHttpClient.getSize(1076));
		assertEquals("10B",BugHttpClient.getSize(10));
		assertEquals("0B",BugHttpClient.getSize(-1));

		assertEquals("{\n  \"a\":[\n    1,\n    2\n  ],\n  \"b\":\"x,{y}\"\n}",BugHttpClient.formatJson("{\"a\":[1,2],\"b\":\"x,{y}\"}"));
		assertEquals("not json",BugHttpClient.formatJson("not json"));

		assertEquals("image/jpeg",MimeTypeUtils.getMimeType("PHOTO.JPG"));
		assertEquals("application/x-gzip",MimeTypeUtils.getMimeType("a.tar.gz"));
		assertEquals("application/octet-stream",MimeTypeUtils.getMimeType("Makefile"));
		assertEquals("application/octet-stream",MimeTypeUtils.getMimeType("x.nosuchext"));
	}

	@Test
	void resultTextFollowsDecoderSwitches(){
		BugHttpClient c=new BugHttpClient();
		Result r=c.get(null,base+"/text","");
		assertEquals("\\u4e2d &lt;",r.toString());
		c.setAutoUnicodeToString(true);
		assertEquals("中 &lt;",r.toString());
		c.setAutoHtmlDecoder(false);
		assertEquals("中 &amp;lt;",r.toString());
	}
}
