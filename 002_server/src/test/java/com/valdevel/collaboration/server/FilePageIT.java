/*
 * Drives the file page in a real browser against the shared dev server. Each test creates Drive
 * files through the server, opens a Browser signed in as their owner, clicks through the page and
 * checks the DOM, then quits the browser in a finally block. menu and item open the menu bar's
 * popups by label. revisions reads Drive's revision list straight from the server to see whether a
 * save reached Drive.
 */
package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * The file page in Chromium: name, icon and menus, share, the info toggle, the help and revisions
 * sidebars, save, the owner's License item and the embedded layout.
 */
class FilePageIT {

	/**
	 * Cells of the popup that a menu-bar click opens; menu and item both read and click through
	 * this selector.
	 */
	static final String ITEMS = ".gwt-MenuBarPopup td.gwt-MenuItem";
	static DevServer server;

	@BeforeAll
	static void start() throws Exception {
		server = DevServer.get();
	}

	/** Opens a menu of the menu bar and gives its items' texts. */
	List<String> menu(Browser b, String name) {
		// The menu name goes inside a quoted XPath literal as it is, so it must not contain a
		// single quote.
		b.driver.findElement(By.xpath("//div[contains(@class,'gwt-MenuBar-horizontal')]//td[text()='" + name + "']")).click();
		b.find(ITEMS);
		return b.texts(ITEMS);
	}

	void item(Browser b, String menu, String item) {
		menu(b, menu);
		// Matches on the end of the text because item texts can carry characters ahead of the
		// label, as the Move to folder check shows. The first match is clicked, and get throws if
		// no item ends with the label.
		b.driver.findElements(By.cssSelector(ITEMS)).stream().filter(e -> e.getText().endsWith(item)).findFirst().get().click();
	}

	String revisions(String email, String id) throws Exception {
		// Drive's raw JSON answer, read as that user, so tests can look for a revision id in it.
		return server.drive(email, "GET", "files/" + id + "/revisions", null);
	}

	@Test
	void nameMenusShareInfoHelpAndLicense() throws Exception {
		String me = "owner@example.com";
		String id = server.createFile(me, "Plan");
		// A file owned by someone else and shared with me as a writer, opened at the end to show
		// that the License item belongs to the owner alone.
		String other = server.createFile("lender@example.com", "Borrowed");
		server.drive("lender@example.com", "POST", "files/" + other + "/permissions",
				"{\"type\": \"user\", \"role\": \"writer\", \"emailAddress\": \"" + me + "\"}");
		Browser b = new Browser(server, me);
		try {
			assertEquals("Plan", b.open("/file/" + id, ".fsc-DocumentName").getText());
			assertEquals("Plan", b.driver.getTitle());
			assertEquals("\u2630", b.find(".fsc-AppIcon").getText());
			assertTrue(b.find(".fsc-FileInfo").getText().contains("text/plain"));
			assertEquals(List.of("File", "Edit", "Help"), b.texts(".gwt-MenuBar-horizontal td.gwt-MenuItem"));
			List<String> file = menu(b, "File");
			// The File menu has five items: Share..., Rename..., Move to folder at index 2 and
			// Save at index 4; the item at index 3 is not checked.
			assertEquals(5, file.size());
			assertTrue(file.get(2).endsWith("Move to folder") && file.get(4).equals("Save"), file.toString());
			assertEquals(List.of("Share...", "Rename..."), file.subList(0, 2));
			// Clicking outside the popup closes it, and the wait keeps the Edit popup's items from
			// being mixed up with File's.
			b.find(".fsc-FileInfo").click();
			b.wait.until(ExpectedConditions.invisibilityOfElementLocated(By.cssSelector(ITEMS)));
			assertTrue(menu(b, "Edit").get(1).endsWith("Redo"));

			// the share hint, then the host page's share()
			b.find(".fsc-ShareButton").click();
			assertEquals("Share", b.find(".fs-OptionsDialog .Caption").getText());
			b.find(".fs-OptionsDialog .fs-ButtonPrimary").click();
			assertTrue(b.wait.until(ExpectedConditions.alertIsPresent()).getText().contains("not available here"));
			b.driver.switchTo().alert().accept();

			// the info toggle hides the name and the icon, and shows them again
			b.find(".fsc-ResizePanel").click();
			b.wait.until(ExpectedConditions.invisibilityOfElementLocated(By.cssSelector(".fsc-DocumentName")));
			assertFalse(b.driver.findElement(By.cssSelector(".fsc-AppIcon")).isDisplayed());
			b.find(".fsc-ResizePanel").click();
			b.find(".fsc-DocumentName");

			// the help sidebar and its close
			item(b, "Help", "Help");
			assertTrue(b.find(".fsc-SidebarRight iframe").getAttribute("src").endsWith("/help.html"));
			b.find(".fsc-SidebarRight .closeIcon").click();
			b.wait.until(ExpectedConditions.invisibilityOfElementLocated(By.cssSelector(".fsc-Sidebar")));

			// the owner's License item; the stand-in holds no licence
			item(b, "Help", "License");
			assertEquals("No licence is held for this program.", b.find(".fs-OptionsDialog .fs-DialogDefaultContent").getText());
			b.find(".fs-OptionsDialog .fs-ButtonPrimary").click();
			// me is only a writer on this file, so its Help menu must lack the License item.
			b.open("/file/" + other, ".fsc-DocumentName");
			assertFalse(menu(b, "Help").contains("License"));
		} finally {
			b.quit();
		}
	}

