/*
 * Stand-in for the app's account server, which can't be had: a small working server on loopback
 * with its state in memory. It answers the POST form requests of ApiRequestHelper with the JSON
 * that the app's containers read: accounts, owned voices, saved texts with growing numeric ids,
 * and paging of the file list. The mail that /register sends is printed instead.
 */
package apiserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

public class ApiServer implements HttpHandler {

	/** Files handed out by one /getFileList answer. */
	public static final int PAGE_SIZE = 10;
	static final String[] FREE_VOICES = { "usenglishfemale", "usenglishmale", "ukenglishfemale" };

	private static class Account {
		String userId;
		String password;
		long maxId; // the highest file id this account was given
		LinkedHashSet<String> voices = new LinkedHashSet<String>(Arrays.asList(FREE_VOICES));
	}

	private static class Text {
		long id;
		String userId;
		String filename;
		String text;
		String voice;
		long added;
	}

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final HashMap<String, Account> accounts = new HashMap<String, Account>();
	private final TreeMap<Long, Text> texts = new TreeMap<Long, Text>();
	private long nextFileId = 1;
	private long nextUserId = 1;
	private final SecureRandom random = new SecureRandom();

	private ApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts a server on loopback; port 0 takes a free one. */
	public static ApiServer start(int port) throws IOException {
		return new ApiServer(port);
	}

	/** The base URL that the app's "tts.api.url" setting takes. */
	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes an account with a known password, as one registered and mailed earlier. */
	public synchronized void addAccount(String email, String password) {
		Account account = new Account();
		account.userId = Long.toString(nextUserId++);
		account.password = password;
		accounts.put(email, account);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(exchange.getRequestBody());
		Object answer;
		synchronized (this) {
			answer = answer(exchange.getRequestURI().getPath(), form);
		}
		int status = 200;
		if (answer instanceof Integer) {
			status = (Integer) answer;
			answer = null;
		}
		byte[] body = (answer == null ? "" : gson.toJson(answer)).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The JSON answer as a map, or an HTTP error status where the app's container has no error field. */
	private Object answer(String path, Map<String, String> form) {
		String email = form.get("email");
		if (path.equals("/register")) {
			return register(email);
		}
		Account account = accounts.get(email);
		boolean known = account != null && account.password.equals(form.get("password"));
		if (path.equals("/login")) {
			if (!known) {
				return result("error", "reason", "Wrong email or password.");
			}
			LinkedHashMap<String, Object> ok = result("success", "userId", account.userId);
			ok.put("voices", account.voices.toArray(new String[0]));
			ok.put("maxID", Long.toString(account.maxId));
			return ok;
		}
		if (path.equals("/saveText")) {
			return known ? saveText(account, form.get("text"), form.get("voice")) : result("error", "message", "Wrong email or password.");
		}
		if (path.equals("/saveVoice")) {
			if (!known) {
				return result("error", "reason", "Wrong email or password.");
			}
			account.voices.add(form.get("voice"));
			return result("success", "voice", form.get("voice"));
		}
		if (!known) {
			return 403;
		}
		if (path.equals("/getFileList")) {
			return fileList(account, parseId(form.get("id")));
		}
		Text text = texts.get(parseId(path.equals("/getText") ? form.get("fileID") : form.get("id")));
		if (text == null || !text.userId.equals(account.userId)) {
			return 404;
		}
		if (path.equals("/getText")) {
			LinkedHashMap<String, Object> file = file(text);
			file.put("text", text.text);
			return file;
		}
		if (path.equals("/deleteText")) {
			texts.remove(text.id);
			return result("success", "id", Long.toString(text.id));
		}
		return 404;
	}

	private Object register(String email) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return result("error", "reason", "Please give a valid email address.");
		}
		if (accounts.containsKey(email)) {
			return result("error", "reason", "This email is already registered.");
		}
		StringBuilder password = new StringBuilder();
		for (int x = 0; x < 8; x++) {
			password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
		}
		addAccount(email, password.toString());
		System.out.println("[mail to " + email + "] Your account is ready. Your password: " + password);
		return result("success", "userId", accounts.get(email).userId);
	}

	private Object saveText(Account account, String words, String voice) {
		if (words == null || words.trim().length() == 0) {
			return result("error", "message", "There is no text to save.");
		}
		Text text = new Text();
		text.id = nextFileId++;
		text.userId = account.userId;
		text.text = words;
		text.filename = words.length() > 30 ? words.substring(0, 30) + "..." : words;
		text.voice = voice;
		text.added = System.currentTimeMillis();
		texts.put(text.id, text);
		account.maxId = text.id;

		LinkedHashMap<String, Object> ok = result("success", "fileId", Long.toString(text.id));
		ok.put("fileName", text.filename);
		ok.put("voice", text.voice);
		ok.put("added", text.added);
		return ok;
	}

	/**
	 * The account's files after the given id, one page, without their text. maxID is the last id of
	 * the page while more follow, else the account's highest, so the app's paging loop ends.
	 */
	private Object fileList(Account account, long afterId) {
		ArrayList<Object> page = new ArrayList<Object>();
		long lastId = afterId;
		boolean more = false;
		for (Text text : texts.tailMap(afterId, false).values()) {
			if (text.userId.equals(account.userId)) {
				if (page.size() == PAGE_SIZE) {
					more = true;
					break;
				}
				page.add(file(text));
				lastId = text.id;
			}
		}
		LinkedHashMap<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("maxID", Long.toString(more ? lastId : Math.max(afterId, account.maxId)));
		answer.put("fileList", page);
		return answer;
	}

	private static LinkedHashMap<String, Object> file(Text text) {
		LinkedHashMap<String, Object> file = new LinkedHashMap<String, Object>();
		file.put("id", Long.toString(text.id));
		file.put("filename", text.filename);
		file.put("voice", text.voice);
		file.put("added", text.added);
		return file;
	}

	private static LinkedHashMap<String, Object> result(String result, String key, String value) {
		LinkedHashMap<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("result", result);
		answer.put(key, value);
		return answer;
	}

	private static long parseId(String id) {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		HashMap<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
