/*
 * Talks HTTP to the shared dev server through one cookie-keeping client, so the session from
 * signIn carries over to later requests in the same test. redirect asserts a 302 and returns its
 * Location, and user pulls the JSON user object out of a host page's script. The save test posts a
 * GWT-RPC save, then runs the saveFiles cron until Drive shows a second revision.
 */
package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pages and the save chain in App Engine's local dev server, with the Drive stand-in.
 */
class ServerIT {

	static DevServer server;
	/**
	 * HttpClient does not follow redirects unless told to, so each 302 reaches redirect to be
	 * checked.
	 */
	final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void start() throws Exception {
		server = DevServer.get();
	}

	HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> get(String url) throws Exception {
		// Addresses starting with http are used as they are; all others are joined to the server's
		// base URL.
		return send(HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : server.url + url)));
	}

	HttpResponse<String> post(String url, String contentType, String body) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	String redirect(HttpResponse<String> response) {
		assertEquals(302, response.statusCode(), response.body());
		return response.headers().firstValue("Location").get();
	}

	/** The user object of a host page. */
	JsonObject user(HttpResponse<String> page) {
		assertEquals(200, page.statusCode());
		String body = page.body();
		// 11 is the length of the text var user = with its spaces. The object ends at the first
		// semicolon followed by a newline anywhere in the body.
		return JsonParser.parseString(body.substring(body.indexOf("var user = ") + 11, body.indexOf(";\n"))).getAsJsonObject();
	}

	/** Signs in through the dev server's login page; from the Drive page "/" on, OAuth2 through the stand-in. */
	void signIn(String email) throws Exception {
		redirect(post(server.url + "/_ah/login", "application/x-www-form-urlencoded",
				"action=Log+In&continue=%2F&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)));
		// After login, / redirects to the authorization endpoint at the DriveStub, with the email
		// given last as the login hint.
		String authorization = redirect(get("/"));
		assertTrue(authorization.startsWith(server.drive.getUrl() + "o/oauth2/auth?"), authorization);
		assertTrue(authorization.endsWith("&login_hint=" + email), authorization);
		// The authorize URL redirects back to the app, and following that redirect leads to /.
		assertEquals("/", redirect(get(redirect(get(authorization)))));
	}

	@Test
	void pagesSignInAuthorizeAndServeTheHostPages() throws Exception {
		String id = server.createFile("alice@example.com", "Notes");
		assertTrue(get("/").body().contains("href=\"/_ah/login?continue=%2F\""));
		// a file page skips the splash screen, and its state is kept while the visitor signs in
		assertTrue(redirect(get("/file/F/" + id)).contains("/_ah/login?continue="));
		signIn("alice@example.com");
		assertEquals(server.url + "/file/F/" + id, redirect(get("/")));

		JsonObject file = user(get("/file/F/" + id + "?embedded=true"));
		assertEquals("alice@example.com", file.get("email").getAsString());
		assertEquals("gmail.com", file.get("domain").getAsString());
		assertEquals(id, file.get("driveFileId").getAsString());
		// driveParentId comes from the path segment before the file id.
		assertEquals("F", file.get("driveParentId").getAsString());
		assertEquals("Notes", file.get("name").getAsString());
		assertEquals("alice@example.com", file.get("owner").getAsString());
		assertEquals("true", file.get("embedded").getAsString());
		assertEquals("true", file.get("editable").getAsString());
		assertEquals("alice", file.get("lastModifyingUser").getAsString());

		HttpResponse<String> start = get("/");
		assertTrue(start.body().contains("/startpage/startpage.nocache.js"));
		// The plain start page has an empty exampleId, while an /apps/ path such as meeting_notes
		// gives the example's name as meetingNotes.
		assertEquals("", user(start).get("exampleId").getAsString());
		assertEquals("meetingNotes", user(get("/apps/meeting_notes")).get("exampleId").getAsString());
		String state = "{\"action\":\"open\",\"ids\":[\"" + id + "\"]}";
		// A Drive open state with one id redirects straight to that file's page.
		assertEquals(server.url + "/file/" + id, redirect(get("/?state=" + URLEncoder.encode(state, StandardCharsets.UTF_8))));
	}

	@Test
	void aPendingSaveIsWrittenToDriveByTheSaveFilesCron() throws Exception {
		signIn("bob@example.com");
		String id = server.createFile("bob@example.com", "Saved");
		// A serialized GWT-RPC call to the service's save method, posted the way the compiled
		// client would post it, with the file id spliced in.
		String rpc = "7|0|10|" + server.url + "/filepage/|0|com.valdevel.collaboration.shared.CollaborationService|save"
				+ "|java.lang.String/2004016611|Z|en|bob@example.com|" + id + "|text/plain|1|2|3|4|5|5|5|5|5|6|7|8|9|10|0|";
		HttpResponse<String> saved = send(HttpRequest.newBuilder(URI.create(server.url + "/filepage/collaborationService"))
				.header("Content-Type", "text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "0")
				.POST(HttpRequest.BodyPublishers.ofString(rpc)));
		// A GWT-RPC answer that succeeded starts with //OK.
		assertTrue(saved.body().startsWith("//OK"), saved.body());
		// the datastore's queries are eventually consistent, so the cron may find the save on a later run
		for (int i = 0; i < 40 && !server.drive("bob@example.com", "GET", "files/" + id + "/revisions", null).contains("\"2\""); i++) {
			assertEquals(200, get("/saveFiles").statusCode());
			Thread.sleep(250);
		}
		assertTrue(server.drive("bob@example.com", "GET", "files/" + id + "/revisions", null).contains("\"id\": \"2\""));
	}
}
