package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * Two pages of one file in the browser: a rename, its undo and redo, and who else is there.
 */
class TwoPagesIT {

	static final String CAROL = "carol@example.com", DAVE = "dave@example.com";

	@Test
	void twoPagesOfAFileShareRenamesUndoRedoPresenceAndChat() throws Exception {
		DevServer server = DevServer.get();
		String id = server.createFile(CAROL, "Plan");
		server.drive(CAROL, "POST", "files/" + id + "/permissions",
				"{\"type\": \"user\", \"role\": \"writer\", \"emailAddress\": \"" + DAVE + "\"}");
		Browser one = new Browser(server, CAROL), two = new Browser(server, DAVE);
		try {
			one.open("/file/" + id, ".fsc-DocumentName");
			two.open("/file/" + id, ".fsc-DocumentName");

			// page 2 appears on page 1, which can chat now (its count and notice show when the chat opens)
			one.find(".fsc-CollaboratorPhoto");
			assertFalse(one.find(".fsc-ChatButton").getAttribute("class").contains("disabled"));

			// a rename from page 1 reaches Drive and page 2; page 1 shows it once, not again from its echo
			((JavascriptExecutor) one.driver).executeScript("window.renames = 0; new MutationObserver(() => window.renames++)"
					+ ".observe(document.querySelector('.fsc-DocumentName'), {childList: true, characterData: true, subtree: true});");
			one.find(".fsc-DocumentName").click();
			WebElement nameBox = one.find(".fs-DialogInput");
			nameBox.clear();
			nameBox.sendKeys("Budget");
			one.find(".fs-ButtonPrimary").click();
			two.wait.until(ExpectedConditions.textToBe(By.cssSelector(".fsc-DocumentName"), "Budget"));
			assertEquals("Budget", driveName(server, id));
			Thread.sleep(3000);
			assertEquals(1L, ((JavascriptExecutor) one.driver).executeScript("return window.renames;"));

			// Edit > Undo and Edit > Redo on page 1 reach Drive and both pages
			for (String[] step : new String[][] { { "Undo", "Plan" }, { "Redo", "Budget" } }) {
				for (String item : new String[] { "Edit", step[0] }) {
					one.wait.until(ExpectedConditions.elementToBeClickable(
							By.xpath("//td[contains(@class, 'gwt-MenuItem') and contains(., '" + item + "')]"))).click();
				}
				for (Browser page : new Browser[] { one, two }) {
					page.wait.until(ExpectedConditions.textToBe(By.cssSelector(".fsc-DocumentName"), step[1]));
				}
				assertEquals(step[1], driveName(server, id));
			}

			// a chat message from page 2 opens page 1's chat
			two.find(".fsc-ChatButton").click();
			two.find(".fsc-ChatArea").sendKeys("Hello", Keys.ENTER);
			assertEquals("Hello", one.find(".fsc-ChatMessage").getText().trim());
			assertEquals("(1)", one.find(".fsc-CollaboratorsCount").getText());
			assertEquals(DAVE + " joined", one.find(".fsc-ChatNotification").getText());

			// page 2 closes: page 1 is told that dave left
			two.quit();
			one.wait.until(ExpectedConditions.textToBePresentInElementLocated(By.cssSelector(".fsc-ChatPanel"), DAVE + " left"));
		} finally {
			one.quit();
			two.quit();
		}
	}

	static String driveName(DevServer server, String id) throws Exception {
		return JsonParser.parseString(server.drive(CAROL, "GET", "files/" + id + "?fields=name", null))
				.getAsJsonObject().get("name").getAsString();
	}
}
