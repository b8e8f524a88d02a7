/*
 * Runs one form POST off the calling thread. It copies the map's entries into parallel key and
 * value arrays, posts them through Http_Manager.HttpPost, and hands the reply's JSON text to the
 * listener's afterThread. beforeThread and afterThread both run on this worker thread, so a
 * listener that touches views must move the work to the UI thread itself.
 */
package com.dradatra.login;

import android.os.Bundle;

import com.dradatra.network.Http_Manager;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

//登陆
public class LoginThread extends Thread {

	private Map map;
	private Bundle b;
	private String URL;
	private ILoginThreadListeners mLoginThreadLister;

	public LoginThread(Map m, String url, ILoginThreadListeners lister) {
		map = m;
		URL = url;
		mLoginThreadLister = lister;
	}

	public void run() {
		if (mLoginThreadLister != null) {
			mLoginThreadLister.beforeThread();
		}

		// This text is kept whenever the try block throws, for example on a null map value or a
		// JSONException, so afterThread always gets a non-null string.
		String result = "{success:false,msg:'客户端错误!'}";
		try {
			String[] Keys = null;
			String[] Values = null;

			// A null map leaves both arrays null, and HttpPost then sends an empty form.
			if (map != null) {
				int i = 0;
				Keys = new String[map.size()];
				Values = new String[map.size()];
				Iterator iter = map.entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					Keys[i] = entry.getKey().toString();
					Values[i] = entry.getValue().toString();
					i++;
				}
			}

			Http_Manager http = new Http_Manager();
			JSONObject json = http.HttpPost(URL, Keys, Values);
			result = json.toString();
		} catch (Exception e) {
		}

		if (mLoginThreadLister != null) {
			mLoginThreadLister.afterThread(result);
		}
	}
}
