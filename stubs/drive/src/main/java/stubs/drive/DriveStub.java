/*
 * Stand-in for Google Drive v3 and its sign-in (Google's OAuth2 service), written for this program,
 * which can't reach Google here. A small Drive server kept in memory: it answers the drive/v3/...,
 * upload/drive/v3/... and download/drive/v3/... requests that the real Drive Java client sends
 * (files, revisions, permissions, changes, channels) and POSTs change notifications to watching
 * channels. Its sign-in is a plain stand-in, not a rebuild: /o/oauth2/auth approves at once and
 * redirects with a code naming the login_hint user; the code for a user is their email, and /token
 * exchanges it (or the refresh token) for a bearer token that acts as that user.
 *
 * Run: java -jar stubs/drive/target/drive-stub.jar PORT; in tests: DriveStub.start(0).
 */
package stubs.drive;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

public final class DriveStub {
	static final String FOLDER = "application/vnd.google-apps.folder", SHORTCUT = "application/vnd.google-apps.shortcut";
	private static final String JSON = "application/json; charset=UTF-8";
	private static final Logger logger = Logger.getLogger(DriveStub.class.getName());
	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
	/** The photo of every user: a grey 1x1 PNG. */
	private static final byte[] PHOTO = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4XmNYAAAAogChSryaAgAAAABJRU5ErkJggg==");

	/** A file or folder; each user's root folder is one with root set. */
	static final class F {
		String id, name, mimeType, description, owner, modifier, shortcutTarget, thumbType;
		final List<String> parents = new ArrayList<>();
		boolean trashed, root;
		final Map<String, String> properties = new LinkedHashMap<>();
		long created, modified, version;
		byte[] content, thumb;
		final List<Rev> revisions = new ArrayList<>();
		final List<Perm> perms = new ArrayList<>();
	}

	private static final class Rev {
		String id, mimeType, modifier;
		long time;
		byte[] content;
		boolean keep;
	}

	private static final class Perm {
		String id, type, role, email, domain;
	}

	private static final class Change {
		String fileId;
		long time;
		Set<String> users;
	}

	private static final class Channel {
		String id, resourceId, token, address, user;
	}

	private static final class Upload {
		String user, fileId, mediaType;
		JsonObject meta;
		Map<String, String> params;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	/** An error, answered as Drive's JSON error body with the HTTP status code. */
	static final class DriveException extends RuntimeException {
		final int code;
		final String reason;

		DriveException(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}
	}

