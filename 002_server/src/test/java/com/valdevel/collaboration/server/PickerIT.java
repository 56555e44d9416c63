/*
 * Drives both pickers in the browser against the shared dev server. Files and folders are created
 * through Drive requests as the test's user, then the picker is opened. Results are checked in the
 * DOM and, for a move, in the file's parents as Drive reports them. The XPath helpers wait until
 * an element is clickable before returning it.
 */
package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * The two pickers in the browser: Move to folder on the file page and Open on the start page.
 */
class PickerIT {

	/**
	 * ROWS is the rows table of an open picker; OK is the confirm button of the Move to folder
	 * picker.
	 */
	static final String FOLDER = "application/vnd.google-apps.folder", ROWS = "//div[contains(@class,'fsc-PickerRowsPanel')]",
			OK = "//div[contains(@class,'fsc-PickerDialog')]//button[.='Move to folder']";
	static DevServer server;
	Browser browser;

	@BeforeAll
	static void start() throws Exception {
		server = DevServer.get();
	}

	@AfterEach
	void quit() {
		browser.quit();
	}

	String create(String email, String name, String mimeType, String parent) throws Exception {
		// The name goes into the JSON as it is, so it must not hold a double quote or a backslash;
		// the method returns the new file's Drive id.
		return JsonParser.parseString(server.drive(email, "POST", "files", "{\"name\": \"" + name + "\", \"mimeType\": \"" + mimeType
				+ "\", \"parents\": [\"" + parent + "\"]}")).getAsJsonObject().get("id").getAsString();
	}

	WebElement xpath(String xpath) {
		return browser.wait.until(ExpectedConditions.elementToBeClickable(By.xpath(xpath)));
	}

	WebElement row(String name) {
		return xpath(ROWS + "//td[normalize-space(.)='" + name + "']");
	}

	@Test
	void moveToFolderShowsMyDriveOpensSubfoldersSearchesAndMovesTheFile() throws Exception {
		String email = "mover@example.com", file = server.createFile(email, "Report");
		String work = create(email, "Work", FOLDER, "root"), archive = create(email, "Archive", FOLDER, work);
		browser = new Browser(server, email);
		browser.open("/file/" + file, ".fsc-DocumentName");
		xpath("//td[contains(@class,'gwt-MenuItem') and .='File']").click();
		xpath("//td[contains(@class,'gwt-MenuItem') and contains(.,'Move to folder')]").click();

		// choosing My Drive lists its folders; opening it in the tree loads them as its children
		xpath("//span[@class='fsc-PickerFolderName' and .='My Drive']").click();
		row("Work");
		// Right arrow on the focused tree node opens it, which loads its subfolders into the tree.
		browser.driver.switchTo().activeElement().sendKeys(Keys.ARROW_RIGHT);
		xpath("//span[@class='fsc-PickerFolderName' and .='Work']").click();
		row("Archive").click();
		// a search with no match leaves nothing to move to: OK is disabled and the file stays
		WebElement search = browser.find(".fsc-PickerSearchBox"), ok = xpath(OK);
		// The file's parents in Drive before the attempt, compared again after the disabled click.
		String before = server.drive(email, "GET", "files/" + file + "?fields=parents", null);
		search.sendKeys("zzz", Keys.ENTER);
		browser.wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath(ROWS + "//td[normalize-space(.)='Archive']")));
		browser.wait.until(d -> !ok.isEnabled());
		ok.click();
		assertEquals(before, server.drive(email, "GET", "files/" + file + "?fields=parents", null));
		// a search sent while the last one is still loading shows its own rows
		browser.delay("executeQuery", 1000);
		search.clear();
		search.sendKeys("xyz", Keys.ENTER);
		search.clear();
		search.sendKeys("Arch", Keys.ENTER);
		row("Archive").click();
		xpath(OK).click();
		String parents = "";
		// Polls up to 40 times 250 ms, about 10 seconds, until Drive lists the archive folder
		// among the parents. The assert then requires it to be the only parent, so the old one was
		// removed.
		for (int i = 0; i < 40 && !parents.contains(archive); i++) {
			Thread.sleep(250);
			parents = server.drive(email, "GET", "files/" + file + "?fields=parents", null);
		}
		assertEquals("[\"" + archive + "\"]", JsonParser.parseString(parents).getAsJsonObject().get("parents").toString());
	}

	@Test
	void openListsTheFilesSearchesScrollsAndOpensTheChosenOne() throws Exception {
		String email = "opener@example.com";
		// Creates 25 files, Note 10 to Note 34; two-digit numbers make name order match numeric
		// order.
		for (int i = 10; i < 35; i++) {
			server.createFile(email, "Note " + i);
		}
		String plan = server.createFile(email, "Plan");
		create(email, "Folders aren't opened", FOLDER, "root");
		browser = new Browser(server, email);
		browser.find(".fs-FolderButton").click();

		String names = ROWS + "//td[starts-with(normalize-space(.),'Note ') or starts-with(normalize-space(.),'Folders')]";
		// Rows come in name order, 20 to a page, so Note 29 closes the first page. The folder's
		// name also matches the XPath, so the counts of 20 and 25 show that it is left out.
		row("Note 29");
		assertEquals(20, browser.driver.findElements(By.xpath(names)).size());
		((JavascriptExecutor) browser.driver).executeScript("arguments[0].scrollTop = arguments[0].scrollHeight",
				browser.find(".fsc-PickerRowsPanel"));
		// Scrolling to the bottom loads the next page, which holds Note 30 to Note 34 and then
		// Plan.
		row("Plan");
		assertEquals(25, browser.driver.findElements(By.xpath(names)).size());

		// A lowercase query finds Plan, which shows the search ignores case.
		browser.find(".fsc-PickerSearchBox").sendKeys("plan", Keys.ENTER);
		browser.wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath(names)));
		new Actions(browser.driver).doubleClick(row("Plan")).perform();
		browser.wait.until(ExpectedConditions.urlToBe(server.url + "/file/" + plan));
	}
}
