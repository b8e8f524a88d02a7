/*
 * Handles each alarm broadcast by sending a JSON REGISTER request to the push server over the
 * shared UDP socket, acting as the periodic keep-alive that PushService schedules. It relies on
 * SystemConfig already holding the server address, port, user ID and an open socket when the first
 * alarm fires. Any failure is logged and swallowed, so a missed register is simply retried on the
 * next alarm.
 */
package com.dradatra.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver
{
	//发送注册
	private int sendRegister()
	{
		// Becomes -1 if building or sending fails; onReceive ignores the result either way.
		int suc=0;
		
		try
		{
			/*构造方法
			 CommandType:”REQUEST”,
			Command:”REGISTER”,
			Params:{
			UserID:”01001”
			}*/
			
			JSONObject json=new JSONObject();
			JSONObject params=new JSONObject();
			
			json.put("CommandType", "REQUEST");
			json.put("Command", "REGISTER");
			
			params.put("UserID", SystemConfig.userID);
			json.put("Params", params);
			
			InetAddress addr = InetAddress.getByName(SystemConfig.serverIP);
			
			String buffer=json.toString();
			// The length comes from the same default-charset bytes that form the payload.
			DatagramPacket pack=new DatagramPacket(buffer.getBytes(), buffer.getBytes().length, addr, SystemConfig.serverPort);
			
			SystemConfig.udpSock.send(pack);
			Log.d("hcxw", "send register.....");
		}
		catch(Exception e)
		{
			Log.d("hcxw", "send register error:"+e.toString());
			suc=-1;
		}

		return suc;
	}
	
	//发送应答
	private int sendResponse()
	{
		int suc=0;
		
		try
		{
			Iterator<Map.Entry<String, DatagramPacket>> it=SystemConfig.m_pushResponse.entrySet().iterator();
			
			while(it.hasNext())
			{
				Map.Entry<String, DatagramPacket> entry=it.next();
				DatagramPacket pack=entry.getValue();
				String key=entry.getKey();
				
				SystemConfig.udpSock.send(pack);
				// Removing through the iterator drops each acknowledgement only after its send
				// returned, so one that throws stays queued.
				it.remove();
				
				Log.d("hcxw", "send response ,seqnum = "+key);
			}
		}
		catch(Exception e)
		{
			Log.d("hcxw", "send response error:"+e.toString());
		}

		return suc;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			sendRegister();
		}
		catch(Exception e)
		{
			
		}
	}
}
