package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * The start page in Chromium: the user's Drive files by date, paging, search, the owner filter, the
 * examples, an example's address (and an unknown one's error) and the account card.
 */
class StartPageIT {

	static final String HEADERS = ".fs-TableSection .fs-FilesSection:first-child", NAMES = ".fs-FileName";
	static DevServer server;

	@BeforeAll
	static void start() throws Exception {
		server = DevServer.get();
	}

	/** Puts a file into Drive, modified that long ago. */
	String file(String email, String name, Duration age) throws Exception {
		return JsonParser.parseString(server.drive(email, "POST", "files", "{\"name\": \"" + name
				+ "\", \"mimeType\": \"text/plain\", \"modifiedTime\": \"" + Instant.now().minus(age) + "\"}"))
				.getAsJsonObject().get("id").getAsString();
	}

	@Test
	void filesByDateWithPagingSearchAndOwnerFilter() throws Exception {
		String me = "lister@example.com";
		file(me, "Today file", Duration.ofHours(1));
		file(me, "Yesterday file", Duration.ofHours(30));
		file(me, "Week file", Duration.ofDays(4));
		file(me, "Month file", Duration.ofDays(20));
		file(me, "Old file", Duration.ofDays(100));
		for (int i = 0; i < 100; i++) {
			file(me, "Archive " + i, Duration.ofDays(200 + i));
		}
		String shared = file("sharer@example.com", "Shared with me", Duration.ofHours(2));
		server.drive("sharer@example.com", "POST", "files/" + shared + "/permissions",
				"{\"type\": \"user\", \"role\": \"reader\", \"emailAddress\": \"" + me + "\"}");
		Browser b = new Browser(server, me);
		try {
			// the first page: 100 files, newest first, under one header per period
			b.count(NAMES, 100);
			assertEquals(List.of("Today file", "Shared with me", "Yesterday file", "Week file", "Month file", "Old file"),
					b.texts(NAMES).subList(0, 6));
			List<String> headers = List.of("Today", "Yesterday", "Previous 7 days", "Previous 30 days", "Earlier");
			assertEquals(headers, b.texts(HEADERS));
			// scrolled past half, the next page follows
			JavascriptExecutor js = (JavascriptExecutor) b.driver;
			js.executeScript("window.scrollTo(0, document.body.scrollHeight)");
			b.count(NAMES, 106);
			assertEquals(headers, b.texts(HEADERS));

			// search, at the end of the list: the results under one header, the examples hidden
			js.executeScript("window.scrollTo(0, document.body.scrollHeight)");
			WebElement search = b.find(".fs-SearchBox");
			search.sendKeys("week", Keys.ENTER);
			b.count(NAMES, 1);
			assertEquals(List.of("Week file"), b.texts(NAMES));
			assertEquals(List.of("Search results"), b.texts(HEADERS));
			assertFalse(b.driver.findElement(By.cssSelector(".fs-SectionExamples")).isDisplayed());
			search.clear();
			search.sendKeys("no such file", Keys.ENTER);
			assertEquals("No files match your search.", b.find(".fs-MessageSection").getText());
			assertEquals(0, b.texts(NAMES).size());
			search.clear();
			search.sendKeys(Keys.ENTER);
			b.count(NAMES, 100);
			assertTrue(b.find(".fs-SectionExamples").isDisplayed());

			new Select(b.find(".fs-TableSection select")).selectByVisibleText("Not owned by me");
			b.count(NAMES, 1);
			assertEquals(List.of("Shared with me"), b.texts(NAMES));
			new Select(b.find(".fs-TableSection select")).selectByVisibleText("Owned by me");
			b.count(NAMES, 100);
			assertFalse(b.texts(NAMES).contains("Shared with me"));

			// a search sent while the last one is still loading shows its own results
			b.delay("searchFiles", 1000);
			search.sendKeys("week", Keys.ENTER);
			search.clear();
			search.sendKeys("month", Keys.ENTER);
			b.wait.until(d -> b.texts(NAMES).equals(List.of("Month file")));
			Thread.sleep(1000);
			assertEquals(List.of("Month file"), b.texts(NAMES));
		} finally {
			b.quit();
		}
	}

	@Test
	void examplesAnExamplesAddressAndTheAccountCard() throws Exception {
		Browser b = new Browser(server, "gallery@example.com");
		try {
			// the compact view: the popular examples and "More"
			b.wait.until(d -> b.texts(".fs-SectionExamples h4").equals(List.of("Meeting notes", "Project plan")));
			b.find(".fs-MoreButton").click();
			b.wait.until(d -> b.texts(".fs-SectionExamples h2").equals(List.of("Popular", "Meetings", "Planning")));
			assertEquals(List.of("Meeting notes", "Project plan", "Meeting notes", "Project plan", "Team checklist"),
					b.texts(".fs-SectionExamples h4"));
			assertEquals("Start a new document", b.find(".fs-Title").getText());
			assertFalse(b.driver.findElement(By.cssSelector(".fs-FilesPanel")).isDisplayed());
			b.find(".fs-BackButton").click();
			b.find(".fs-MoreButton");
			assertEquals(List.of(), b.texts(".fs-SectionExamples h2"));
			assertEquals("Collaboration", b.find(".fs-Title").getText());
			assertTrue(b.find(".fs-FilesPanel").isDisplayed());

			// /apps/NAME opens that example's preview
			b.open("/apps/project_plan", ".fs-ExamplePreview");
			assertEquals("Project plan", b.find(".fs-OptionsDialog .Caption").getText());
			assertTrue(b.find(".fs-ExamplePreview").getAttribute("src").endsWith("/images/projectPlan.png"));
			b.find(".fs-OptionsDialog .fs-ButtonPrimary").click();
			// an unknown example: the service method's exception reaches the page as itself
			assertEquals("No message with id=noSuch in provider=examples",
					b.open("/apps/no_such", ".fs-DialogDefaultContent").getText());
			b.find(".fs-OptionsDialog .fs-ButtonPrimary").click();

			// the avatar's card, its privacy dialog, and sign out
			b.find(".fs-Avatar").click();
			assertTrue(b.find(".fsc-MePopup").getText().contains("gallery@example.com"));
			b.find(".fsc-MePopup .fs-ButtonSecondary").click();
			assertEquals("Privacy settings", b.find(".fs-OptionsDialog .Caption").getText());
			assertTrue(b.find(".fs-OptionsDialog").getText().contains("gallery@example.com"));
			b.find(".fs-OptionsDialog .fs-ButtonSecondary").click();
			b.find(".fs-Avatar").click();
			b.find(".fsc-MePopup .fs-ButtonDefault").click();
			b.find("a[href^='/_ah/login']");
			b.open("/", "a[href^='/_ah/login']");
		} finally {
			b.quit();
		}
	}
}
