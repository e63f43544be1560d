package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts that the playlists name (a podcast feed, remote audio files and a
 * live stream with its Shoutcast status page), which can't be reached here. A small HTTP server on
 * the loopback address, JDK only, that computes what it serves from the files in its folder
 * (stubs/stubhost/files, or the folder in the setting stubhost.dir):
 * <ul>
 * <li>/feed.xml: an RSS feed with one item per file in audio/, its enclosure pointing here;</li>
 * <li>/7.html: the Shoutcast status line, built from status.properties;</li>
 * <li>/stream: the live stream, the audio file that status.properties names;</li>
 * <li>any other path: that file, typed by its extension; with ?slow=MS it is sent in 1 KiB
 * pieces MS milliseconds apart.</li>
 * </ul>
 * The port is the setting stubhost.port (default 8765), which the track arrays use.
 * Start it with: java -cp target/classes stubhost.StubHost [port]
 */
public final class StubHost {

	public static final int DEFAULT_PORT = 8765;

	private final HttpServer server;
	private final File root;

	private StubHost(int port, File root) throws IOException {
		this.root = root;
		// Bound to the loopback address only, unlike the public hosts it stands in for, so only
		// clients on this machine can reach it; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	/** Starts a host on the port of the setting stubhost.port. */
	public static StubHost start() throws IOException {
		return start(Integer.getInteger("stubhost.port", DEFAULT_PORT));
	}

	public static StubHost start(int port) throws IOException {
		StubHost host = new StubHost(port, new File(System.getProperty("stubhost.dir", "stubs/stubhost/files")));
		host.server.start();
		return host;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StubHost host = args.length > 0 ? start(Integer.parseInt(args[0])) : start();
		System.out.println("Stub host serving " + host.root.getAbsolutePath() + " at " + host.baseUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			if ("/feed.xml".equals(path)) {
				sendText(exchange, "application/rss+xml", feed());
			} else if ("/7.html".equals(path)) {
				sendText(exchange, "text/html", statusPage());
			} else if ("/stream".equals(path)) {
				// Unlike a live stream, which keeps sending until the client leaves, this sends
				// one audio file with its full length and then ends the response.
				sendFile(exchange, new File(root, "audio/" + status().getProperty("stream.file")), 0);
			} else {
				File file = new File(root, path).getCanonicalFile();
				if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				int slow = query != null && query.startsWith("slow=") ? Integer.parseInt(query.substring(5)) : 0;
				sendFile(exchange, file, slow);
			}
		} catch (IOException | RuntimeException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private Properties status() throws IOException {
		Properties status = new Properties();
		try (InputStream in = new FileInputStream(new File(root, "status.properties"))) {
			status.load(in);
		}
		return status;
	}

	private String statusPage() throws IOException {
		Properties s = status();
		// Shoutcast's 7.html: current listeners, server status, peak, max, unique, bitrate, song.
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ s.getProperty("currentListeners") + "," + s.getProperty("serverStatus") + ","
				+ s.getProperty("peakListeners") + "," + s.getProperty("maxListeners") + ","
				+ s.getProperty("uniqueListeners") + "," + s.getProperty("bitrate") + ","
				+ s.getProperty("songTitle") + "</body></html>";
	}

	private String feed() {
		File[] files = new File(root, "audio").listFiles(File::isFile);
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Stub podcast</title>\n");
		for (File f : files) {
			String name = f.getName();
			String title = name.substring(0, name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length());
			xml.append("<item><title>").append(title).append("</title><description>Episode ").append(title)
					.append("</description><enclosure url=\"").append(baseUrl()).append("/audio/").append(name)
					.append("\" length=\"").append(f.length()).append("\" type=\"").append(typeOf(name))
					.append("\"/></item>\n");
		}
		return xml.append("</channel></rss>\n").toString();
	}

	private static String typeOf(String name) {
		if (name.endsWith(".wav")) return "audio/wav";
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".html")) return "text/html";
		if (name.endsWith(".xml")) return "application/xml";
		return "application/octet-stream";
	}

	private static void sendText(HttpExchange exchange, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void sendFile(HttpExchange exchange, File file, int slowMillis) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", typeOf(file.getName()));
		exchange.sendResponseHeaders(200, file.length());
		byte[] buffer = new byte[slowMillis > 0 ? 1024 : 16384];
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				if (slowMillis > 0) {
					out.flush();
					Thread.sleep(slowMillis);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
