/*
 * Runs one form POST on a background thread for NetWork. It copies the map into parallel key and
 * value arrays, posts them through Http_Manager.HttpPost, and passes the JSON text with the
 * caller's connection id to afterRequest. The listener runs on this worker thread.
 */
package com.dradatra.network;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RequestThread extends Thread {
	private Map map;
	private Bundle b;
	private String URL = "";
	/**
	 * -1 only until the constructor stores the caller's id, such as NetWork.GETCASELL.
	 */
	private int mConnectId = -1;
	private IRequestThreadListeners mIRequestThreadListeners;

	public interface IRequestThreadListeners {
		public void afterRequest(Object obj, int connectId);
	}

	public RequestThread(Map m, String url, int connectId,IRequestThreadListeners listener) {
		map = m;
		URL = url;
		mConnectId = connectId;
		mIRequestThreadListeners = listener;
	}

	public void run() {
		// Kept if any step throws, for example on a null map value or a JSONException, so the
		// listener always gets a string.
		String result = "{success:false,msg:'客户端错误!'}";
		try {
			String[] Keys = null;
			String[] Values = null;
			
			if (map != null) {
				int i = 0;
				// Entry order follows the map's iterator; keys and values stay paired by index,
				// and each is converted with toString.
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

		if (mIRequestThreadListeners != null)
			mIRequestThreadListeners.afterRequest(result, mConnectId);
	}
}
