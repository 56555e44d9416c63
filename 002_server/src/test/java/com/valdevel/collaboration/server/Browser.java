package com.valdevel.collaboration.server;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * For the browser tests: Debian's chromium, headless through chromedriver, signed in to the program
 * that DevServer runs (the dev server's login page, then the Drive stand-in's OAuth2 page).
 */
final class Browser {

	final DevServer server;
	final WebDriver driver;
	final WebDriverWait wait;

	Browser(DevServer server, String email) throws Exception {
		this.server = server;
		System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		driver = new ChromeDriver(new ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless",
				"--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--window-size=1280,900",
				"--user-data-dir=" + Files.createTempDirectory("chromium")));
		wait = new WebDriverWait(driver, Duration.ofSeconds(20));
		driver.get(server.url + "/_ah/login?continue=%2F");
		WebElement field = driver.findElement(By.id("email"));
		field.clear();
		field.sendKeys(email);
		driver.findElement(By.id("btn-login")).click();
		find(".fs-FilesToolbar");
	}

	/** Opens a page of the program and waits for the element that shows it has loaded. */
	WebElement open(String path, String css) {
		driver.get(server.url + path);
		return find(css);
	}

	WebElement find(String css) {
		return wait.until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(css)));
	}

	/** The texts of the elements, in page order. */
	List<String> texts(String css) {
		return driver.findElements(By.cssSelector(css)).stream().map(WebElement::getText).collect(Collectors.toList());
	}

	/** Waits until the page has n such elements. */
	void count(String css, int n) {
		wait.until(d -> d.findElements(By.cssSelector(css)).size() == n);
	}

	/** Holds the page's calls of this service method back for a while, as a slow network would. */
	void delay(String method, int millis) {
		((JavascriptExecutor) driver).executeScript("var method = arguments[0], millis = arguments[1], send = XMLHttpRequest.prototype.send;"
				+ "XMLHttpRequest.prototype.send = function (body) { var request = this;"
				+ " if (String(body).indexOf(method) < 0) send.call(request, body);"
				+ " else setTimeout(function () { send.call(request, body); }, millis); };", method, millis);
	}

	void quit() {
		driver.quit();
	}
}
