package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * A file trashed and deleted in Drive while its page is open, through the whole chain: the page's
 * watch on Drive, Drive's notification, processChanges and the events that open the trash dialog.
 */
class TrashDialogIT {

	static final String TESS = "tess@example.com";
	static final String DIALOG = ".fs-OptionsDialog", PROMPT = DIALOG + " .fs-DialogDefaultContent";

	@Test
	void aFileTrashedInDriveCanBeTakenOutOfTheTrashOnItsPageAndADeletedOneOnlyLeadsHome() throws Exception {
		DevServer server = DevServer.get();
		String id = server.createFile(TESS, "Trashed");
		Browser page = new Browser(server, TESS);
		try {
			page.open("/file/" + id, ".fsc-DocumentName");
			// the watch starts a moment after the page is served: trash again until the page hears of it
			for (int i = 0; i < 48 && page.driver.findElements(By.cssSelector(DIALOG)).isEmpty(); i++) {
				if (i % 16 == 0) {
					server.drive(TESS, "PATCH", "files/" + id, "{\"trashed\": true}");
				}
				Thread.sleep(500);
			}
			assertEquals("This file is in the trash.", page.find(PROMPT).getText());
			assertEquals(List.of("Take out of trash", "Go to the start page"), buttons(page));
			page.find(DIALOG + " .fs-ButtonPrimary").click();
			for (int i = 0; i < 40 && server.drive(TESS, "GET", "files/" + id, null).contains("\"trashed\": true"); i++) {
				Thread.sleep(250);
			}
			assertTrue(server.drive(TESS, "GET", "files/" + id, null).contains("\"trashed\": false"));
			page.wait.until(ExpectedConditions.invisibilityOfElementLocated(By.cssSelector(DIALOG)));

			server.drive(TESS, "DELETE", "files/" + id, null);
			page.wait.until(ExpectedConditions.textToBe(By.cssSelector(PROMPT), "This file was deleted forever."));
			assertEquals(List.of("Go to the start page"), buttons(page));
			page.find(DIALOG + " .fs-ButtonPrimary").click();
			page.find(".fs-FilesToolbar");
		} finally {
			page.quit();
		}
	}

	static List<String> buttons(Browser page) {
		return page.driver.findElements(By.cssSelector(DIALOG + " button")).stream().map(WebElement::getText)
				.collect(Collectors.toList());
	}
}
