package com.valdevel.appcore.client;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;

/**
 * A text box; getTextBox() gives the box itself for focus, keys and styles.
 */
public class HintTextBox extends Composite {

	private final TextBox textBox = new TextBox();

	public HintTextBox() {
		initWidget(textBox);
	}

	public TextBox getTextBox() {
		return textBox;
	}

	public String getText() {
		return textBox.getText();
	}

	public void setText(String text) {
		textBox.setText(text);
	}
}
