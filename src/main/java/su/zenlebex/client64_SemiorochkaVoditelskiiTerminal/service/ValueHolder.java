/*
 * Holds one text value, two integers and a flag, with getters and setters for the text and both
 * integers.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

public class ValueHolder {

	private String text;
	/**
	 * Both integers start at 0, not null, so getters return 0 until set; the setters accept null.
	 */
	private Integer primary = 0;
	private Integer secondary = 0;
	private boolean ready = false;

	public ValueHolder(String text) {
		setText(text);
	}

	public Integer getPrimary() {
		return primary;
	}

	public void setPrimary(Integer primary) {
		this.primary = primary;
	}

	public Integer getSecondary() {
		return secondary;
	}

	public void setSecondary(Integer secondary) {
		this.secondary = secondary;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
