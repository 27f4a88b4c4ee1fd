package com.quamefen.interparts.table;

/**
 * A link of an extlink or a drawing: its href and its label.
 */
public class Anchor {

	private String href;
	private String label;

	public Anchor(String href, String label) {
		this.href = href;
		this.label = label;
	}

	public String getHref() {
		return href;
	}

	public String getLabel() {
		return label;
	}
}
