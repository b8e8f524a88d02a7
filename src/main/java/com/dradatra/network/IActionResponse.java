/*
 * Callback contract carrying a request type, a result object, a return code and a connection id.
 */
package com.dradatra.network;

public interface IActionResponse {
	public void actionResponse(int type, Object p_result,int ret_code,int connectid);
}
