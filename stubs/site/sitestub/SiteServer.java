// Stand-in for the site's servers (webapp.example, service.example), which can't be had here.
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1:443 with the certificate that the build makes (target/site.p12). It answers
 * the ping, hands out events to the device poll, records the event reports and serves the files
 * under stubs/site/files for event images.
 */
public class SiteServer {
	private static SiteServer running;

	private final HttpsServer server;
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private final List<JSONObject> reports = new ArrayList<JSONObject>();
	private final List<JSONObject> polls = new ArrayList<JSONObject>();
	/** How long a poll with no new events is held open, waiting for one. */
	public volatile long holdMillis = 20000;
	/** When not 0, every request is answered with this status, as by a failing server. */
	public volatile int failWith;
	/** Requests received, by path, answered or failed. */
	private final HashMap<String, Integer> hits = new HashMap<String, Integer>();
	/** Raised by clear(), which ends the polls held before it. */
	private int generation;
	/** Requests being answered. */
	private int open;

	/** The server, started on first use. */
	public static synchronized SiteServer get() throws Exception {
		if (running == null)
			running = new SiteServer();
		return running;
	}

	private SiteServer() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/site.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/api/ping.php", handler(this::ping));
		server.createContext("/api/device/poll.php", handler(this::poll));
		server.createContext("/api/notification/event.php", handler(this::report));
		server.createContext("/files/", handler(this::file));
		server.start();
	}

	private interface Answer {
		void answer(HttpExchange ex, String body) throws Exception;
	}

	private HttpHandler handler(final Answer answer) {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					synchronized (SiteServer.this) {
						hits.merge(ex.getHttpContext().getPath(), 1, Integer::sum);
						open++;
					}
					if (failWith != 0)
						send(ex, failWith, "text/plain", "failing".getBytes(StandardCharsets.UTF_8));
					else
						answer.answer(ex, body);
				} catch (Exception e) {
					send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
					synchronized (SiteServer.this) {
						open--;
					}
				}
			}
		};
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private void ping(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
	}

	/** {"id","cursor","v"} gets {"cursor":N,"events":[...]}: the events above the cursor, N the highest id sent. */
	private void poll(HttpExchange ex, String body) throws Exception {
		JSONObject req = new JSONObject(body);
		long cursor = req.getLong("cursor");
		JSONArray found = new JSONArray();
		synchronized (this) {
			polls.add(req);
			int gen = generation;
			long until = System.currentTimeMillis() + holdMillis;
			while (true) {
				for (JSONObject e : events) {
					if (e.getLong("id") > cursor)
						found.put(e);
				}
				long left = until - System.currentTimeMillis();
				if (found.length() > 0 || left <= 0 || gen != generation)
					break;
				wait(left);
			}
		}
		for (int i = 0; i < found.length(); i++)
			cursor = Math.max(cursor, found.getJSONObject(i).getLong("id"));
		JSONObject answer = new JSONObject().put("cursor", cursor).put("events", found);
		send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void report(HttpExchange ex, String body) throws Exception {
		JSONObject r = new JSONObject(body);
		synchronized (this) {
			reports.add(r);
		}
		System.out.println("[site] report " + r);
		send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex, String body) throws IOException {
		Path root = Paths.get("stubs/site/files").toAbsolutePath().normalize();
		Path p = root.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
		if (!p.startsWith(root) || !Files.isRegularFile(p))
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, Files.probeContentType(p) == null ? "application/octet-stream" : Files.probeContentType(p), Files.readAllBytes(p));
	}

	/** Adds an event for the next poll, and answers a poll that is held. */
	public synchronized void addEvent(long id, String title, String body, String url, String image) throws Exception {
		events.add(new JSONObject().put("id", id).put("title", title).put("body", body).put("url", url).put("image", image));
		notifyAll();
	}

	/** Adds the events of a JSON file: an array of {"id","title","body","url","image"}. */
	public void addEvents(String path) throws Exception {
		JSONArray a = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		for (int i = 0; i < a.length(); i++) {
			JSONObject e = a.getJSONObject(i);
			addEvent(e.getLong("id"), e.getString("title"), e.getString("body"), e.optString("url"), e.optString("image"));
		}
	}

	public synchronized List<JSONObject> reports() {
		return new ArrayList<JSONObject>(reports);
	}

	public synchronized List<JSONObject> polls() {
		return new ArrayList<JSONObject>(polls);
	}

	/** How many requests came for the path: "/api/ping.php", "/api/device/poll.php", ... */
	public synchronized int hits(String path) {
		return hits.getOrDefault(path, 0);
	}

	/** Answers the held polls, waits until no request is open, then forgets events, reports, polls, hits and settings. */
	public void clear() throws InterruptedException {
		synchronized (this) {
			generation++;
			notifyAll();
		}
		for (int i = 0; i < 500 && open() > 0; i++)
			Thread.sleep(10);
		Thread.sleep(50);
		synchronized (this) {
			events.clear();
			reports.clear();
			polls.clear();
			hits.clear();
			failWith = 0;
			holdMillis = 20000;
		}
	}

	private synchronized int open() {
		return open;
	}
}
