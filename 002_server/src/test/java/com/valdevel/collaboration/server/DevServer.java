package com.valdevel.collaboration.server;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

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
		HttpClient client = HttpClient.newHttpClient();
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
}