	@Test
	void saveRevisionsAndEmbeddedUndock() throws Exception {
		String me = "saver@example.com";
		String id = server.createFile(me, "Diary");
		Browser b = new Browser(server, me);
		try {
			b.open("/file/" + id, ".fsc-DocumentName");
			item(b, "File", "Save");
			b.wait.until(ExpectedConditions.textToBe(By.cssSelector(".fsc-SaveLabel"), "Saved"));
			// Save reaches Drive asynchronously, so this polls up to 40 times 250 ms, about 10
			// seconds, for a second revision; the match depends on the spacing in Drive's JSON.
			for (int i = 0; i < 40 && !revisions(me, id).contains("\"id\": \"2\""); i++) {
				Thread.sleep(250);
			}
			assertTrue(revisions(me, id).contains("\"id\": \"2\""), "File > Save writes a new revision to Drive");

			// the revisions sidebar lists Drive's revisions, newest first, and shows the one picked;
			// asked twice before the first answer, it lists them once
			b.delay("getRevisions", 1000);
			item(b, "File", "Revisions");
			item(b, "File", "Revisions");
			b.count(".fsc-RevisionPanel", 2);
			// Waits out the one-second delay so the second, late answer has arrived; still having
			// two panels means it did not list the revisions again.
			Thread.sleep(1000);
			assertEquals(2, b.driver.findElements(By.cssSelector(".fsc-RevisionPanel")).size());
			List<WebElement> panels = b.driver.findElements(By.cssSelector(".fsc-RevisionPanel"));
			assertTrue(panels.get(0).getText().contains("saver"));
			// The panels run newest first, so index 1 is revision 1, and its info paragraph starts
			// with that number.
			panels.get(1).click();
			b.wait.until(ExpectedConditions.textToBePresentInElementLocated(By.cssSelector(".fsc-FileInfo"), "Revisions"));
			assertTrue(b.find(".fsc-FileInfo h3 + p").getText().startsWith("1 "), b.find(".fsc-FileInfo").getText());

			// embedded: only the small toolbar above the content; undock opens the full page
			b.open("/file/" + id + "?embedded=true", ".fsc-FileInfo");
			// The content starts 24 px from the top, right under the small toolbar.
			assertEquals(24, b.find(".fsc-FileInfo").getLocation().getY());
			assertTrue(b.driver.findElements(By.cssSelector(".fsc-DocumentName, .gwt-MenuBar")).isEmpty());
			b.find("[title='Open in a full page']").click();
			b.wait.until(ExpectedConditions.numberOfWindowsToBe(2));
			String embedded = b.driver.getWindowHandle();
			// Undock opens a second window, so this switches to whichever handle is not the
			// embedded page's.
			b.driver.switchTo().window(b.driver.getWindowHandles().stream().filter(h -> !h.equals(embedded)).findFirst().get());
			assertEquals("Diary", b.find(".fsc-DocumentName").getText());
			// The full page's address drops the embedded query parameter.
			assertEquals(server.url + "/file/" + id, b.driver.getCurrentUrl());
		} finally {
			b.quit();
		}
	}
}
