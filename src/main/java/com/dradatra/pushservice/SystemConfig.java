/*
 * Static state shared by PushService, its receive thread and AlarmReceiver: the server endpoint,
 * the user ID, the UDP socket, and pending push acknowledgements keyed by sequence number.
 */
package com.dradatra.pushservice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;

public class SystemConfig
{
	//服务器的ip,监听udp端口数
	static public String serverIP="";
	static public int serverPort=0;
	//用户的id号码
	static public String userID="";
	
	//udp监听的套接字
	static public DatagramSocket udpSock=null;
	
	//收到push消息的应答
	static public HashMap<String, DatagramPacket> m_pushResponse;

}
