/*
 * Wraps a lower-level Client with a browser-like request pipeline: default headers, a cookie jar,
 * an optional proxy and referer, optional URL encoding and redirect following, plus static text
 * helpers for Unicode and HTML entity decoding, MD5, random strings, size formatting and Base64.
 * Each request method builds an HttpGet or HttpPost from createUrl and adds the caller's cookie
 * string, the usable entries of headers and the Referer. It executes the request, then merges the
 * sent cookie string and the response Set-Cookie headers into CookieList. When the Result has a
 * Location and AutoRedirect is on, the redirect is followed with get using the joined cookie jar.
 * Failures, including a refused capture check, are caught and returned as a Result holding error
 * text instead of being thrown.
 */
package com.zaltelio.getpost;

import com.zaltelio.http.BugData;
import com.zaltelio.http.Client;
import com.zaltelio.http.Cookie;
import com.zaltelio.http.DnsParser;
import com.zaltelio.http.FileEntity;
import com.zaltelio.http.Header;
import com.zaltelio.http.HttpGet;
import com.zaltelio.http.HttpPost;
import com.zaltelio.http.HttpProxy;
import com.zaltelio.http.MimeTypeUtils;
import com.zaltelio.http.Response;
import com.zaltelio.utils.JSONUtils;
import com.zaltelio.utils.MethodUtils;
import com.zaltelio.utils.RegexUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class BugHttpClient{
	
	/**
	 * Transport used by every request. clone copies this reference, so a clone shares its
	 * timeouts, DNS parser, socket factories and reuse settings with the source.
	 */
	private Client mClient;
	
	/**
	 * Field initializers, including charset and the empty headers list, run before this body, so
	 * HeadersInit sees "UTF-8". Defaults are 2000 ms to connect, 5000 ms overall, 2000 ms for DNS
	 * and a 1 MiB buffer.
	 */
	public BugHttpClient(){
		this.mClient=new Client();
		this.mClient.setConnectTimeout(2000);
		this.mClient.setTimeout(5000);
		this.mClient.setDnsTimeout(2000);
		this.mClient.setBufferSize(1024*1024);
		this.HeadersInit();
	}
	
	/**
	 * The new instance has already run HeadersInit in its constructor, so headers.addAll adds the
	 * source's entries on top of those defaults. CookieList gets a new list holding the same
	 * Cookie objects. Proxy, listener and flags are copied by reference.
	 */
	public BugHttpClient clone(){
		synchronized(this){
			BugHttpClient mbc=new BugHttpClient();
			mbc.mClient=mClient;
			mbc.AutoHtmlDecoder=AutoHtmlDecoder;
			mbc.AutoRedirect=AutoRedirect;
			mbc.AutoUnicodeToString=AutoUnicodeToString;
			mbc.AutoUrlEncoder=AutoUrlEncoder;
			mbc.Check_Capture=Check_Capture;
			mbc.Referer=Referer;
			mbc.headers.addAll(headers);
			mbc.CookieList.addAll(CookieList);
			mbc.proxy=proxy;
			mbc.charset=charset;
			mbc.notimeout=notimeout;
			mbc.listener=listener;
			return mbc;
		}
	}
	
	public void setDnsParser(DnsParser parser){
		this.mClient.setDnsParser(parser);
	}
	
	public DnsParser getDnsParser(){
		return this.mClient.getDnsParser();
	}
	
	public void setSocketReuse(boolean on){
		this.mClient.setSocketReuse(on);
	}
	
	public boolean isSocketReuse(){
		return this.mClient.isSocketReuse();
	}
	
	public void setReuseTimeout(int ms){
		this.mClient.setReuseTimeout(ms);
	}
	
	public void setReadTimeout(int ms){
		this.mClient.setReadTimeout(ms);
	}
	
	public void setSocketFactory(SocketFactory socketFactory){
		this.mClient.setSocketFactory(socketFactory);
	}
	
	public SocketFactory getSocketFactory(){
		return this.mClient.getSocketFactory();
	}
	
	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory){
		this.mClient.setSSLSocketFactory(sslSocketFactory);
	}
	
	public SSLSocketFactory getSSLSocketFactory(){
		return this.mClient.getSSLSocketFactory();
	}
	
	public void setHostnameVerifier(HostnameVerifier hostnameVerifier){
		this.mClient.setHostnameVerifier(hostnameVerifier);
	}
	
	public HostnameVerifier getHostnameVerifier(){
		return this.mClient.getHostnameVerifier();
	}
	
	/**
	 * Only reflects the last setNoTimeout call. setConnectTimeout with ms<=0 also sets it, but a
	 * positive setConnectTimeout does not clear it.
	 */
	private boolean notimeout=false;
	
	/**
	 * true passes 0 to the client for both the connect and overall timeouts. false sets both to
	 * 2000 ms whatever they were before, so an earlier setTimeout value is replaced.
	 */
	public void setNoTimeout(boolean notimeout){
		this.notimeout=notimeout;
		if(notimeout){
			this.mClient.setConnectTimeout(0);
			this.mClient.setTimeout(0);
		}else{
			this.mClient.setConnectTimeout(2000);
			this.mClient.setTimeout(2000);
		}
	}
	
	public boolean isNoTimeout(){
		return this.notimeout;
	}
	
	private boolean AutoRedirect=true;
	
	public void setAutoRedirect(boolean b){
		AutoRedirect=b;
	}
	
	public boolean isRedirect(){
		return AutoRedirect;
	}
	
	/**
	 * When true, every request method calls check() first and returns an error Result without
	 * sending anything if check() reports a tunnel interface or a default proxy.
	 */
	private boolean Check_Capture=false;
	
	public void setCheck_Capture(boolean b){
		Check_Capture=b;
	}
	
	public boolean isCheck_Capture(){
		return Check_Capture;
	}
	
	private String charset="UTF-8";
	
	/**
	 * Changes the charset used for URL encoding, string bodies and request charsets, and
	 * overwrites the Charset and Accept-Charset entries in headers. A later HeadersInit also picks
	 * up this value.
	 */
	public void setCharset(String b){
		charset=b;
		headers.put("Charset", b);
		headers.put("Accept-Charset", b);
	}
	
	/**
	 * A value of zero or below switches to no-timeout mode, which also zeroes the overall timeout.
	 * A positive value changes only the connect timeout.
	 */
	public void setConnectTimeout(int ms){
		if(ms<=0){
			this.setNoTimeout(true);
		}else{
			mClient.setConnectTimeout(ms);
		}
	}
	
	public void setTimeout(int ms){
		mClient.setTimeout(ms);
	}
	
	public void setDnsTimeout(int ms){
		mClient.setDnsTimeout(ms);
	}
	
	public void setBufferSize(int size){
		mClient.setBufferSize(size);
	}
	
	public static MyList<String> regex(String txt,String reg){
		return RegexUtils.regex(txt,reg);
	}
	
	public static MyList<MyList<String>> regex(String txt,String reg,boolean nextone){
		return RegexUtils.regex(txt,reg,nextone);
	}
	
	/**
	 * Clears headers first, so any header a caller added is lost. The User-Agent is built by
	 * calling android.os.Build.getString reflectively. For example, release "10", model "X" and id
	 * "Q" give "Mozilla/5.0 (Linux; U; Android 10; zh-CN; X Build/Q)". Outside Android,
	 * Class.forName throws, and any Throwable falls back to the fixed "BugHttpClient" agent.
	 */
	public void HeadersInit(){
		headers.clear();
		headers.put("Charset", charset);
		headers.put("Accept-Language", "zh-cn");
		headers.put("Accept-Charset", charset);
		headers.put("Accept", "*/*");
		headers.put("Connection", "Keep-Alive");
		headers.put("Accept-Encoding", "gzip");
		String userAgent=null;
		try {
			Object release=MethodUtils.callStaticMethod(Class.forName("android.os.Build"),"getString", new Class[]{String.class}, new Object[]{"ro.build.version.release"});
			Object model=MethodUtils.callStaticMethod(Class.forName("android.os.Build"),"getString", new Class[]{String.class}, new Object[]{"ro.product.model"});
			Object buildId=MethodUtils.callStaticMethod(Class.forName("android.os.Build"),"getString", new Class[]{String.class}, new Object[]{"ro.build.id"});
			userAgent=String.format("Mozilla/5.0 (Linux; U; Android %s; zh-CN; %s Build/%s)", release,model,buildId);
			headers.put("User-Agent", userAgent);
		} catch (Throwable e){
			headers.put("User-Agent", "BugHttpClient");
		}
	}
	
	/**
	 * An empty string means no Referer header. The value is never updated by requests or
	 * redirects.
	 */
	private String Referer="";
	
	/**
	 * Ordered key/value list sent with every request. At send time, entries with a null key, a
	 * null value or an empty key are skipped rather than rejected.
	 */
	public BugHttpClient.Data<String,String> headers=new BugHttpClient.Data<String,String>();
	
	/**
	 * Cookie jar holding one entry per name: both decodeCookie methods remove the first entry with
	 * the same name before appending the new one. Readers and writers in this class synchronize on
	 * the list itself.
	 */
	public List<Cookie> CookieList=new ArrayList<Cookie>();
	
	private HttpProxy proxy=null;
	
	/**
	 * data becomes the query string through createUrl. Cookie_ must not be null: equals is called
	 * on it, and the resulting exception comes back as an error Result. Cookies from Cookie_ are
	 * merged after the request is sent and response cookies after that, so a Set-Cookie overrides
	 * a caller value of the same name.
	 */
	public Result get(BugHttpClient.Data<String,String> data, String url, String Cookie_){
		HttpGet post=null;
		try{
			// Throwing here sends the refusal through the same catch as a network failure. post is
			// still null at that point.
			if(isCheck_Capture()&&check()){
				throw new Throwable();
			}
			post=new HttpGet(createUrl(url,data));
			post.setCharset(charset);
			if(proxy!=null){
				post.setProxy(proxy);
			}
			if(!Cookie_.equals("")){
				post.addHeader("Cookie", Cookie_);
			}
			if(headers!=null&&headers.size()>0){
				for(int i=0;i<headers.size();i++){
					BugData.data obj=headers.get(i);
					String _key=(String)obj.getKey();
					String _value=(String)obj.getValue();
					if(_key==null||_value==null||_key.equals("")){
						continue;
					}
					post.addHeader(_key,_value);
				}
			}
			if(!Referer.equals("")){
				post.addHeader("Referer", Referer);
			}
			Response response=mClient.execute(post);
			decodeCookie(Cookie_);
			decodeCookie(response);
			Result mResult=new Result(this,post,response);
			// On a Location, the body of the redirect response is read before the next request is
			// made. The follow-up is always a GET with no data, carrying the whole jar as its
			// cookie string. Each hop is a recursive call. With AutoRedirect off, the Location
			// response is returned as is.
			if(!mResult.getLocation().isEmpty()){
				mResult.getByteArray();
				String Cookie=getCookie().trim();
				String url2=mResult.getLocation();
				if(isRedirect()){
					return get(null,url2,Cookie);
				}
			}
			return mResult;
		}catch(Throwable e){
			// The body is a fixed error prefix plus the stack trace, encoded with the platform
			// default charset. post can be null here when the failure happened before the request
			// was built.
			return new Result(this,post,("错误："+readerror(e)).getBytes());
		}
	}
	
	/**
	 * createUrl gets null data, so only AutoUrlEncoder rewriting applies to the URL. The form
	 * fields go into the body in list order, with the same skip rule as headers. An entity is set
	 * even when data is empty.
	 */
	public Result post(BugHttpClient.Data<String,String> data, String url, String Cookie_){
		HttpPost post=null;
		try{
			if(isCheck_Capture()&&check()){
				throw new Throwable();
			}
			post=new HttpPost(createUrl(url,null));
			post.setCharset(charset);
			if(proxy!=null){
				post.setProxy(proxy);
			}
			if(!Cookie_.equals("")){
				post.addHeader("Cookie", Cookie_);
			}
			if(headers!=null&&headers.size()>0){
				for(int i=0;i<headers.size();i++){
					BugData.data obj=headers.get(i);
					String _key=(String)obj.getKey();
					String _value=(String)obj.getValue();
					if(_key==null||_value==null||_key.equals("")){
						continue;
					}
					post.addHeader(_key,_value);
				}
			}
			if(!Referer.equals("")){
				post.addHeader("Referer", Referer);
			}
			BugStringEntity mse=new BugStringEntity(listener);
			if(data!=null&&data.size()>0){
				for(int i=0;i<data.size();i++){
					BugData.data obj=data.get(i);
					String _key=(String)obj.getKey();
					String _value=(String)obj.getValue();
					if(_key==null||_value==null||_key.equals("")){
						continue;
					}
					mse.put(_key, _value);
				}
			}
			post.setEntity(mse);
			Response response=mClient.execute(post);
			decodeCookie(Cookie_);
			decodeCookie(response);
			Result mResult=new Result(this,post,response);
			if(!mResult.getLocation().isEmpty()){
				mResult.getByteArray();
				String Cookie=getCookie().trim();
				String url2=mResult.getLocation();
				if(isRedirect()){
					return get(null,url2,Cookie);
				}
			}
			return mResult;
		}catch(Throwable e){
			return new Result(this,post,("错误："+readerror(e)).getBytes());
		}
	}
	
	/**
	 * The body is encoded with the client charset. An unsupported charset name throws and comes
	 * back as an error Result.
	 */
	public Result post(String data, String url, String Cookie_){
		HttpPost post=null;
		try{
			if(isCheck_Capture()&&check()){
				throw new Throwable();
			}
			post=new HttpPost(createUrl(url,null));
			post.setCharset(charset);
			if(proxy!=null){
				post.setProxy(proxy);
			}
			if(!Cookie_.equals("")){
				post.addHeader("Cookie", Cookie_);
			}
			if(headers!=null&&headers.size()>0){
				for(int i=0;i<headers.size();i++){
					BugData.data obj=headers.get(i);
					String _key=(String)obj.getKey();
					String _value=(String)obj.getValue();
					if(_key==null||_value==null||_key.equals("")){
						continue;
					}
					post.addHeader(_key,_value);
				}
			}
			if(!Referer.equals("")){
				post.addHeader("Referer", Referer);
			}
			post.setEntity(new BugByteArrayEntity(data.getBytes(charset),listener));
			Response response=mClient.execute(post);
			decodeCookie(Cookie_);
			decodeCookie(response);
			Result mResult=new Result(this,post,response);
			if(!mResult.getLocation().isEmpty()){
				mResult.getByteArray();
				String Cookie=getCookie().trim();
				String url2=mResult.getLocation();
				if(isRedirect()){
					return get(null,url2,Cookie);
				}
			}
			return mResult;
		}catch(Throwable e){
			return new Result(this,post,("错误："+readerror(e)).getBytes());
		}
	}
	
	/**
	 * The bytes are sent unchanged. Apart from the entity type, the steps match the other post
	 * overloads.
	 */
	public Result post(byte[] data, String url, String Cookie_){
		HttpPost post=null;
		try{
			if(isCheck_Capture()&&check()){
				throw new Throwable();
			}
			post=new HttpPost(createUrl(url,null));
			post.setCharset(charset);
			if(proxy!=null){
				post.setProxy(proxy);
			}
			if(!Cookie_.equals("")){
				post.addHeader("Cookie", Cookie_);
			}
			if(headers!=null&&headers.size()>0){
				for(int i=0;i<headers.size();i++){
					BugData.data obj=headers.get(i);
					String _key=(String)obj.getKey();
					String _value=(String)obj.getValue();
					if(_key==null||_value==null||_key.equals("")){
						continue;
					}
					post.addHeader(_key,_value);
				}
			}
			if(!Referer.equals("")){
				post.addHeader("Referer", Referer);
			}
			post.setEntity(new BugByteArrayEntity(data,listener));
			Response response=mClient.execute(post);
			decodeCookie(Cookie_);
			decodeCookie(response);
			Result mResult=new Result(this,post,response);
			if(!mResult.getLocation().isEmpty()){
				mResult.getByteArray();
				String Cookie=getCookie().trim();
				String url2=mResult.getLocation();
				if(isRedirect()){
					return get(null,url2,Cookie);
				}
			}
			return mResult;
		}catch(Throwable e){
			return new Result(this,post,("错误："+readerror(e)).getBytes());
		}
	}
	
	/**
	 * available() reports bytes readable without blocking, which can be less than the whole
	 * stream. If it throws, the length passed on is 0.
	 */
	public Result post(InputStream data, String url, String Cookie_){
		int length=0;
		try{
			length=data.available();
		}catch(Throwable e){
		}
		return post(data, length, url, Cookie_);
	}
	
	/**
	 * The given length is handed to the stream entity together with the progress listener. The
	 * stream is read during execute.
	 */
	public Result post(InputStream data,long length,String url,String Cookie_){
		HttpPost post=null;
		try{
			if(isCheck_Capture()&&check()){
				throw new Throwable();
			}
			post=new HttpPost(createUrl(url,null));
			post.setCharset(charset);
			if(proxy!=null){
				post.setProxy(proxy);
			}
			if(!Cookie_.equals("")){
				post.addHeader("Cookie", Cookie_);
			}
			if(headers!=null&&headers.size()>0){
				for(int i=0;i<headers.size();i++){
					BugData.data obj=headers.get(i);
					String _key=(String)obj.getKey();
					String _value=(String)obj.getValue();
					if(_key==null||_value==null||_key.equals("")){
						continue;
					}
					post.addHeader(_key,_value);
				}
			}
			if(!Referer.equals("")){
				post.addHeader("Referer", Referer);
			}
			post.setEntity(new BugInputStreamEntity(data,length,listener));
			Response response=mClient.execute(post);
			decodeCookie(Cookie_);
			decodeCookie(response);
			Result mResult=new Result(this,post,response);
			if(!mResult.getLocation().isEmpty()){
				mResult.getByteArray();
				String Cookie=getCookie().trim();
				String url2=mResult.getLocation();
				if(isRedirect()){
					return get(null,url2,Cookie);
				}
			}
			return mResult;
		}catch(Throwable e){
			return new Result(this,post,("错误："+readerror(e)).getBytes());
		}
	}
	
	/**
	 * Builds a multipart body: string fields are added first and in list order, then one part per
	 * FileData. FileData getters supply a file name and content type when none were set. The
	 * entity is built before the HttpPost, so a failure here leaves post null in the error Result.
	 */
	public Result upload(BugHttpClient.Data<String,String> data, String url, List<FileData> mfds, String Cookie_){
		HttpPost post=null;
		try{
			if(isCheck_Capture()&&check()){
				throw new Throwable();
			}
			BugFileEntity mse=new BugFileEntity(listener);
			if(data!=null&&data.size()>0){
				for(int i=0;i<data.size();i++){
					BugData.data obj=data.get(i);
					String _key=(String)obj.getKey();
					String _value=(String)obj.getValue();
					if(_key==null||_value==null||_key.equals("")){
						continue;
					}
					mse.addData(new FileEntity.StringData(_key,_value));
				}
			}
			if(mfds!=null){
				for(FileData file:mfds){
					mse.addData(new FileEntity.FileData(file.getFile(),file.getFormname(),file.getName(),file.getContent_Type()));
				}
			}
			post=new HttpPost(createUrl(url,null));
			post.setCharset(charset);
			if(proxy!=null){
				post.setProxy(proxy);
			}
			if(!Cookie_.equals("")){
				post.addHeader("Cookie", Cookie_);
			}
			if(headers!=null&&headers.size()>0){
				for(int i=0;i<headers.size();i++){
					BugData.data obj=headers.get(i);
					String _key=(String)obj.getKey();
					String _value=(String)obj.getValue();
					if(_key==null||_value==null||_key.equals("")){
						continue;
					}
					post.addHeader(_key,_value);
				}
			}
			if(!Referer.equals("")){
				post.addHeader("Referer", Referer);
			}
			post.setEntity(mse);
			Response response=mClient.execute(post);
			decodeCookie(Cookie_);
			decodeCookie(response);
			Result mResult=new Result(this,post,response);
			if(!mResult.getLocation().isEmpty()){
				mResult.getByteArray();
				String Cookie=getCookie().trim();
				String url2=mResult.getLocation();
				if(isRedirect()){
					return get(null,url2,Cookie);
				}
			}
			return mResult;
		}catch(Throwable e){
			return new Result(this,post,("错误："+readerror(e)).getBytes());
		}
	}
	
	/**
	 * Prints the stack trace into an in-memory buffer and decodes it with the platform default
	 * charset. If that fails, only toString() is returned.
	 */
	private static String readerror(Throwable e){
		try{
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			PrintStream ps=new PrintStream(bos);
			e.printStackTrace(ps);
			bos.close();
			return new String(bos.toByteArray());
		}catch(Throwable e2){
			return e.toString();
		}
	}
	
	/**
	 * Passed to each body entity that post and upload create. get creates no entity, so it reports
	 * no upload progress. clone shares the same listener.
	 */
	private ProgressListener listener;
	public void setProgressListener(ProgressListener plr){
		listener=plr;
	}
	
	public static class Data<A,B> extends BugData<A,B>{
	}
	
	private boolean AutoUnicodeToString=false;
	
	public void setAutoUnicodeToString(boolean b){
		AutoUnicodeToString=b;
	}
	
	private boolean AutoHtmlDecoder=true;
	
	public void setAutoHtmlDecoder(boolean b){
		AutoHtmlDecoder=b;
	}
	
	public boolean isAutoRedirect(){
		return AutoRedirect;
	}
	
	public boolean isAutoUnicodeToString(){
		return AutoUnicodeToString;
	}
	
	public boolean isAutoHtmlDecoder(){
		return AutoHtmlDecoder;
	}
	
	public boolean isAutoUrlEncoder(){
		return AutoUrlEncoder;
	}
	
	/**
	 * Splits a query-style string into pairs and URL-decodes only the values. For example,
	 * "a=1&b=x%20y" gives a:"1" and b:"x y". A value ends only before "&" followed by a key
	 * character, or at the end. A value that fails to decode is kept raw. A null or empty input
	 * gives an empty Data.
	 */
	public Data<String,String> ParsingToData(String obj){
		Data<String,String> result=new Data<String,String>();
		if(obj==null||obj.isEmpty()){
			return result;
		}
		for(MyList<String> value:regex(obj,"([^&=?]+?)=(.*?)(?=&[^&=?]+?|$)",true)){
			// Matches whose list is not exactly one key and one value are skipped.
			if(value.size()!=2){
				continue;
			}
			String key=value.get(0);
			String v=value.get(1);
			try{
				v=URLDecoder.decode(v,charset);
			}catch(Throwable e){}
			result.put(key, v);
		}
		return result;
	}
	
	/**
	 * Prints Java statements that would rebuild the parsed pairs: one declaration line, then one
	 * data.put line per pair, using the decoded values.
	 */
	public void Parsing(String obj){
		System.out.println("BugHttpClient.Data<String, String> data=new BugHttpClient.Data<String,String>();");
		Data<String,String> result=ParsingToData(obj);
		for(int i=0;i<result.size();i++){
			BugData.data val=result.get(i);
			try{
				System.out.println(
					"data.put(\""+
						((String)val.getKey())+
						"\",\""+
						((String)val.getValue())+
						"\");"
				);
			}catch(Throwable e){
			}
		}
	}
	
	/**
	 * Scans the whole text, not just form tags, so any name="..." attribute in the page, such as
	 * one in a meta tag, yields an entry. Values are not HTML-decoded.
	 */
	public static Data<String,String> getPostFrom(String txt){
		Data<String,String> result=new Data<String,String>();
		// Matches name="..." with an optional value="..." later in the same tag. Fields with no
		// value are stored as "".
		for(MyList<String> obj:regex(txt,"name=\"([^\"<>]+?)\"(?:[^<>]*?value=\"([^\"<>]*?)\")?",true)){
			result.put(obj.get(0), obj.size()>1?obj.get(1):"");
		}
		return result;
	}
	
	public static String StringToUnicode(String text){
		StringBuffer buffer=new StringBuffer();
		char[] chars=text.toCharArray();
		for(int i=0;i<chars.length;i++){
			char c=chars[i];
			if((c<32)||(c>126)){
				buffer.append(String.format("\\u%04x",new Integer(c)));
			}else{
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
	
	public static String UnicodeToString(String text){
		int i=0;
		StringBuilder builder=new StringBuilder();
		while(i!=-1){
			int start=text.indexOf("\\u",i);
			if(start==-1){
				builder.append(text.substring(i,text.length()));
				break;
			}
			String hex=text.substring(start+2,start+6>text.length()?text.length():start+6);
			// only a complete sequence of four hex digits is decoded
			int valid=hex.length()==4?1:0;
			for(int m=0;m<hex.length();m++){
				char c=hex.charAt(m);
				// (c-48|57-c) is negative exactly when c lies outside '0'..'9', because a negative
				// operand sets the sign bit. When all three ranges give a negative result, c is no
				// hex digit.
				if((c-48|57-c)<0&&(c-97|102-c)<0&&(c-65|70-c)<0){
					valid=0;
					break;
				}
			}
			builder.append(text.substring(i,start));
			if(valid!=0){
				builder.append((char)Integer.parseInt(hex,16));
				i=start==-1?start:start+6;
			}else{
				builder.append("\\");
				i=start+1;
			}
		}
		return builder.toString();
	}
	
	/**
	 * First replaces every named entity from EscapeSequence.getMap(), in the map's iteration
	 * order, then decodes numeric references. Examples: "&#65;", "&#x41;" and "&#u41;" all give
	 * "A". A reference with no ";" or more than five characters between "&#" and ";" keeps its
	 * "&", and scanning continues one char later.
	 */
	public static String HtmlDecoder(String text){
		for(Map.Entry<String,String> entry:EscapeSequence.getMap().entrySet()){
			text=text.replace(entry.getKey(),entry.getValue());
		}
		int i=0;
		StringBuilder builder=new StringBuilder();
		while(i!=-1){
			int start=text.indexOf("&#",i);
			if(start==-1){
				builder.append(text.substring(i,text.length()));
				break;
			}
			builder.append(text.substring(i,start));
			int end=text.indexOf(";",start+2);
			int length=end-start-2;
			if(length<0||length>5){
				i=start+1;
				builder.append("&");
				continue;
			}
			int radix=10;
			String code=text.substring(start+2,end);
			// A "u" or "x" prefix means hex; a five-character code starting with "0" is octal. Only a
			// prefix is dropped before parsing.
			if(length==5&&code.startsWith("0")){
				radix=8;
			}else{
				if((code.startsWith("u"))||(code.startsWith("x"))){
					radix=16;
				}
			}
			if(radix!=10){
				code=code.substring(1);
			}
			// An empty code, or a character that is no digit in the radix, is not a reference.
			int valid=code.isEmpty()?0:1;
			for(int m=0;m<code.length();m++){
				char c=code.charAt(m);
				// Both tests must pass. For example, "&#12a;" is decimal, and 'a' passes the hex
				// range test but Character.digit('a',10) is negative, so the reference is kept as
				// text.
				if((c-48|57-c)<0&&(c-97|102-c)<0&&(c-65|70-c)<0||Character.digit(c,radix)<0){
					valid=0;
					break;
				}
			}
			if(valid!=0){
				builder.append((char)Integer.parseInt(code,radix));
				// Moves past the ";" that closes the reference.
				i=start==-1?start:start+2+length+1;
			}else{
				i=start+1;
				builder.append("&");
			}
		}
		return builder.toString();
	}
	
	public String createUrl(String url, Data<String,String> data){
		String query="";
		if(isAutoUrlEncoder()){
			int start=url.indexOf("//");
			// The scheme and the host[:port] stay as they are: encoding starts at the path.
			if(start!=-1){
				start=url.indexOf("/",start+2);
				if(start==-1){
					start=url.length();
				}
			}
			while(true){
				int end=url.indexOf("/",start);
				int mark=url.indexOf("?");
				if(end==-1||(mark!=-1&&mark<end)){
					end=mark;
					if(end==-1){
						end=url.length();
					}
				}
				if(start<=end){
					String part=url.substring(start,end);
					if((!part.isEmpty())&&(!part.matches(".+?(%[0-9a-zA-Z]{2})+.+"))){
						// Only this segment is replaced, and end moves to its encoded end, so the
						// next pass starts after it. A space becomes "%20", as "+" is no space in a path.
						try{
							String code=URLEncoder.encode(part, this.charset).replace("+","%20");
							url=url.substring(0,start)+code+url.substring(end);
							end=start+code.length();
						}catch(Throwable e){}
					}
					// Each pass takes the text between two slashes of the path. The last one ends at
					// the query "?" or the end, so a "/" in the query ends no segment.
					start=end+1;
					if(start<url.length()){
						continue;
					}
				}
				break;
			}
			// Each value after "=" up to the next "&" or the end is encoded with URLEncoder, so
			// spaces become "+" here. String.replace swaps every occurrence of that text anywhere
			// in the URL.
			for(String value:regex(url,"(?<==)(.|\n)*?(?=&|$)")){
				if(!value.matches(".+?(%[0-9a-zA-Z]{2})+.+")){
					try{
						url=url.replace(value,URLEncoder.encode(value, this.charset));
					}catch(Throwable e){}
				}
			}
		}
		if((data==null)||(data.size()<=0)){
			return url+query;
		}
		for(int m=0;m<data.size();m++){
			BugData.data entry=data.get(m);
			String key=(String)entry.getKey();
			String value=(String)entry.getValue();
			if((key==null)||(value==null)||(key.equals("")))
				continue;
			// A key containing "%" is decoded with the platform default charset. Keys are never
			// encoded; only values are encoded with the client charset.
			if(key.contains("%")){
				key=URLDecoder.decode(key);
			}
			try{
				query=query+"&"+key+"="+URLEncoder.encode(value, this.charset);
			}catch(Throwable e){}
		}
		// Every entry was skipped: the URL stays as it is.
		if(query.isEmpty()){
			return url;
		}
		query=query.substring(1,query.length());
		if(!url.contains("?")){
			query="?"+query;
		}
		if((url.contains("?"))&&(!url.endsWith("?"))){
			query="&"+query;
		}
		return url+query;
	}
	
	public static final String UTF_8="UTF-8";
	public static final String GBK="GBK";
	
	public static Base64 Base64_2=new Base64();
	
	/**
	 * Off by default, so createUrl then only appends data and leaves the URL text unchanged.
	 */
	private boolean AutoUrlEncoder=false;
	
	public void setAutoUrlEncoder(boolean autoEncodeURLparam){
		AutoUrlEncoder=autoEncodeURLparam;
	}
	
	/**
	 * Joins each cookie's own text with single spaces and removes one trailing ";". If each
	 * renders as "name=value;", two cookies give "a=1; b=2". Redirects send this string as their
	 * Cookie header.
	 */
	public String getCookie(){
		synchronized(CookieList){
			StringBuilder advCookie=new StringBuilder();
			for(Cookie cookie:CookieList){
				advCookie.append(advCookie.length()==0?"":" ");
				advCookie.append(cookie.getCookie());
			}
			return advCookie.toString().trim().replaceAll(";$","");
		}
	}
	
	/**
	 * Returns the value of the first cookie with an exactly matching name, trimmed and with one
	 * trailing ";" removed, or "" when none matches.
	 */
	public String getCookie(String cookieName){
		synchronized(CookieList){
			String result="";
			for(Cookie cookie:CookieList){
				if(cookie.getName().equals(cookieName)){
					result=cookie.getValue();
					break;
				}
			}
			return result.trim().replaceAll(";$","");
		}
	}
	
	/**
	 * Only headers named set-cookie, in any case, are read. Only the leading name=value pair is
	 * taken, so "sid=abc; Path=/" stores sid:abc and ignores the attributes. An empty value such
	 * as "sid=; Path=/" does not match, so the jar keeps its old entry. A replaced cookie moves to
	 * the end of the list.
	 */
	private void decodeCookie(Response response){
		synchronized(CookieList){
			Header[] headers=response.getHeaders();
			for(int i=0;i<headers.length;++i){
				Header header=headers[i];
				if(!header.getName().toLowerCase().equals("set-cookie"))
					continue;
				MyList<MyList<String>> simpleCookies=regex(header.getValue(),"^([^; ]+?)=([^; ]+?)(?:;|$)",true);
				if(simpleCookies.size()>0){
					String cookieName=simpleCookies.get(0).get(0);
					String cookieValue=simpleCookies.get(0).get(1);
					Iterator<Cookie> iterator=CookieList.iterator();
					while(iterator.hasNext()){
						Cookie cookie=iterator.next();
						if(cookie.getName().equals(cookieName)){
							iterator.remove();
							break;
						}
					}
					CookieList.add(new Cookie(cookieName,cookieValue));
				}
			}
		}
	}
	
	/**
	 * Treats every name=value pair in the string as a cookie. For example, "a=1; b=2" stores a and
	 * b, replacing entries with those names. Each whole match is matched again to pull out its
	 * name and value.
	 */
	public void decodeCookie(String advCookie){
		synchronized(CookieList){
			String regex="([^; ]+?)=([^; ]+?)(?:;|$)";
			for(String simpleCookie:regex(advCookie,regex)){
				MyList<String> simpleCookies=regex(simpleCookie,regex,true).get(0);
				String cookieName=simpleCookies.get(0);
				String cookieValue=simpleCookies.get(1);
				Iterator<Cookie> iterator=CookieList.iterator();
				while(iterator.hasNext()){
					Cookie cookie=iterator.next();
					if(cookie.getName().equals(cookieName)){
						iterator.remove();
						break;
					}
				}
				CookieList.add(new Cookie(cookieName,cookieValue));
			}
		}
	}
	
	/**
	 * An empty string stops the Referer header from being sent on later requests.
	 */
	public void setReferer(String url){
		Referer=url;
	}
	
	/**
	 * null means requests are sent without a proxy being set on them.
	 */
	public void setProxy(HttpProxy proxy){
		this.proxy=proxy;
	}
	
	public static String formatJson(String json){
		return JSONUtils.formatJson(json);
	}
	
	/**
	 * The alphabet is the 10 digits, or 62 chars when letters are allowed. Each char comes from a
	 * new Random. A len of 0 or less returns "".
	 */
	public static String random(int len,boolean onlyNum){
		ArrayList<Character> arrayList=new ArrayList<Character>();
		
		for(int k=0;k<10;k++){
			arrayList.add(new Character(String.valueOf(k).charAt(0)));
		}
		
		if(!onlyNum){
			for(char n='a';n<='z';n=(char)(n+1)){
				arrayList.add(new Character(n));
			}
			for(char m='A';m<='Z';m=(char)(m+1)){
				arrayList.add(new Character(m));
			}
		}
		
		String random="";
		while(random.length()<len){
			random+=arrayList.get(new Random().nextInt(arrayList.size()));
		}
		return random;
	}
	
	/**
	 * Uses binary units. The decimals are the next lower unit as hundredths, truncated and padded
	 * to two digits. Examples: 1536 gives kb=1 and b=512, so 512/1024*100=50 and the result is
	 * "1.50KB". 1025 gives 0.09, which truncates to 0 and pads to "1.00KB". 1058816 gives mb=1 and
	 * kb=10, so 9.76 becomes "09" and the result is "1.09MB". A negative size returns "0B".
	 */
	public static String getSize(long size){
		if(size<0){
			return "0B";
		}
		try{
			long gb=size/1073741824;
			long mb=size%1073741824/1048576;
			long kb=size%1048576/1024;
			long b=size%1024;
			String result="";
			String xb;
			if(gb>0){
				xb=(int)(mb/1024.0F*100.0F)+"";
				if(xb.length()<2){
					while(xb.length()<2){
						xb="0"+xb;
					}
				}else{
					xb=xb.substring(0,2);
				}
				result=gb+(mb==0?"":"."+xb)+"GB";
			}else if(mb>0){
				xb=(int)(kb/1024.0F*100.0F)+"";
				if(xb.length()<2){
					while(xb.length()<2){
						xb="0"+xb;
					}
				}else{
					xb=xb.substring(0,2);
				}
				result=mb+(kb==0?"":"."+xb)+"MB";
			}else if(kb>0){
				xb=(int)(b/1024.0F*100.0F)+"";
				if(xb.length()<2){
					while(xb.length()<2){
						xb="0"+xb;
					}
				}else{
					xb=xb.substring(0,2);
				}
				result=kb+(b==0?"":"."+xb)+"KB";
			}else{
				result=b+"B";
			}
			
			return result;
		}catch(Exception e){
			return e.toString();
		}
	}
	
	/**
	 * The string is turned into bytes with the platform default charset.
	 */
	public static String MD5(String password){
		return MD5(password.getBytes());
	}
	
	/**
	 * Returns 32 uppercase hex chars, or null if no MD5 digest is available. byte0 is
	 * sign-extended to int, and &0xf after >>>4 keeps only the high nibble of the byte.
	 */
	public static String MD5(byte[] data){
		try{
			char hexDigits[]={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
			MessageDigest digest=MessageDigest.getInstance("MD5");
			digest.update(data);
			byte buf[]=digest.digest();
			char str[]=new char[buf.length*2];
			int k=0;
			for(int i=0;i<buf.length;i++){
				byte byte0=buf[i];
				str[k++]=hexDigits[byte0>>>4&0xf];
				str[k++]=hexDigits[byte0&0xf];
			}
			return new String(str);
		}catch(Exception e){
			return null;
		}
	}
	
	// true when a VPN-style interface or a default proxy is present
	public static boolean check(){
		// Interface names must equal "tun0" or "ppp0" exactly, so other names such as "tun1" pass.
		// Any failure while listing interfaces counts as detected.
		try{
			Enumeration<NetworkInterface> interfaces=NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements()){
				NetworkInterface intf=interfaces.nextElement();
				if(intf.getName().equals("tun0")||intf.getName().equals("ppp0")){
					return true;
				}
			}
			return HttpProxy.getDefault()!=null;
		}catch(Throwable e){
			return true;
		}
	}
	
	/**
	 * Describes one file part of an upload: the file, its form field name, and an optional content
	 * type and file name, both resolved from the file when left empty.
	 */
	public static final class FileData{
		
		private File file;
		
		public FileData(File upFile,String formname){
			this(upFile,formname,null);
		}
		
		public FileData(File upFile,String formname,String Content_Type){
			this(upFile,formname,Content_Type,null);
		}
		
		public FileData(File upFile,String formname,String Content_Type,String Filename){
			file=upFile;
			this.formname=formname;
			this.Content_Type=Content_Type;
			name=Filename;
		}
		
		public void setFile(File file){
			this.file=file;
		}
		
		public File getFile(){
			return file;
		}
		
		private String formname;
		private String Content_Type;
		private String name;
		
		public void setFormname(String formname){
			this.formname=formname;
		}
		
		public String getFormname(){
			return formname;
		}
		
		public void setContent_Type(String Content_Type){
			this.Content_Type=Content_Type;
		}
		
		/**
		 * The first call with a null or empty type stores the type derived from the file name.
		 * After that, setFile does not change the returned type unless it is reset.
		 */
		public String getContent_Type(){
			if(Content_Type==null||Content_Type.isEmpty()){
				Content_Type=MimeTypeUtils.getMimeType(file.getName());
			}
			return Content_Type;
		}
		
		public void setName(String Filename){
			name=Filename;
		}
		
		/**
		 * Not cached: a null or empty name falls back to the current file's name on each call.
		 */
		public String getName(){
			return name==null||name.isEmpty()?file.getName():name;
		}
	}
	
	/**
	 * Re-exposes the parent library class's static encode and decode overloads under this nested
	 * name. Each one delegates with its arguments unchanged.
	 */
	public static final class Base64 extends it.sauronsoftware.base64.Base64{
		
		public Base64(){
		}
		
		public static String encode(String destination){
			return it.sauronsoftware.base64.Base64.encode(destination);
		}
		
		public static String encode(String destination,String charset){
			return it.sauronsoftware.base64.Base64.encode(destination,charset);
		}
		
		public static String decode(String destination){
			return it.sauronsoftware.base64.Base64.decode(destination);
		}
		
		public static String decode(String destination,String charset){
			return it.sauronsoftware.base64.Base64.decode(destination,charset);
		}
		
		public static byte[] encode(byte[] destination){
			return it.sauronsoftware.base64.Base64.encode(destination);
		}
		
		public static byte[] encode(byte[] destination, int lineLength){
			return it.sauronsoftware.base64.Base64.encode(destination,lineLength);
		}
		
		public static byte[] decode(byte[] destination){
			return it.sauronsoftware.base64.Base64.decode(destination);
		}
		
		public static void encode(InputStream source,OutputStream target) throws IOException{
			it.sauronsoftware.base64.Base64.encode(source, target);
		}
		
		public static void encode(InputStream source,OutputStream target, int LineLength) throws IOException{
			it.sauronsoftware.base64.Base64.encode(source, target, LineLength);
		}
		
		public static void decode(InputStream source,OutputStream target) throws IOException{
			it.sauronsoftware.base64.Base64.decode(source,target);
		}
		
		public static void encode(File source,File target,int lineLength) throws IOException{
			it.sauronsoftware.base64.Base64.encode(source,target,lineLength);
		}
		
		public static void encode(File source,File target) throws IOException{
			it.sauronsoftware.base64.Base64.encode(source,target);
		}
		
		public static void decode(File source,File target) throws IOException{
			it.sauronsoftware.base64.Base64.decode(source,target);
		}
		
	}
	
}
