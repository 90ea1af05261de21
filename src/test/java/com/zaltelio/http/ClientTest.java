package com.zaltelio.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTest {
	static final byte[] TEXT = "hello, 世界".getBytes(StandardCharsets.UTF_8);
	static SSLContext serverTls;
	static SSLContext clientTls;

	/** A self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
	@BeforeAll
	static void certificate(@TempDir Path dir) throws Exception {
		File store = dir.resolve("server.p12").toFile();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
			"-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
			"-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		serverTls = SSLContext.getInstance("TLS");
		serverTls.init(kmf.getKeyManagers(), null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		clientTls = SSLContext.getInstance("TLS");
		clientTls.init(null, tmf.getTrustManagers(), null);
	}

	static String body(Response response) throws Exception {
		try (InputStream in = response.getInput()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static byte[] compress(byte[] data, boolean gzip) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (OutputStream z = gzip ? new GZIPOutputStream(out) : new DeflaterOutputStream(out)) {
			z.write(data);
		}
		return out.toByteArray();
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** data split in two chunks, a chunk extension and a trailer. */
	static byte[] chunks(byte[] data) {
		int half = data.length / 2;
		return join(ascii(Integer.toHexString(half) + "\r\n"), Arrays.copyOfRange(data, 0, half),
			ascii("\r\n" + Integer.toHexString(data.length - half) + ";ext=1\r\n"), Arrays.copyOfRange(data, half, data.length),
			ascii("\r\n0\r\nX-Trailer: t\r\n\r\n"));
	}

	@Test
	void executeReadsEachKindOfBody() throws Exception {
		byte[] gzip = compress(TEXT, true);
		byte[] deflate = compress(TEXT, false);
		try (TestServer server = new TestServer(request -> {
			String path = request.substring(4, request.indexOf(request.contains("?") ? '?' : ' ', 4));
			try {
				switch (path) {
				case "/length": return join(ascii("HTTP/1.1 201 Created\r\nX-Kind: length\r\nContent-Length: " + TEXT.length + "\r\n\r\n"), TEXT);
				case "/chunked": return join(ascii("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"), chunks(TEXT));
				case "/close": return join(ascii("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n"), TEXT);
				case "/none": return ascii("HTTP/1.1 204 No Content\r\n\r\n");
				case "/gzip": return join(ascii("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + gzip.length + "\r\n\r\n"), gzip);
				default: return join(ascii("HTTP/1.1 200 OK\r\nContent-Encoding: deflate\r\nTransfer-Encoding: chunked\r\n\r\n"), chunks(deflate));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		})) {
			Client client = new Client();
			String base = "http://127.0.0.1:" + server.port();
			Response length = client.execute(new HttpGet(base + "/length?q=1"));
			assertEquals("HTTP/1.1", length.getVersion());
			assertEquals(201, length.getStatusCode());
			assertEquals("Created", length.getPrompt());
			assertEquals("length", length.getHeader("x-kind"));
			assertEquals("hello, 世界", body(length));
			assertTrue(server.requests.get(0).startsWith("GET /length?q=1 HTTP/1.1\r\nHost: 127.0.0.1:" + server.port() + "\r\n"));
			for (String path : new String[] {"/chunked", "/close", "/gzip", "/deflate"}) {
				assertEquals("hello, 世界", body(client.execute(new HttpGet(base + path))), path);
			}
			assertEquals("", body(client.execute(new HttpGet(base + "/none"))));
		}
	}

	@Test
	void postSendsMultipartEntityWithItsLength(@TempDir Path dir) throws Exception {
		File file = dir.resolve("a.bin").toFile();
		Files.write(file.toPath(), new byte[] {0, 1, 2, (byte) 255});
		try (TestServer server = new TestServer(request -> join(ascii("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n"), ascii("ok")))) {
			HttpPost post = new HttpPost("http://127.0.0.1:" + server.port() + "/up");
			post.addHeader("Content-Length", "999");
			FileEntity entity = new FileEntity();
			entity.addData(new FileEntity.StringData("name", "值"));
			entity.addData(new FileEntity.FileData(file, "file", "a.bin", "application/octet-stream"));
			post.setEntity(entity);
			assertEquals("ok", body(new Client().execute(post)));
			String request = server.requests.get(0);
			String boundary = request.replaceAll("(?s).*boundary=([^\r\n]+).*", "$1");
			String sent = request.substring(request.indexOf("\r\n\r\n") + 4);
			assertTrue(request.contains("Content-Length: " + sent.length() + "\r\n"));
			assertTrue(!request.contains("Content-Length: 999"));
			assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n"
				+ new String("值".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n"
				+ "\u0000\u0001\u0002\u00ff\r\n--" + boundary + "--\r\n", sent);
		}
	}

	@Test
	void keepAlivePoolsSocketsByReuseSetting() throws Exception {
		byte[] gzip = compress(TEXT, true);
		try (TestServer server = new TestServer(request -> request.contains("/gzip")
			? join(ascii("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nTransfer-Encoding: chunked\r\n\r\n"), chunks(gzip))
			: join(ascii("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n"), ascii("ok")))) {
			String url = "http://127.0.0.1:" + server.port();
			Client client = new Client();
			assertEquals("hello, 世界", body(client.execute(new HttpGet(url + "/gzip"))));
			assertEquals("ok", body(client.execute(new HttpGet(url))));
			assertEquals(1, server.connections.get());

			client.setReuseTimeout(100);
			Thread.sleep(1100);
			assertEquals("ok", body(client.execute(new HttpGet(url))));
			assertEquals(2, server.connections.get());
			assertEquals(1, server.closedByPeer.get());

			// With reuse off each request has its own connection, closed after use.
			client.setSocketReuse(false);
			Thread.sleep(600);
			int closed = server.closedByPeer.get();
			assertEquals("ok", body(client.execute(new HttpGet(url))));
			assertEquals("ok", body(client.execute(new HttpGet(url))));
			assertEquals(4, server.connections.get());
			long end = System.currentTimeMillis() + 2000;
			while (server.closedByPeer.get() < closed + 2 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(closed + 2, server.closedByPeer.get());

			// Reuse on again: the socket it pools expires once more.
			client.setSocketReuse(true);
			assertEquals("ok", body(client.execute(new HttpGet(url))));
			end = System.currentTimeMillis() + 2000;
			while (server.closedByPeer.get() < closed + 3 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(closed + 3, server.closedByPeer.get());
		}
	}

	TestServer tlsServer() throws Exception {
		SSLServerSocket socket = (SSLServerSocket) serverTls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		return new TestServer(socket, request -> join(ascii("HTTP/1.1 200 OK\r\nContent-Length: " + TEXT.length + "\r\n\r\n"), TEXT));
	}

	@Test
	void httpsTrustsCallersFactoryAndVerifier() throws Exception {
		try (TestServer server = tlsServer()) {
			Client client = new Client();
			client.setSSLSocketFactory(clientTls.getSocketFactory());
			client.setHostnameVerifier((host, session) -> host.equals("127.0.0.1"));
			assertEquals("hello, 世界", body(client.execute(new HttpGet("https://127.0.0.1:" + server.port() + "/"))));

			Client refusing = new Client();
			refusing.setSSLSocketFactory(clientTls.getSocketFactory());
			refusing.setHostnameVerifier((host, session) -> false);
			Response refused = refusing.execute(new HttpGet("https://127.0.0.1:" + server.port() + "/"));
			assertEquals(0, refused.getStatusCode());
			assertTrue(body(refused).startsWith("错误：java.lang.Throwable: was not verified"));
		}
	}

	@Test
	void proxySeesAbsoluteUrlAndTunnelsHttps() throws Exception {
		List<String> lines = new CopyOnWriteArrayList<>();
		try (TestServer target = tlsServer(); ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			TestServer.daemon(() -> {
				while (true) {
					Socket in = proxy.accept();
					String request = TestServer.readRequest(in.getInputStream());
					lines.add(request.substring(0, request.indexOf("\r\n")));
					if (request.startsWith("CONNECT")) {
						Socket out = new Socket("127.0.0.1", target.port());
						in.getOutputStream().write(ascii("HTTP/1.1 200 Connection established\r\nX-Proxy: 1\r\n\r\n"));
						TestServer.daemon(() -> in.getInputStream().transferTo(out.getOutputStream()));
						TestServer.daemon(() -> out.getInputStream().transferTo(in.getOutputStream()));
					} else {
						in.getOutputStream().write(ascii("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nproxy"));
						in.close();
					}
				}
			});
			Client client = new Client();
			client.setSSLSocketFactory(clientTls.getSocketFactory());
			client.setHostnameVerifier((host, session) -> host.equals(session.getPeerHost()));
			HttpGet plain = new HttpGet("http://example.invalid/a?b=1");
			plain.setProxy(new HttpProxy("127.0.0.1", proxy.getLocalPort()));
			assertEquals("proxy", body(client.execute(plain)));
			HttpGet tls = new HttpGet("https://localhost:" + target.port() + "/secure");
			tls.setProxy(new HttpProxy("127.0.0.1", proxy.getLocalPort()));
			assertEquals("hello, 世界", body(client.execute(tls)));
			assertEquals(List.of("GET http://example.invalid/a?b=1 HTTP/1.1", "CONNECT localhost:" + target.port() + " HTTP/1.1"), lines);
			assertTrue(target.requests.get(0).startsWith("GET /secure HTTP/1.1\r\n"));
		}
	}

	/**
	 * Answers A queries for svc.test with a CNAME to a.svc.test, 127.0.0.1 and 127.0.0.2, and any other
	 * name with NXDOMAIN; each answer follows a stale NXDOMAIN reply with another ID.
	 */
	static DatagramSocket dnsResponder() throws Exception {
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		TestServer.daemon(() -> {
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[512], 512);
				socket.receive(packet);
				byte[] query = packet.getData();
				int end = 12;
				StringBuilder name = new StringBuilder();
				while (query[end] != 0) {
					name.append(name.length() > 0 ? "." : "").append(new String(query, end + 1, query[end], StandardCharsets.US_ASCII));
					end += query[end] + 1;
				}
				boolean known = name.toString().equals("svc.test");
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] stale = {(byte) ~query[0], query[1], (byte) 0x81, (byte) 0x83, 0, 0, 0, 0, 0, 0, 0, 0};
				socket.send(new DatagramPacket(stale, 12, packet.getSocketAddress()));
				reply.write(query, 0, 2);
				reply.writeBytes(new byte[] {(byte) 0x81, (byte) (known ? 0x80 : 0x83), 0, 1, 0, (byte) (known ? 3 : 0), 0, 0, 0, 0});
				reply.write(query, 12, end + 5 - 12);
				if (known) {
					reply.writeBytes(new byte[] {(byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 4, 1, 'a', (byte) 0xc0, 12});
				}
				for (int i = 1; known && i <= 2; i++) {
					reply.writeBytes(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, (byte) i});
				}
				socket.send(new DatagramPacket(reply.toByteArray(), reply.size(), packet.getSocketAddress()));
			}
		});
		return socket;
	}

	@Test
	void dnsParsersResolveNamesForRequests() throws Throwable {
		try (DatagramSocket dns = dnsResponder();
			TestServer server = new TestServer(request -> join(ascii("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n"), ascii("ok")))) {
			DnsParserPro parser = new DnsParserPro("127.0.0.1", dns.getLocalPort());
			assertEquals("127.0.0.1", parser.getByName("svc.test", 2000).getHostAddress());
			InetAddress[] all = parser.getAllByName("svc.test", 2000);
			assertEquals("[127.0.0.1, 127.0.0.2]", Arrays.toString(Arrays.stream(all).map(InetAddress::getHostAddress).toArray()));
			assertEquals("NDS Parsing Timeout", assertThrows(RuntimeException.class, () -> parser.getByName("unknown.test", 500)).getMessage());
			assertTrue(DefaultDnsParser.getDefault().getByName("localhost", 2000).isLoopbackAddress());

			Client client = new Client();
			client.setDnsParser(parser);
			assertEquals("ok", body(client.execute(new HttpGet("http://svc.test:" + server.port() + "/"))));
			assertTrue(server.requests.get(0).contains("\r\nHost: svc.test:" + server.port() + "\r\n"));
		}
	}

	@Test
	void refusedConnectionGivesErrorResponse() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		Response response = new Client().execute(new HttpGet("http://127.0.0.1:" + port + "/"));
		assertEquals(0, response.getStatusCode());
		assertTrue(response.isClosed());
		assertTrue(body(response).startsWith("错误：java.net.ConnectException"));
	}
}
