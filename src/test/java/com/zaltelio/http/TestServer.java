/*
 * Runs a loopback HTTP/1.1 server for tests that answers each request with whatever bytes a
 * handler returns. The constructor starts a daemon accept loop, and each accepted socket gets its
 * own daemon thread running serve. serve reads requests one after another with readRequest,
 * records each in requests, and writes the handler's reply. The connection stays open until the
 * peer closes it or a reply contains "Connection: close". The counters and the request list are
 * written from many threads, hence atomic and copy-on-write types; close ends the accept loop by
 * making accept throw.
 */
package com.zaltelio.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** A raw HTTP/1.1 server on 127.0.0.1 that answers each request with the bytes a handler gives. */
class TestServer implements AutoCloseable {
	final ServerSocket server;
	final AtomicInteger connections = new AtomicInteger();
	final AtomicInteger closedByPeer = new AtomicInteger();
	final List<String> requests = new CopyOnWriteArrayList<>();

	TestServer(Function<String, byte[]> handler) throws IOException {
		// Port 0 makes the system choose a free port, which port() reads back; 50 is the accept
		// backlog.
		this(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), handler);
	}

	TestServer(ServerSocket server, Function<String, byte[]> handler) {
		this.server = server;
		daemon(() -> {
			while (true) {
				Socket socket = server.accept();
				connections.incrementAndGet();
				daemon(() -> serve(socket, handler));
			}
		});
	}

	int port() {
		return server.getLocalPort();
	}

	private void serve(Socket socket, Function<String, byte[]> handler) throws IOException {
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (true) {
				String request = readRequest(in);
				if (request == null) {
					closedByPeer.incrementAndGet();
					return;
				}
				requests.add(request);
				byte[] reply = handler.apply(request);
				out.write(reply);
				out.flush();
				// ISO-8859-1 maps every byte to one char, so the search covers the whole reply,
				// body included, without decoding errors.
				if (new String(reply, StandardCharsets.ISO_8859_1).contains("Connection: close")) {
					return;
				}
			}
		}
	}

	/** The head and the Content-Length body of one request as ISO-8859-1 text; null at end of stream. */
	static String readRequest(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// One byte at a time so nothing past the blank line is taken from the stream; a body or a
		// following pipelined request stays unread.
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
			int c = in.read();
			// End of stream anywhere before the blank line, even halfway through a head, yields
			// null, which serve counts as a close by the peer.
			if (c == -1) {
				return null;
			}
			head.write(c);
		}
		String text = head.toString(StandardCharsets.ISO_8859_1);
		// Case-insensitive name, but exactly one space after the colon; with no match no body is
		// read, and readNBytes returns fewer bytes if the stream ends first.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)Content-Length: (\\d+)").matcher(text);
		return text + (m.find() ? new String(in.readNBytes(Integer.parseInt(m.group(1))), StandardCharsets.ISO_8859_1) : "");
	}

	static byte[] reply(String head, byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(head.getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(body);
		return out.toByteArray();
	}

	interface Task {
		void run() throws Exception;
	}

	static void daemon(Task task) {
		Thread thread = new Thread(() -> {
			try {
				task.run();
			} catch (Exception ignored) {
			}
		});
		// Daemon threads let the test JVM exit while sockets are still open.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
