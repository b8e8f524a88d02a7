/*
 * Runs the UDP push client. onCreate binds a socket on local port 10086 and starts the receive
 * thread; onStartCommand copies the server address, port and user ID from the start intent into
 * SystemConfig and schedules a repeating alarm whose broadcasts make AlarmReceiver send REGISTER.
 * The thread keeps only packets from the server host. A REGISTER response reschedules the alarm to
 * the server's KeepAliveSeconds, and each new PUSH request becomes a broadcast for PushReceiver
 * plus a queued acknowledgement. Queued acknowledgements in SystemConfig.m_pushResponse are sent
 * after every received packet.
 */
package com.dradatra.pushservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PushService extends Service 
{	
	/**
	 * Alarm period in seconds; it starts at 5 and is replaced by the KeepAliveSeconds from a
	 * REGISTER response.
	 */
	int m_keepAliveSeconds;
	AlarmManager 	m_alarmManger;
	PendingIntent 	m_pendingBroadcast;
	Intent 		m_intentToAlarmReceiver;
	
	recvThread		m_recvThread;
	
	//创建Socket对象,开启接收数据的线程
	@Override
	public void onCreate() 
	{		
		try
		{
			m_keepAliveSeconds = 5;
			// The map must exist before the receive thread starts, since makeResponse and
			// sendResponse both use it.
			SystemConfig.m_pushResponse=new HashMap<String, DatagramPacket>();

			//绑定到UDP端口上
			SystemConfig.udpSock = new DatagramSocket(10086);
			
			// If binding fails the constructor throws instead, so the receive thread is not
			// started.
			if(SystemConfig.udpSock.isBound())
			{
				// 创建并开启接收数据的线程
				m_recvThread = new recvThread();
				m_recvThread.launch();
			}
		}
		catch(Exception e)
		{
			Log.d("hcxw", "onCreate error:"+e.toString());
		}
		
	}

	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}

	@Override
	public void onDestroy() 
	{
		//终止接收数据的线程,终止AlarmClock
		if(m_recvThread != null)
			m_recvThread.shutDown();
		// If no alarm was ever launched, m_alarmManger is null; the resulting exception is caught
		// and logged inside ShutdownAlarmClock.
		ShutdownAlarmClock();
		
		// Closing the socket makes the blocked receive throw, which ends run; clearing m_bContinue
		// alone would only take effect after the next packet.
		if(SystemConfig.udpSock != null)
			SystemConfig.udpSock.close();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) 
	{
	    try
		{
	        // A null intent throws here; it is logged and no alarm is launched.
	        SystemConfig.serverIP=intent.getStringExtra("ip");
	        // A missing port extra yields 0.
	        SystemConfig.serverPort=intent.getIntExtra("port", 0);
	        SystemConfig.userID=intent.getStringExtra("userid");
	        
	        // Each start command reschedules the alarm, because the new PendingIntent matches the
	        // old one and the new alarm replaces it.
	        LaunchAlarmClock(m_keepAliveSeconds);
		}
	    catch(Exception e)
	    {
	    	Log.d("hcxw", e.toString());
	    }
	    
        return START_STICKY;
	}
	
	public int LaunchAlarmClock(long _interval)
	{
		try
		{
			m_intentToAlarmReceiver=new Intent(this,AlarmReceiver.class);
			m_intentToAlarmReceiver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			m_pendingBroadcast=PendingIntent.getBroadcast(this,0,m_intentToAlarmReceiver,PendingIntent.FLAG_UPDATE_CURRENT);
			
			//设置定时任务
			m_alarmManger=(AlarmManager)getSystemService(ALARM_SERVICE);
			// The first broadcast fires immediately, then repeats every 1000*_interval ms, e.g. 5
			// gives 5000 ms; RTC_WAKEUP wakes the device for it.
			m_alarmManger.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000*_interval,m_pendingBroadcast);
			
			Log.d("hcxw", "luanch alarm clock....");
		}
		catch(Exception e)
		{
			Log.d("hcxw", "luanch alarm clock error:"+e.toString());
		}
		
		return 0;
	}
	
	public int ShutdownAlarmClock()
	{
		try
		{
			m_alarmManger.cancel(m_pendingBroadcast);
			Log.d("hcxw", "cancal alarm clock....");
		}
		catch(Exception e)
		{
			Log.d("hcxw", "cancal alarm clock error:"+e.toString());
		}
		
		return 0;
	}
	
	/**
	 * Must match the action PushReceiver checks.
	 */
	public static final String	PUSH_RECEIVED = "com.dradatra.pushMessage";
	
	class recvThread extends Thread
	{
		/**
		 * Set by launch before start and cleared by shutDown; it is checked only once per received
		 * packet.
		 */
		private boolean m_bContinue;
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
		
		public void run()
		{
			try
			{
				Log.d("hcxw", "recvThread start....");
				while(m_bContinue)
				{
					// A fresh 2048-byte buffer each time; longer datagrams are truncated to it.
					byte[] recvBuffer = new byte[2048];
					DatagramPacket pack=new DatagramPacket(recvBuffer, recvBuffer.length);
					SystemConfig.udpSock.receive(pack);
					// getData returns the whole 2048-byte buffer, so process copies only the first
					// size bytes.
					int size = pack.getLength();
					byte[] data=pack.getData();
					
					if(isFromServer(pack))
					{
						process(data,size);
					}
					
					// Runs after every packet, including ones rejected by isFromServer, so queued
					// acknowledgements leave as soon as any packet arrives.
					sendResponse();
				}

				// Reached only when m_bContinue is false; any exception, including the one raised
				// by closing the socket, ends the loop for good.
				Log.d("hcxw", "recvThread quit....");
			}
			catch(Exception e)
			{
				Log.d("hcxw", "recvThread error:"+e.toString());
			}
		}
		
		public void launch()
		{
			m_bContinue=true;
			start();
		}
		
		public void shutDown()
		{
			 m_bContinue=false;
		}
		
		int send(DatagramPacket pack)
		{
			return -1;
		}
		
		//只处理来自推送服务器地址的数据包
		private boolean isFromServer(DatagramPacket pack)
		{
			try
			{
				InetAddress source=pack.getAddress();
				// The server name is resolved on every packet and every address it maps to is
				// accepted; the source port is not checked.
				for(InetAddress server : InetAddress.getAllByName(SystemConfig.serverIP))
				{
					if(server.equals(source))
					{
						return true;
					}
				}
			}
			catch(Exception e)
			{
				Log.d("hcxw", "resolve server address error:"+e.toString());
			}
			return false;
		}
		
		/*解析数据包内容(JSON),根据CommandType和Command对推送内容进行处理
		*/
		private int process(byte[] _data,int _size)
		{
			try
			{
				byte[] realData=new byte[_size];
				System.arraycopy(_data, 0, realData, 0, _size);
				
				// Decoded with the platform default charset.
				String string=new String(realData);
				JSONObject json=new JSONObject(string);
				
				if(json!=null)
				{
					//首先取得命令类型,然后根据命令类型 取得后面的几个字段
					String commandType=json.getString("CommandType");
					String command=json.getString("Command");
					// Throws if "Params" is missing, so every accepted command must carry it.
					JSONObject params=json.getJSONObject("Params");

					if(commandType.equals("RESPONSE")&&command.equals("REGISTER"))//Response
					{
						if(json.getString("Status").equals("200"))
						{
							Log.d("hcxw", "regist");
							onRegister(params);
						}
					}
					else if(commandType.equals("REQUEST")&&command.equals("PUSH"))//request
					{
						onPush(params);
					}
				}

			}
			catch(Exception e)
			{
				Log.d("hcxw", "process data error:"+e.toString());
			}
			return 0;
		}
		
		
		/*服务器发来应答消息之后，手机服务端依此消息的KeepAliveSeconds的值，
		重置闹钟的发送周期*/
		private int onRegister(JSONObject _json)
		{
			try
			{
				int keepAliveSeconds=_json.getInt("KeepAliveSeconds");	
				
				// Reschedules only on a change. For example, if the server sends 30 while the
				// period is 5, the alarm is cancelled and restarted with 30000 ms.
				if(m_keepAliveSeconds!=keepAliveSeconds)
				{
					ShutdownAlarmClock();
					LaunchAlarmClock(keepAliveSeconds);
					
					m_keepAliveSeconds=keepAliveSeconds;
				}
			}
			catch(Exception e)
			{
				Log.d("hcxw", "read register response error:"+e.toString());
			}
			
			return 0;
		}
		
		//服务器向手机客户端推送信息  返回推送信息的应答
		private int onPush(JSONObject _json)
		{
			try
			{
				String userID=_json.getString("UserID");
				String seqNum=_json.getString("SeqNum");
				String content=_json.getString("Content");
				
				if(userID.equals(SystemConfig.userID))
				{
					// A key still in the map means its acknowledgement is pending, so a repeat is
					// not rebroadcast; once flushed, the key is gone and a retransmission is
					// broadcast again.
					if(!SystemConfig.m_pushResponse.containsKey(""+seqNum))
					{
						Intent i=new Intent();
						i.setAction(PUSH_RECEIVED);
						i.putExtra("pushmsg", content);
						sendBroadcast(i);

						// A non-numeric SeqNum throws here after the broadcast already went out,
						// so no acknowledgement is queued.
						makeResponse(Integer.valueOf(seqNum));
					}
				}
			}
			catch(Exception e)
			{
				Log.d("hcxw", "read push request error:"+e.toString());
			}
			return 0;
		}
		
		//推送消息的应答
		private int makeResponse(int _seqNum)
		{
			try
			{
				JSONObject json=new JSONObject();
				JSONObject params=new JSONObject();
				
				params.put("UserID", SystemConfig.userID);
				// The sequence number is echoed after an int round trip, so "0042" comes back as
				// "42".
				params.put("SeqNum", ""+_seqNum);

				json.put("CommandType", "RESPONSE");
				json.put("Command", "PUSH");
				json.put("Params", params);

				String data=json.toString();
				InetAddress addr = InetAddress.getByName(SystemConfig.serverIP);

				DatagramPacket pack=new DatagramPacket(data.getBytes(), data.getBytes().length, addr, SystemConfig.serverPort);
				
				// Only queued here; sendResponse in run sends it after process returns.
				SystemConfig.m_pushResponse.put(""+_seqNum, pack);
			}
			catch(Exception e)
			{
				Log.d("hcxw", "send response error:"+e.toString());
			}
			
			return 0;
		}
	}
}
