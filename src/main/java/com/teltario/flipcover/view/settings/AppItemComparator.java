package com.teltario.flipcover.view.settings;

import java.util.Comparator;

/** Orders cover apps by their stored index, lowest first. */
class AppItemComparator implements Comparator<AppItem> {
	@Override
	public int compare(AppItem lhs, AppItem rhs) {
		return Integer.compare(lhs.getDbIndex(), rhs.getDbIndex());
	}
}
