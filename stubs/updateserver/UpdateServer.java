/*
 * Stand-in for the update server that UpdateConfig asks (not the real server): a small HTTP server on
 * loopback that answers /update from the packages P_N.apk in a folder and serves that folder's files
 * under /files/. Tests start it in-process; alone: java stubs/updateserver/UpdateServer.java PORT DIR SHOW_DAYS SHOW_COUNT
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
	private final HttpServer server;
	private final File dir;
	private final int showDays, showCount;

	public UpdateServer(int port, File dir, int showDays, int showCount) throws IOException {
		this.dir = dir;
		this.showDays = showDays;
		this.showCount = showCount;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/update", this::update);
		server.createContext("/files/", this::file);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void update(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
			String[] p = kv.split("=", 2);
			q.put(p[0], p.length > 1 ? p[1] : "");
		}
		Pattern name = Pattern.compile(Pattern.quote(q.get("pkg")) + "_(\\d+)\\.apk");
		File best = null;
		int top = Integer.parseInt(q.get("vercode"));
		for (File f : dir.listFiles()) {
			Matcher m = name.matcher(f.getName());
			if (m.matches() && Integer.parseInt(m.group(1)) > top) {
				top = Integer.parseInt(m.group(1));
				best = f;
			}
		}
		String json = "{\"code\":0,\"update\":0}";
		if (best != null) {
			try {
				String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(best.toPath())));
				json = String.format("{\"code\":0,\"update\":1,\"vercode\":%d,\"apk_url\":\"%s/files/%s\",\"file_md5\":\"%s\","
						+ "\"dialog_url\":\"%s/files/dialog.png\",\"show_days\":%d,\"show_count\":%d}",
						top, url(), best.getName(), md5, url(), showDays, showCount);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex) throws IOException {
		File f = new File(dir, ex.getRequestURI().getPath().substring("/files/".length()));
		if (f.isFile()) {
			send(ex, 200, Files.readAllBytes(f.toPath()));
		} else {
			send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]),
				Integer.parseInt(args[2]), Integer.parseInt(args[3]));
		System.out.println("update server on " + s.url() + "/update, files from " + args[1]);
	}
}
