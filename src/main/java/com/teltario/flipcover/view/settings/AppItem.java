package com.teltario.flipcover.view.settings;

/**
 * One cover app as stored in Settings.System: its id, title and icon, its status key and value
 * (0 off, 1 on, 3/2 no hardware, 5 always shown, 7 hidden, 8 not for this user) and its order index.
 */
public class AppItem {
	private int appId;
	private int titleResId;
	private int drawableResId;
	private String statusKeyStr;
	private int status;
	private String dbIndexKeyStr;
	private int dbIndex;
	private boolean checkBoxEnabled = true;

	public AppItem() {
	}

	/** An app a notification slot can take (CustomizeSelectAppActivity). */
	private String title;
	private boolean installed;

	public AppItem(String title, int drawableResId, boolean checkBoxEnabled, int status,
			int dbIndex, boolean installed) {
		this.title = title;
		this.drawableResId = drawableResId;
		this.checkBoxEnabled = checkBoxEnabled;
		this.status = status;
		this.dbIndex = dbIndex;
		this.installed = installed;
	}

	public String getTitle() {
		return title;
	}

	public boolean isInstalled() {
		return installed;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	public int getDrawableResId() {
		return drawableResId;
	}

	public void setDrawableResId(int drawableResId) {
		this.drawableResId = drawableResId;
	}

	public String getStatusKeyStr() {
		return statusKeyStr;
	}

	public void setStatusKeyStr(String statusKeyStr) {
		this.statusKeyStr = statusKeyStr;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDbIndexKeyStr(String dbIndexKeyStr) {
		this.dbIndexKeyStr = dbIndexKeyStr;
	}

	public int getDbIndex() {
		return dbIndex;
	}

	public void setDbIndex(int dbIndex) {
		this.dbIndex = dbIndex;
	}

	public boolean isCheckBoxEnabled() {
		return checkBoxEnabled;
	}

	public void setCheckBoxEnabled(boolean checkBoxEnabled) {
		this.checkBoxEnabled = checkBoxEnabled;
	}
}
