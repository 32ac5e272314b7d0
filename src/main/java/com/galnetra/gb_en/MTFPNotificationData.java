/*
 * Holds the settings of one local notification: text, icon, sound, delay, timeout and foreground
 * flag, each with a getter and setter. The notification id is not stored; it is derived from the
 * clock on each request.
 */
package com.galnetra.gb_en;

public class MTFPNotificationData {
	private long delay;
	private int icon;
	private String text;
	private String title;
	private String ticker;
	private long timeout;
	private boolean foregroundEnable;
	/**
	 * An empty string means no custom sound file; MTFPPushService skips setSound when the
	 * soundFile extra is empty.
	 */
	private String soundFile = "";
	private boolean soundDefault = false;


	public long getDelay() {
		return this.delay;
	}

	public boolean getForegroundEnable() {
		return this.foregroundEnable;
	}

	public int getIcon() {
		return this.icon;
	}

	public int getNotificationId() {
		// The millisecond clock is cut to int, and each call returns a new value, so the id must
		// be read once and kept. Two calls in the same millisecond return the same id.
		return (int)System.currentTimeMillis(); // use current time in millisecond as uniq value.
	}

	public boolean getSoundDefault() {
		return this.soundDefault;
	}

	public String getSoundFile() {
		return this.soundFile;
	}

	public String getText() {
		return this.text;
	}

	public String getTicker() {
		return this.ticker;
	}

	public long getTimeout() {
		return this.timeout;
	}

	public String getTitle() {
		return this.title;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void setForegroundEnable(boolean enable) {
		this.foregroundEnable = enable;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	/**
	 * No setter clears this flag once it is set.
	 */
	public void setSoundDefault() {
		this.soundDefault = true;
	}

	public void setSoundFile(String soundfile) {
		this.soundFile = soundfile;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
