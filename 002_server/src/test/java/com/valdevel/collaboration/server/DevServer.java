package com.valdevel.collaboration.server;

import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import stubs.drive.DriveStub;

/**
 * For the *IT tests: the Drive stand-in in this JVM and App Engine's local dev server running the
 * exploded war (failsafe's war.dir, with the SDK at sdk.dir) on free ports, with the settings that
 * point at the stand-in. Started once per test JVM, stopped when it ends; the dev server's output
 * goes to target/devserver.log, its data to target/devserver-data (emptied at the start).
 */
public final class DevServer {

	private static DevServer instance;

	private final HttpClient client = HttpClient.newHttpClient();
	public final DriveStub drive;
	/** The program's root, such as http://127.0.0.1:PORT (no trailing slash). */
	public final String url;

	public static synchronized DevServer get() throws Exception {
		if (instance == null) {
			instance = new DevServer();
		}
		return instance;
	}

	private DevServer() throws Exception {
		drive = DriveStub.start(0);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://127.0.0.1:" + port;
		String sdk = System.getProperty("sdk.dir"), war = System.getProperty("war.dir");
		File target = new File(war).getParentFile(), data = new File(target, "devserver-data");
		FileUtils.deleteDirectory(data);
		Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.net=ALL-UNNAMED",
				"--add-opens", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
				"--add-opens", "java.base/sun.net.www.protocol.https=ALL-UNNAMED",
				"-Ddrive.rootUrl=" + drive.getUrl(), "-Doauth.authorizationUrl=" + drive.getUrl() + "o/oauth2/auth",
				"-Doauth.tokenUrl=" + drive.getUrl() + "token", "-Doauth.clientId=test", "-Doauth.clientSecret=test",
				"-Dthumbnail.frameUrl=" + url + "/images/photo.png",
				"-cp", sdk + "/lib/appengine-tools-api.jar", "com.google.appengine.tools.development.DevAppServerMain",
				"--sdk_root=" + sdk, "--address=127.0.0.1", "--port=" + port, "--disable_update_check",
				"--generated_dir=" + data, war)
				.redirectErrorStream(true).redirectOutput(new File(target, "devserver.log"))
				.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			process.destroy();
			drive.stop();
		}));
		for (int i = 0;; i++) {
			try {
				client.send(HttpRequest.newBuilder(URI.create(url + "/help.html")).build(), HttpResponse.BodyHandlers.discarding());
				return;
			} catch (java.io.IOException e) {
				if (i == 120 || !process.isAlive()) {
					throw new IllegalStateException("The dev server did not start, see devserver.log", e);
				}
				Thread.sleep(500);
			}
		}
	}

	/** A Drive access token of the user, from the stand-in's token endpoint. */
	public String token(String email) throws Exception {
		String body = client.send(HttpRequest.newBuilder(URI.create(drive.getUrl() + "token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
						"grant_type=authorization_code&code=" + URLEncoder.encode(email, StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		return JsonParser.parseString(body).getAsJsonObject().get("access_token").getAsString();
	}

	/** Calls the Drive stand-in as the user, the way a run puts input into it with curl. */
	public String drive(String email, String method, String path, String json) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(drive.getUrl() + "drive/v3/" + path))
				.header("Authorization", "Bearer " + token(email)).header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	public String createFile(String email, String name) throws Exception {
		String file = drive(email, "POST", "files", "{\"name\": \"" + name + "\", \"mimeType\": \"text/plain\"}");
		return JsonParser.parseString(file).getAsJsonObject().get("id").getAsString();
	}
}
