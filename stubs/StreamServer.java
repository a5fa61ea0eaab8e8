package com.allefen.soyluna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the station and file servers the app's data points at (http://localhost:8089/...).
 * It serves the .wav, .pls and .m3u files of a folder by name, plays remote.wav in a loop as the
 * live stream at /stream, and answers the stream's status page /7.html with the listener counts
 * of that stream. Run it with {@code java stubs/StreamServer.java 8089 stubs/www}.
 */
public class StreamServer
{
	/** The file played at /stream; its name is the song title of /7.html. */
	static final String STREAM_FILE = "remote.wav";
	/** Listener limit reported as MAX on /7.html. */
	static final int MAX_LISTENERS = 32;

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor;
	private final Map<String, Integer> listeners = new HashMap<String, Integer>();
	private int currentListeners;
	private int peakListeners;
	private volatile boolean running;

	public StreamServer(final int port, final File folder) throws IOException {
		this.folder = folder;
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// One thread per request, since each /stream listener keeps its thread.
		this.executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		});
		this.server.setExecutor(this.executor);
		this.server.createContext("/", this::serveFile);
		this.server.createContext("/stream", this::serveStream);
		this.server.createContext("/7.html", this::serveStatus);
	}

	public void start() {
		this.running = true;
		this.server.start();
	}

	public void stop() {
		this.running = false;
		this.server.stop(0);
		this.executor.shutdownNow();
	}

	/** The port it listens on (the one given, or the one picked for port 0). */
	public int getPort() {
		return this.server.getAddress().getPort();
	}

	private void serveFile(final HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		String type = null;
		if (name.endsWith(".wav")) {
			type = "audio/x-wav";
		} else if (name.endsWith(".pls")) {
			type = "audio/x-scpls";
		} else if (name.endsWith(".m3u")) {
			type = "audio/x-mpegurl";
		}
		File file = new File(this.folder, name);
		if (type == null || name.contains("/") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, type, Files.readAllBytes(file.toPath()));
	}

	/**
	 * Sends the stream file over and over, one pass per its playing time, until the listener
	 * leaves or the server stops. The listener counts while it is connected.
	 */
	private void serveStream(final HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File(this.folder, STREAM_FILE).toPath());
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			this.currentListeners++;
			this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
			this.listeners.merge(address, 1, Integer::sum);
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			while (this.running) {
				out.write(audio);
				out.flush();
				Thread.sleep((audio.length - 44) * 1000L / byteRate(audio));
			}
		} catch (IOException | InterruptedException e) {
			// the listener left, or the server stopped
		} finally {
			synchronized (this) {
				this.currentListeners--;
				this.listeners.merge(address, -1, Integer::sum);
				this.listeners.remove(address, 0);
			}
		}
	}

	/**
	 * CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE; STATUS is 1 (on air), UNIQUE counts the distinct
	 * addresses among the current listeners, BITRATE is the stream file's, in kbit/s.
	 */
	private void serveStatus(final HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File(this.folder, STREAM_FILE).toPath());
		String body;
		synchronized (this) {
			body = this.currentListeners + ",1," + this.peakListeners + "," + MAX_LISTENERS + ","
					+ this.listeners.size() + "," + byteRate(audio) * 8 / 1000 + "," + STREAM_FILE;
		}
		send(exchange, "text/html", ("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
	}

	/** Bytes per second, from the WAV header. */
	private static int byteRate(final byte[] wav) {
		return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
	}

	private static void send(final HttpExchange exchange, final String type, final byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	public static void main(final String[] args) throws IOException {
		StreamServer server = new StreamServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("StreamServer on http://localhost:" + server.getPort() + "/ serving " + args[1]);
	}
}
