/*
 * Callbacks that LoginThread calls on its own worker thread, before and after the POST.
 */
package com.dradatra.login;

public interface ILoginThreadListeners {
	public void beforeThread();
	
	public void afterThread(String result);
}
