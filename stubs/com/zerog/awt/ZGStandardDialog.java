/*
 * Stand-in for the installer host's standard dialog (com.zerog.awt), which no registry serves.
 * Headless here: the dialog is written to the console and the answer read from standard input.
 * The default button is 1, the cancel button 2.
 */
package com.zerog.awt;

import java.io.IOException;

public class ZGStandardDialog {
	private static final int DEFAULT_BUTTON = 1;
	private static final int CANCEL_BUTTON = 2;

	private final String _title;
	private final String _label;
	private final String _narrative;
	private String _defaultLabel = "OK";
	private String _cancelLabel = "Cancel";
	private boolean _cancelVisible = false;
	private int _lastButton = DEFAULT_BUTTON;

	public ZGStandardDialog(String title, String label, String narrative) {
		_title = title;
		_label = label;
		_narrative = narrative;
	}

	public void setDefaultButtonLabel(String label) {
		_defaultLabel = label;
	}

	public void setCancelButtonVisible(boolean visible) {
		_cancelVisible = visible;
	}

	public void setCancelButtonLabel(String label) {
		_cancelLabel = label;
	}

	/**
	 * Prints the dialog and waits for a line: the cancel button's label (when shown) presses it,
	 * anything else, or the end of input, presses the default button.
	 */
	public void show() {
		System.out.println("== " + _title + ": " + _label + " ==");
		System.out.println(_narrative);
		System.out.println(_cancelVisible ? "[" + _defaultLabel + "] / " + _cancelLabel + " ? " : "[" + _defaultLabel + "]");
		String answer = readLine();
		_lastButton = _cancelVisible && answer.trim().equalsIgnoreCase(_cancelLabel) ? CANCEL_BUTTON : DEFAULT_BUTTON;
	}

	/**
	 * One line of the console, read unbuffered so that the next dialog gets the next line.
	 */
	private static String readLine() {
		StringBuilder line = new StringBuilder();
		try {
			int c;
			while ((c = System.in.read()) >= 0 && c != '\n') {
				line.append((char) c);
			}
		} catch (IOException e) {
			// no console: the default button
		}
		return line.toString();
	}

	public int getLastButtonPressed() {
		return _lastButton;
	}
}
