/*
 * Callback through which UpdateApp reports that no newer version exists.
 */
package com.dradatra.updateapp;

public interface IUpdateAppListeners {
	/**
	 * 已是最新版本时回调这个函数
	 *
	 */
	public void isLatestVersion(boolean isever);
}