	private static final class Resp {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new HashMap<>();

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "drive-stub");
		t.setDaemon(true);
		return t;
	});
	private final HttpClient notifier = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private final Map<String, F> files = new LinkedHashMap<>();
	private final Map<String, String> roots = new HashMap<>(); // email -> root folder id: the known users
	private final Map<String, String> tokens = new HashMap<>(); // access token -> email
	private final Map<String, Upload> uploads = new HashMap<>();
	private final List<Change> changes = new ArrayList<>(); // page token N starts at changes.get(N - 1)
	private final List<Channel> channels = new ArrayList<>();
	private long clock;

	private DriveStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in on 127.0.0.1 at the port (0: any free port). */
	public static DriveStub start(int port) throws IOException {
		return new DriveStub(port);
	}

	/** The root URL, such as http://127.0.0.1:8081/ (for Drive.Builder.setRootUrl). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java -jar drive-stub.jar PORT");
			System.exit(2);
		}
		System.out.println("Drive stand-in listening at " + start(Integer.parseInt(args[0])).getUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		Resp r;
		try {
			Headers h = ex.getRequestHeaders();
			byte[] body = ex.getRequestBody().readAllBytes();
			if ("gzip".equalsIgnoreCase(h.getFirst("Content-Encoding"))) // the client gzips what it sends
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			// The client sends PATCH as POST with X-HTTP-Method-Override where its transport lacks PATCH.
			String method = Objects.requireNonNullElse(h.getFirst("X-HTTP-Method-Override"), ex.getRequestMethod());
			String[] path = ex.getRequestURI().getPath().substring(1).split("/");
			Map<String, String> params = params(ex.getRequestURI().getRawQuery());
			synchronized (this) {
				r = route(method.toUpperCase(Locale.ROOT), path, params, h, body);
			}
		} catch (DriveException e) {
			r = error(e.code, e.reason, e.getMessage());
		} catch (JsonParseException | IllegalArgumentException | IllegalStateException | IOException e) {
			r = error(400, "badRequest", "Bad Request: " + e.getMessage());
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, "Drive stand-in failed on " + ex.getRequestURI(), e);
			r = error(500, "internalError", "Internal Error");
		}
		r.headers.forEach(ex.getResponseHeaders()::set);
		int length = r.body == null || r.body.length == 0 ? -1 : r.body.length;
		if (length > 0)
			ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, length);
		if (length > 0)
			ex.getResponseBody().write(r.body);
		ex.close();
	}

	private Resp route(String method, String[] p, Map<String, String> q, Headers h, byte[] body) {
		if (p[0].equals("download")) // the client's media downloads: download/drive/v3/...
			p = Arrays.copyOfRange(p, 1, p.length);
		String path = String.join("/", p);
		if (path.equals("o/oauth2/auth") && method.equals("GET"))
			return authorize(q);
		if (path.equals("token") && method.equals("POST"))
			return token(params(new String(body, StandardCharsets.UTF_8)));
		if (path.equals("photo.png"))
			return new Resp(200, "image/png", PHOTO);
		if (p.length == 2 && p[0].equals("thumbnails") && files.containsKey(p[1]) && files.get(p[1]).thumb != null)
			return new Resp(200, files.get(p[1]).thumbType, files.get(p[1]).thumb);
		if (path.startsWith("upload/drive/v3/files"))
			return upload(method, p, q, h, body);
		if (!path.startsWith("drive/v3/"))
			throw notFound("Not Found");
		String user = user(h);
		if (p.length > 3 && p[2].equals("files"))
			return file(method, p, q, body, user, file(p[3], user));
		if (path.equals("drive/v3/files") && method.equals("GET"))
			return list(q, user);
		if (path.equals("drive/v3/files") && method.equals("POST"))
			return write(user, null, json(body), q, null, null);
		if (path.equals("drive/v3/changes/startPageToken"))
			return json(object("startPageToken", String.valueOf(changes.size() + 1)));
		if (path.equals("drive/v3/changes") && method.equals("GET"))
			return changes(q, user);
		if (path.equals("drive/v3/changes/watch") && method.equals("POST"))
			return watch(q, json(body), user);
		if (path.equals("drive/v3/channels/stop") && method.equals("POST"))
			return stopChannel(json(body));
		throw notFound("Not Found");
	}

	// Sign-in ------------------------------------------------------------------------------------

	private Resp authorize(Map<String, String> q) {
		// client_id, scope and response_type are ignored, and redirect_uri is used just as it is
		// given, whereas Google rejects an unknown client or a redirect_uri that is not registered
		// for it.
		String email = q.get("login_hint"), redirect = q.get("redirect_uri");
		if (email == null || !email.contains("@") || redirect == null)
			throw new IllegalArgumentException("redirect_uri and login_hint (the user's email) are required");
		Resp r = new Resp(302, null, null);
		r.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(email)
				+ (q.get("state") == null ? "" : "&state=" + encode(q.get("state"))));
		return r;
	}

	/**
	 * A code can be exchanged any number of times, and client_id, client_secret and redirect_uri
	 * are never checked, unlike Google's token endpoint, where a code works only once and the
	 * client has to match the one that asked for it.
	 */
	private Resp token(Map<String, String> form) {
		String grant = form.getOrDefault("grant_type", ""), refresh = form.getOrDefault("refresh_token", "");
		String email = grant.equals("authorization_code") ? form.get("code")
				: grant.equals("refresh_token") && refresh.startsWith("refresh-") ? refresh.substring("refresh-".length()) : null;
		if (email == null || !email.contains("@"))
			return new Resp(400, JSON, gson.toJson(object("error", "invalid_grant", "error_description", "Bad code or refresh token."))
					.getBytes(StandardCharsets.UTF_8));
		email = email.toLowerCase(Locale.ROOT);
		rootId(email);
		String token = "at-" + newId();
		tokens.put(token, email);
		// The token never really expires; a refresh token names its user, so it outlives a restart.
		JsonObject o = object("access_token", token, "token_type", "Bearer", "refresh_token", "refresh-" + email);
		o.addProperty("expires_in", 3600);
		return json(o);
	}

	private String user(Headers h) {
		String auth = h.getFirst("Authorization");
		String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
		if (user == null)
			throw new DriveException(401, "authError", "Invalid Credentials");
		return user;
	}

	/** The id of the user's root folder ("My Drive"), made at first use. */
	String rootId(String email) {
		return roots.computeIfAbsent(email, e -> {
			F root = new F();
			root.id = newId();
			root.name = "My Drive";
			root.mimeType = FOLDER;
			root.owner = root.modifier = e;
			root.root = true;
			root.created = root.modified = now();
			files.put(root.id, root);
			return root.id;
		});
	}

	// Files --------------------------------------------------------------------------------------

	private Resp file(String method, String[] p, Map<String, String> q, byte[] body, String user, F f) {
		String part = p.length > 4 ? p[4] : "", sub = p.length > 5 ? p[5] : null;
		if (part.isEmpty() && method.equals("GET")) {
			if (!"media".equals(q.get("alt")))
				return json(json(f, user));
			if (f.mimeType.startsWith("application/vnd.google-apps."))
				throw new DriveException(403, "fileNotDownloadable", "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
			return new Resp(200, f.mimeType, f.content);
		}
		if (part.isEmpty() && method.equals("PATCH"))
			return write(user, f.id, json(body), q, null, null);
		if (part.isEmpty() && method.equals("DELETE")) {
			if (!f.owner.equals(user))
				throw forbidden();
			remove(f);
			return new Resp(204, null, null);
		}
		if (part.equals("copy") && method.equals("POST"))
			return copy(f, json(body), q, user);
		if (part.equals("export") && method.equals("GET")) {
			if (f.content == null || q.get("mimeType") == null)
				throw new DriveException(403, "fileNotExportable", "Export needs a mimeType and a file with content.");
			return new Resp(200, q.get("mimeType"), f.content); // the stand-in converts nothing: the stored content as it is
		}
		if (part.equals("revisions") && method.equals("GET") && sub == null) {
			JsonArray list = new JsonArray();
			f.revisions.forEach(rev -> list.add(json(rev, user)));
			return json(wrap("revisions", list));
		}
		if (part.equals("revisions") && method.equals("GET")) {
			Rev rev = f.revisions.stream().filter(r -> r.id.equals(sub)).findFirst().orElseThrow(() -> notFound("Revision not found: " + sub + "."));
			return "media".equals(q.get("alt")) ? new Resp(200, rev.mimeType, rev.content) : json(json(rev, user));
		}
		if (part.equals("permissions"))
			return permissions(method, f, sub, json(body), user);
		throw notFound("Not Found");
	}

	/** The file the user can see, or Drive's 404. */
	private F file(String id, String user) {
		F f = files.get(id.equals("root") ? rootId(user) : id);
		if (f == null || role(f, user, false, 0) == 0)
			throw notFound("File not found: " + id + ".");
		return f;
	}

	/** 3 owner, 2 writer, 1 reader or commenter, 0 none; the parent folders' permissions count too. */
	private int role(F f, String user, boolean listing, int depth) {
		int role = f.owner.equals(user) ? 3 : 0;
		for (Perm p : f.perms)
			if (p.type.equals("anyone") && !listing || user.equals(p.email) || p.domain != null && user.endsWith("@" + p.domain))
				role = Math.max(role, p.role.equals("reader") || p.role.equals("commenter") ? 1 : 2);
		for (String parent : f.parents)
			if (depth < 20 && files.containsKey(parent))
				role = Math.max(role, role(files.get(parent), user, listing, depth + 1));
		return role;
	}

	private Resp list(Map<String, String> q, String user) {
		Predicate<F> query = q.getOrDefault("q", "").isBlank() ? f -> true : Query.parse(q.get("q"), this, user);
		List<F> found = files.values().stream().filter(f -> !f.root && role(f, user, true, 0) > 0 && query.test(f))
				.collect(Collectors.toList());
		Comparator<F> order = (a, b) -> 0;
		// Only modifiedTime, createdTime and name, each with an optional desc, can order the list
		// here. Any other key that Drive accepts, such as folder or starred, gives 400.
		for (String key : q.getOrDefault("orderBy", "").split(",")) {
			String name = key.trim().replaceFirst(" +desc$", "");
			Comparator<F> c = name.equals("modifiedTime") ? Comparator.comparingLong(f -> f.modified)
					: name.equals("createdTime") ? Comparator.comparingLong(f -> f.created)
					: name.equals("name") ? Comparator.comparing(f -> f.name.toLowerCase(Locale.ROOT)) : null;
			if (c == null && !name.isEmpty())
				throw new DriveException(400, "invalid", "Invalid Value");
			if (c != null)
				order = order.thenComparing(key.trim().endsWith(" desc") ? c.reversed() : c);
		}
		found.sort(order);
		int size = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("pageSize", "100"))));
		int start = Integer.parseInt(q.getOrDefault("pageToken", "0"));
		JsonArray page = new JsonArray();
		found.stream().skip(start).limit(size).forEach(f -> page.add(json(f, user)));
		JsonObject o = wrap("files", page);
		if (start + size < found.size())
			o.addProperty("nextPageToken", String.valueOf(start + size));
		return json(o);
	}

	/** Creates (id null) or updates a file from its metadata, and its content when given. */
	private Resp write(String user, String id, JsonObject meta, Map<String, String> q, byte[] content, String mediaType) {
		F f;
		Set<String> before = Set.of();
		if (id == null) {
			f = new F();
			f.id = newId();
			f.owner = user;
			f.created = now();
			f.name = "Untitled";
			f.mimeType = Objects.requireNonNullElse(mediaType, "application/octet-stream");
			if (meta.has("parents"))
				for (JsonElement parent : meta.getAsJsonArray("parents"))
					addParent(f, parent.getAsString(), user);
			else
				f.parents.add(rootId(user));
		} else {
			f = file(id, user);
			if (role(f, user, false, 0) < 2)
				throw forbidden();
			before = audience(f);
		}
		apply(f, meta, user);
		if (id == null && content == null && !f.mimeType.equals(FOLDER) && !f.mimeType.equals(SHORTCUT))
			content = new byte[0];
		if (f.mimeType.equals(SHORTCUT) && f.shortcutTarget == null)
			throw new DriveException(400, "required", "Required: shortcutDetails.targetId");
		for (String parent : q.getOrDefault("addParents", "").split(","))
			if (!parent.isBlank())
				addParent(f, parent.trim(), user);
		for (String parent : q.getOrDefault("removeParents", "").split(","))
			f.parents.remove(parent.trim().equals("root") ? rootId(user) : parent.trim());
		// Each write with content adds a revision and none is ever dropped, whereas Drive purges
		// revisions that are not kept forever once they are old or too many.
		if (content != null) {
			Rev rev = new Rev();
			rev.id = String.valueOf(f.revisions.size() + 1);
			rev.mimeType = f.mimeType;
			rev.modifier = user;
			rev.time = now();
			rev.content = f.content = content;
			rev.keep = "true".equals(q.get("keepRevisionForever"));
			f.revisions.add(rev);
		}
		f.modified = meta.has("modifiedTime") ? Instant.parse(meta.get("modifiedTime").getAsString()).toEpochMilli() : now();
		f.modifier = user;
		f.version++;
		files.put(f.id, f);
		changed(f, before);
		return json(json(f, user));
	}

	private void apply(F f, JsonObject meta, String user) {
		if (meta.has("name"))
			f.name = meta.get("name").getAsString();
		if (meta.has("description"))
			f.description = meta.get("description").isJsonNull() ? null : meta.get("description").getAsString();
		if (meta.has("mimeType"))
			f.mimeType = meta.get("mimeType").getAsString();
		if (meta.has("trashed"))
			f.trashed = meta.get("trashed").getAsBoolean();
		if (meta.has("properties")) // merged: a null value removes the key
			for (Map.Entry<String, JsonElement> e : meta.getAsJsonObject("properties").entrySet())
				if (e.getValue().isJsonNull())
					f.properties.remove(e.getKey());
				else
					f.properties.put(e.getKey(), e.getValue().getAsString());
		JsonObject hints = meta.has("contentHints") ? meta.getAsJsonObject("contentHints") : new JsonObject();
		if (hints.has("thumbnail")) { // served at thumbnailLink
			JsonObject thumbnail = hints.getAsJsonObject("thumbnail");
			f.thumb = Base64.getUrlDecoder().decode(thumbnail.get("image").getAsString().replace('+', '-').replace('/', '_'));
			f.thumbType = thumbnail.has("mimeType") ? thumbnail.get("mimeType").getAsString() : "image/png";
		}
		if (meta.has("shortcutDetails"))
			f.shortcutTarget = file(meta.getAsJsonObject("shortcutDetails").get("targetId").getAsString(), user).id;
	}

	private void addParent(F f, String id, String user) {
		F parent = file(id, user);
		if (!parent.mimeType.equals(FOLDER))
			throw new DriveException(400, "invalidParent", "The parent " + id + " is not a folder.");
		if (!f.parents.contains(parent.id))
			f.parents.add(parent.id);
	}

	private Resp copy(F source, JsonObject meta, Map<String, String> q, String user) {
		if (!meta.has("name"))
			meta.addProperty("name", "Copy of " + source.name);
		if (!meta.has("description") && source.description != null)
			meta.addProperty("description", source.description);
		if (!meta.has("parents"))
			meta.add("parents", gson.toJsonTree(source.parents));
		if (!meta.has("properties"))
			meta.add("properties", gson.toJsonTree(source.properties));
		// A folder comes out here as a new, empty folder, whereas Drive refuses to copy folders.
		return write(user, null, meta, q, source.content, source.mimeType);
	}

	/** Deletes the file and, for a folder, everything in it. */
	private void remove(F f) {
		Set<String> before = audience(f);
		// Every child is deleted whoever owns it, whereas Drive deletes only the descendants that
		// the user owns.
		for (F child : new ArrayList<>(files.values()))
			if (child.parents.contains(f.id) && files.containsKey(child.id))
				remove(child);
		files.remove(f.id);
		changed(f, before);
	}

	// Uploads: resumable (what the Java client sends), multipart (what curl -F sends) and media ----

	private Resp upload(String method, String[] p, Map<String, String> q, Headers h, byte[] body) {
		if (method.equals("PUT")) { // the content of a resumable upload, in one or more pieces
			Upload u = uploads.get(q.getOrDefault("upload_id", ""));
			if (u == null)
				throw notFound("Upload not found.");
			u.data.writeBytes(body);
			String range = h.getFirst("Content-Range"); // bytes 0-99/100, bytes 0-99/* or bytes */100
			String total = range == null ? null : range.substring(range.lastIndexOf('/') + 1);
			if (total != null && (total.equals("*") || u.data.size() < Long.parseLong(total))) {
				Resp r = new Resp(308, null, null);
				if (u.data.size() > 0)
					r.headers.put("Range", "bytes=0-" + (u.data.size() - 1));
				return r;
			}
			uploads.remove(q.get("upload_id"));
			return write(u.user, u.fileId, u.meta, u.params, u.data.toByteArray(), u.mediaType);
		}
		String user = user(h), id = p.length > 4 ? p[4] : null;
		if (!method.equals(id == null ? "POST" : "PATCH"))
			throw notFound("Not Found");
		switch (q.getOrDefault("uploadType", "")) {
		case "resumable":
			Upload u = new Upload();
			u.user = user;
			u.fileId = id == null ? null : file(id, user).id;
			u.meta = json(body);
			u.params = q;
			u.mediaType = h.getFirst("X-Upload-Content-Type");
			String uploadId = newId();
			uploads.put(uploadId, u);
			Resp r = new Resp(200, null, null);
			r.headers.put("Location", "http://" + h.getFirst("Host") + "/upload/drive/v3/files" + (id == null ? "" : "/" + id)
					+ "?uploadType=resumable&upload_id=" + uploadId);
			return r;
		case "multipart": // multipart/related or multipart/form-data: the metadata, then the content
			String s = new String(body, StandardCharsets.ISO_8859_1);
			String boundary = "--" + h.getFirst("Content-Type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			List<String[]> parts = new ArrayList<>(); // {headers, body}
			for (int at = s.indexOf(boundary), next; at >= 0 && !s.startsWith("--", at + boundary.length()); at = next + 2) {
				next = s.indexOf("\r\n" + boundary, at + boundary.length());
				if (next < 0)
					break;
				String part = s.substring(s.indexOf("\r\n", at), next); // CRLF, the part's headers, CRLF CRLF, its body
				int split = part.indexOf("\r\n\r\n");
				if (split < 0)
					break;
				parts.add(new String[] { part.substring(0, split).toLowerCase(Locale.ROOT), part.substring(split + 4) });
			}
			if (parts.size() != 2)
				throw new DriveException(400, "badContent", "A multipart upload has the metadata part and the content part.");
			byte[] content = parts.get(1)[1].getBytes(StandardCharsets.ISO_8859_1);
			String type = parts.get(1)[0].matches("(?s).*content-type:.*") ? parts.get(1)[0].replaceAll("(?s).*content-type:\\s*([^\\r\\n;]+).*", "$1") : null;
			return write(user, id, json(parts.get(0)[1].getBytes(StandardCharsets.ISO_8859_1)), q, content, type);
		case "media":
			return write(user, id, new JsonObject(), q, body, h.getFirst("Content-Type"));
		default:
			throw new DriveException(400, "invalid", "Invalid value for uploadType");
		}
	}

	// Permissions --------------------------------------------------------------------------------

	private Resp permissions(String method, F f, String permissionId, JsonObject body, String user) {
		if (method.equals("GET") && permissionId == null) {
			Perm owner = new Perm();
			owner.id = owner.email = f.owner;
			owner.type = "user";
			owner.role = "owner";
			JsonArray list = new JsonArray();
			list.add(json(owner));
			f.perms.forEach(p -> list.add(json(p)));
			return json(wrap("permissions", list));
		}
		if (role(f, user, false, 0) < 2)
			throw forbidden();
		Set<String> before = audience(f);
		Resp r;
		if (method.equals("POST") && permissionId == null) {
			Perm p = new Perm(); // its id names who it is for: the email, the domain or anyoneWithLink
			p.type = body.has("type") ? body.get("type").getAsString() : "";
			p.role = body.has("role") ? body.get("role").getAsString() : null;
			// The role is not checked against Drive's list: owner, or any unknown value, is stored
			// and counts as writer in role(). Drive rejects unknown roles and needs
			// transferOwnership for owner, and by default it emails the person the file is shared
			// with, which never happens here.
			if (p.role == null || !Set.of("user", "group", "domain", "anyone").contains(p.type))
				throw new DriveException(400, "required", "Permission type and role are required.");
			if (p.type.equals("user") || p.type.equals("group"))
				rootId(p.id = p.email = body.get("emailAddress").getAsString().toLowerCase(Locale.ROOT));
			else
				p.id = p.type.equals("anyone") ? "anyoneWithLink" : (p.domain = body.get("domain").getAsString().toLowerCase(Locale.ROOT));
			f.perms.removeIf(old -> old.id.equals(p.id));
			f.perms.add(p);
			r = json(json(p));
		} else if (method.equals("DELETE") && permissionId != null) {
			if (!f.perms.removeIf(p -> p.id.equals(permissionId)))
				throw notFound("Permission not found: " + permissionId + ".");
			r = new Resp(204, null, null);
		} else
			throw notFound("Not Found");
		changed(f, before);
		return r;
	}

	// Changes and channels -----------------------------------------------------------------------

	/** The users who see the file in their lists. */
	private Set<String> audience(F f) {
		return roots.keySet().stream().filter(u -> role(f, u, true, 0) > 0).collect(Collectors.toSet());
	}

	/** Logs a change for those who saw the file before or see it now, and tells their channels. */
	private void changed(F f, Set<String> before) {
		Change c = new Change();
		c.fileId = f.id;
		c.time = now();
		c.users = new HashSet<>(before);
		if (files.containsKey(f.id))
			c.users.addAll(audience(f));
		changes.add(c);
		for (Channel channel : channels)
			if (c.users.contains(channel.user))
				notify(channel, "change");
	}

	private Resp changes(Map<String, String> q, String user) {
		int at = Integer.parseInt(q.getOrDefault("pageToken", "")) - 1;
		if (at < 0)
			throw new DriveException(400, "invalid", "Invalid Value");
		int size = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("pageSize", "100"))));
		Map<String, JsonObject> latest = new LinkedHashMap<>(); // the last change of each file in the page
		for (int count = 0; at < changes.size() && count < size; at++) {
			Change c = changes.get(at);
			if (!c.users.contains(user))
				continue;
			count++;
			F f = files.get(c.fileId);
			boolean removed = f == null || role(f, user, true, 0) == 0;
			latest.remove(c.fileId);
			if (removed && "false".equals(q.get("includeRemoved")))
				continue;
			JsonObject o = object("changeType", "file", "fileId", c.fileId, "time", Instant.ofEpochMilli(c.time).toString());
			o.addProperty("removed", removed);
			if (!removed)
				o.add("file", json(f, user));
			latest.put(c.fileId, o);
		}
		JsonArray list = new JsonArray();
		latest.values().forEach(list::add);
		JsonObject o = wrap("changes", list);
		o.addProperty(at < changes.size() ? "nextPageToken" : "newStartPageToken", String.valueOf(at + 1));
		return json(o);
	}

	private Resp watch(Map<String, String> q, JsonObject body, String user) {
		if (q.get("pageToken") == null || !body.has("id") || !body.has("address"))
			throw new DriveException(400, "required", "Required: pageToken, id and address");
		Channel c = new Channel();
		c.id = body.get("id").getAsString();
		c.token = body.has("token") ? body.get("token").getAsString() : null;
		c.address = body.get("address").getAsString(); // plain http is allowed here, unlike Drive
		HttpRequest.newBuilder(URI.create(c.address)); // a bad address fails here, with 400
		c.user = user;
		c.resourceId = newId();
		channels.add(c);
		notify(c, "sync");
		return json(object("id", c.id, "resourceId", c.resourceId, "token", c.token,
				"resourceUri", getUrl() + "drive/v3/changes?pageToken=" + q.get("pageToken"),
				"expiration", String.valueOf(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L)));
	}

	private Resp stopChannel(JsonObject body) {
		String id = body.has("id") ? body.get("id").getAsString() : "", resource = body.has("resourceId") ? body.get("resourceId").getAsString() : "";
		if (!channels.removeIf(c -> c.id.equals(id) && c.resourceId.equals(resource)))
			throw notFound("Channel '" + id + "' not found.");
		return new Resp(204, null, null);
	}

	/** POSTs a notification to the channel's address, without waiting for the answer. */
	private void notify(Channel c, String state) {
		// Only the channel id, state, resource id and token headers are sent, whereas Drive also
		// sends X-Goog-Message-Number, X-Goog-Resource-URI and X-Goog-Channel-Expiration.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(c.address)).POST(HttpRequest.BodyPublishers.noBody())
				.header("X-Goog-Channel-ID", c.id).header("X-Goog-Resource-State", state).header("X-Goog-Resource-ID", c.resourceId);
		if (c.token != null)
			b.header("X-Goog-Channel-Token", c.token);
		notifier.sendAsync(b.build(), BodyHandlers.discarding()).exceptionally(e -> {
			logger.log(Level.INFO, "Notification to " + c.address + " failed: " + e);
			return null;
		});
	}

	// JSON ---------------------------------------------------------------------------------------

	private JsonObject json(F f, String user) {
		// The fields parameter is ignored and every field below is always written, whereas Drive
		// v3 returns only a few fields, such as id, name and mimeType, unless fields asks for
		// more.
		JsonObject o = object("id", f.id, "name", f.name, "mimeType", f.mimeType, "description", f.description,
				"createdTime", Instant.ofEpochMilli(f.created).toString(), "modifiedTime", Instant.ofEpochMilli(f.modified).toString(),
				"version", String.valueOf(f.version));
		if (!f.root)
			o.add("parents", gson.toJsonTree(f.parents));
		o.addProperty("trashed", f.trashed);
		o.add("properties", gson.toJsonTree(f.properties));
		JsonArray owners = new JsonArray();
		owners.add(user(f.owner, user));
		o.add("owners", owners);
		o.add("lastModifyingUser", user(f.modifier, user));
		o.addProperty("ownedByMe", f.owner.equals(user));
		o.addProperty("shared", !f.perms.isEmpty());
		// capabilities holds only canEdit, out of the many flags that Drive reports.
		o.add("capabilities", wrap("canEdit", new JsonPrimitive(role(f, user, false, 0) >= 2)));
		if (f.content != null) {
			o.addProperty("size", String.valueOf(f.content.length));
			o.addProperty("md5Checksum", md5(f.content));
			o.addProperty("headRevisionId", f.revisions.get(f.revisions.size() - 1).id);
		}
		if (f.shortcutTarget != null)
			o.add("shortcutDetails", object("targetId", f.shortcutTarget,
					"targetMimeType", files.containsKey(f.shortcutTarget) ? files.get(f.shortcutTarget).mimeType : null));
		if (f.thumb != null)
			o.addProperty("thumbnailLink", getUrl() + "thumbnails/" + f.id);
		return o;
	}

	private JsonObject json(Rev rev, String user) {
		JsonObject o = object("id", rev.id, "mimeType", rev.mimeType, "modifiedTime", Instant.ofEpochMilli(rev.time).toString(),
				"size", String.valueOf(rev.content.length), "md5Checksum", md5(rev.content));
		o.addProperty("keepForever", rev.keep);
		o.add("lastModifyingUser", user(rev.modifier, user));
		return o;
	}

	private JsonObject json(Perm p) {
		return object("id", p.id, "type", p.type, "role", p.role, "emailAddress", p.email, "domain", p.domain,
				"displayName", p.email == null ? null : p.email.substring(0, p.email.indexOf('@')));
	}

	private JsonObject user(String email, String me) {
		JsonObject o = object("displayName", email.substring(0, email.indexOf('@')), "emailAddress", email,
				"photoLink", getUrl() + "photo.png", "permissionId", email);
		o.addProperty("me", email.equals(me));
		return o;
	}

	// Plumbing -----------------------------------------------------------------------------------

	private static JsonObject object(String... keysAndValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			if (keysAndValues[i + 1] != null)
				o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	private static JsonObject json(byte[] body) {
		String s = new String(body, StandardCharsets.UTF_8);
		return s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
	}

	private static Resp json(JsonObject o) {
		return new Resp(200, JSON, gson.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private static Resp error(int code, String reason, String message) {
		JsonArray errors = new JsonArray();
		errors.add(object("domain", "global", "reason", reason, "message", message));
		JsonObject error = wrap("errors", errors);
		error.addProperty("code", code);
		error.addProperty("message", message);
		Resp r = new Resp(code, JSON, gson.toJson(wrap("error", error)).getBytes(StandardCharsets.UTF_8));
		if (code == 401)
			r.headers.put("WWW-Authenticate", "Bearer realm=\"stand-in\", error=\"invalid_token\"");
		return r;
	}

	private static DriveException notFound(String message) {
		return new DriveException(404, "notFound", message);
	}

	private static DriveException forbidden() {
		return new DriveException(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
			if (!pair.isEmpty()) {
				int i = pair.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String md5(byte[] content) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Milliseconds, strictly increasing, so that each write has its own time. */
	private long now() {
		return clock = Math.max(System.currentTimeMillis(), clock + 1);
	}
}
