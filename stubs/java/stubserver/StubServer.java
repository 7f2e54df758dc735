// Stand-in for the app's web servers (the transit, register and feedback servers, the APK download
// host and the static map image host), reached through stubs/hosts on port 80 of this machine. It
// records every request, answers the version check from the version it holds, issues and checks SMS
// codes, registers accounts and logs them in, serves the APK it holds and draws plain map images.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StubServer {
	public static final int PORT = 80;

	/** One request as the server received it. */
	public static final class Request {
		public final String host, path;
		public final Map<String, String> params;

		Request(String host, String path, Map<String, String> params) {
			this.host = host;
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return host + path + " " + params;
		}
	}

	private static HttpServer server;
	private static final List<Request> requests = new ArrayList<Request>();
	/** The SMS network: each text sent, as "phone: text". */
	private static final List<String> sms = new ArrayList<String>();
	private static final Map<String, String[]> codes = new HashMap<String, String[]>();
	private static final Map<String, String> accounts = new HashMap<String, String>();
	private static final Random random = new Random();
	private static String newestVersion;
	private static byte[] apk;

	/** Starts the server once, holding what stub-server.properties names. */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		Properties p = new Properties();
		p.load(StubServer.class.getResourceAsStream("/stub-server/stub-server.properties"));
		hold(p.getProperty("newest_version"), read(p.getProperty("apk")));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					answer(ex);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ex.close();
				}
			}
		});
		server.start();
	}

	/** Stops answering, as an unreachable server; start() brings it back. */
	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static byte[] read(String resource) throws Exception {
		InputStream in = StubServer.class.getResourceAsStream(resource);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** What the server holds: the newest version and its APK. */
	public static synchronized void hold(String version, byte[] apkFile) {
		newestVersion = version;
		apk = apkFile;
	}

	public static synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	public static synchronized List<String> sms() {
		return new ArrayList<String>(sms);
	}

	public static synchronized void clearRecords() {
		requests.clear();
		sms.clear();
	}

	static Map<String, String> params(String rawQuery) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return params;
	}

	private static void answer(HttpExchange ex) throws Exception {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceAll(":.*", "");
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = params(ex.getRequestURI().getRawQuery());
		synchronized (StubServer.class) {
			requests.add(new Request(host, path, params));
		}
		if (path.endsWith("/chkver.php")) {
			send(ex, 200, "text/plain", compare(params.get("ver"), newestVersion) < 0 ? "lower" : "latest");
		} else if (path.endsWith("/sendsms.php")) {
			send(ex, 200, "application/json", issueCode(params.get("phone")));
		} else if (path.endsWith("/register.php")) {
			send(ex, 200, "application/json", "{\"res_code\":" + register(params) + "}");
		} else if (path.endsWith("/login.php")) {
			boolean known = params.get("password") != null
					&& params.get("password").equals(account(params.get("phone")));
			send(ex, 200, "application/json", "{\"res_code\":" + (known ? 0 : 1) + "}");
		} else if (path.endsWith("/index.php") && host.equals("3g.gfan.com")) {
			send(ex, 200, "application/vnd.android.package-archive", apk);
		} else if (path.endsWith("/staticimage")) {
			send(ex, 200, "image/png", mapImage(number(params.get("width"), 400),
					number(params.get("height"), 240)));
		} else {
			send(ex, 200, "text/plain", "ok");
		}
	}

	/** Dotted versions compared part by part: -1, 0 or 1; a missing version is the lowest. */
	static int compare(String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? number(x[i], 0) : 0, i < y.length ? number(y[i], 0) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	/**
	 * No text message leaves this process, unlike the server it imitates, which sends the code to
	 * the phone by SMS. The code is only stored under a random identifier, added to the sms record
	 * and printed, so a test reads it back through sms().
	 */
	private static synchronized String issueCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		String identifier = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		codes.put(identifier, new String[] { phone, code });
		sms.add(phone + ": 验证码 " + code);
		System.out.println("[stub SMS] to " + phone + ": 验证码 " + code);
		return "{\"identifier\":\"" + identifier + "\",\"create_at\":" + System.currentTimeMillis() + "}";
	}

	/** 0 and a new account when the code is the one issued to that identifier and phone. */
	private static synchronized int register(Map<String, String> p) {
		String[] issued = codes.get(p.get("verifyCodeIdentify"));
		if (issued == null || !issued[0].equals(p.get("phone")) || !issued[1].equals(p.get("verifyCode"))
				|| p.get("password") == null || p.get("password").length() == 0)
			return 1;
		codes.remove(p.get("verifyCodeIdentify"));
		accounts.put(p.get("phone"), p.get("password"));
		return 0;
	}

	private static synchronized String account(String phone) {
		return accounts.get(phone);
	}

	/**
	 * Only width and height are read, defaulting to 400 by 240. Any centre, zoom or marker in the
	 * request is ignored, so every answer is the same beige image with a green dot in the middle,
	 * unlike a real static map service, which draws the requested area.
	 */
	private static byte[] mapImage(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xE8E4D8));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0x2E7D32));
		g.fillOval(width / 2 - 8, height / 2 - 8, 16, 16);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws Exception {
		send(ex, status, type + "; charset=UTF-8", body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private StubServer() {
	}
}
