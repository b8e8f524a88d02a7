/*
 * Callback whose single method receives a task id string.
 */
package com.dradatra.androidcamera;

public interface ICreateTaskListener {
	public void getTID(String id);
}
