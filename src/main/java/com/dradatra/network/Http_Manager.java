/*
 * Gives blocking HTTP helpers that callers run off the UI thread. HttpPost and HttpPostString
 * share one flow: they build a UTF-8 form body from parallel key and value arrays and turn each
 * status or exception into a fixed message. HttpPost wraps that message as JSON, and
 * HttpPostString returns it as plain text. uploadFile writes a multipart body by hand over
 * HttpURLConnection, and uploadCheck only tests a URL for status 200.
 */
package com.dradatra.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Http_Manager {
	String LOGTAG="Http_Manager";
	/**
	 * Connect timeout in milliseconds, 15000 by default, used by HttpGet, HttpPost and
	 * HttpPostString; uploadFile and uploadCheck set their own timeouts.
	 */
	private int ConnectTimeout=15*1000;

	public void setConnectTimeOut(int time) {
		ConnectTimeout = time;
	}

	/**
	 * Reads the whole body one byte at a time through the buffered stream and decodes it as
	 * GB2312; any exception returns the empty string instead of a partial body.
	 */
	public String HttpGet(String url) {
		String Result="";
		try {
			URL updateURL = new URL(url);
			URLConnection conn = updateURL.openConnection();
			conn.setConnectTimeout(ConnectTimeout);
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();
			Result = new String(baf.toByteArray(), "GB2312");
			
		} catch (Exception e) {
		}
		return Result;
	}

	/**
	 * The error strings below use unquoted keys and single quotes, which the lenient org.json
	 * parser accepts, so every non-200 status or caught exception still yields an object with
	 * success false and a msg.
	 */
	public JSONObject HttpPost(String URL, String[] Keys, String[] Values)	throws IOException, JSONException {
		String strXml = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, ConnectTimeout);
			// Read timeout is fixed at 30 seconds no matter what setConnectTimeOut was given.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost request = new HttpPost(URL);						
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			if(Keys!=null)
				for (int i = 0; i < Keys.length; i++) {
					// Values must be at least as long as Keys; otherwise the index error falls
					// into the final catch and gives the 'post错误！' reply.
					postParams.add(new BasicNameValuePair(Keys[i], Values[i]));
				}
			
			UrlEncodedFormEntity formEntity = null;
			try {
				// Pairs are sent as application/x-www-form-urlencoded, percent-encoded as UTF-8.
				formEntity = new UrlEncodedFormEntity(postParams, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			request.setEntity(formEntity);			
			HttpResponse response = client.execute(request);

			// 若状态码为200 ok
			int StatusCode = response.getStatusLine().getStatusCode();
			// Only a 200 reply returns the server's own body. For example, status 500 gives msg
			// '服务器请求异常。错误代码500'.
			if (StatusCode == 200) { // 200正常 其他就是有错误
				// 读返回数据
				byte bResult[] = EntityUtils.toByteArray(response.getEntity());
				if (bResult != null)
					strXml = new String(bResult, "UTF-8");
			} else if (StatusCode == 408) {
				strXml = "{success:false,msg:'请求超时！。错误代码" + StatusCode + "'}";
				request.abort();
			} else if (StatusCode == 404) {
				strXml = "{success:false,msg:'没有找到服务器。错误代码" + StatusCode + "'}";
			} else {
				strXml = "{success:false,msg:'服务器请求异常。错误代码" + StatusCode + "'}";
			}
		} catch (ClientProtocolException e) {
			strXml = "{success:false,msg:'程序异常'}";
			e.printStackTrace();

		} catch (IOException e) {
			strXml = "{success:false,msg:'连接服务器失败'}";
			e.printStackTrace();

		} catch (IllegalArgumentException e) {
			strXml = "{success:false,msg:'连接地址不正确'}";
			e.printStackTrace();

		} catch (Exception e) {
			strXml = "{success:false,msg:'post错误！'}";
		}

		// A 200 body that is not valid JSON makes this throw JSONException; LoginThread and
		// RequestThread catch it and keep their default message.
		return new JSONObject(strXml);
	}
	
	/**
	 * Same request flow as HttpPost, but it returns the raw body or a plain-text error message and
	 * never throws.
	 */
	public String HttpPostString(String URL, String[] Keys, String[] Values) {
		String result = null;
		
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, ConnectTimeout);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost request = new HttpPost(URL);						
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			if(Keys!=null)
				for (int i = 0; i < Keys.length; i++) {
					postParams.add(new BasicNameValuePair(Keys[i], Values[i]));
				}
			
			UrlEncodedFormEntity formEntity = null;
			try {
				formEntity = new UrlEncodedFormEntity(postParams, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			request.setEntity(formEntity);			
			HttpResponse response = client.execute(request);

			// 若状态码为200 ok
			int StatusCode = response.getStatusLine().getStatusCode();
			if (StatusCode == 200) { // 200正常 其他就是有错误
				// 读返回数据
				byte bResult[] = EntityUtils.toByteArray(response.getEntity());
				if (bResult != null)
					result = new String(bResult, "UTF-8");
			} else if (StatusCode == 408) {
				result = "请求超时！。错误代码" + StatusCode;
				request.abort();
			} else if (StatusCode == 404) {
				result = "没有找到服务器。错误代码" + StatusCode;
			} else {
				result = "服务器请求异常。错误代码" + StatusCode;
			}
		} catch (ClientProtocolException e) {
			result = "程序异常";
			e.printStackTrace();

		} catch (IOException e) {
			result = "连接服务器失败";
			e.printStackTrace();

		} catch (IllegalArgumentException e) {
			result = "连接地址不正确";
			e.printStackTrace();

		} catch (Exception e) {
			result = "post错误！";
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * android上传文件到服务器
     * @param postUrl  请求的url
     * @param filepath  需要上传的文件路径
     * @param fileName  上传时使用的文件名
     * @param fileType  true为图片，false为xml
     * @return  返回响应的内容
     */
    public String uploadFile(String postUrl,String filepath,String fileName,boolean fileType)
    {
    	// Stays null if the file does not exist or if any step throws, because the catch below
    	// discards the exception.
    	String result=null;
        String querySeparator="?";  
        String timestamp="timespan=2011-11-11";
        // The fixed timespan query parameter is appended to every upload URL.
        String s = postUrl+querySeparator+timestamp;
        // Marks the start and end of the single multipart part; the closing delimiter adds two
        // trailing dashes.
        String BOUNDARY = "----WebKitFormBoundarysDslSA1mnwKY+n0i";  //数据分隔线
        
        File file = new File(filepath);

        
        if(file.exists())  
        {  
        	HttpURLConnection conn = null;
            try   
            {  
            	
            	URL url = new URL(s);  
    			conn = (HttpURLConnection) url.openConnection();
        		
        		// 5 * 60000 = 300000 ms, so both connecting and reading may wait five minutes for
        		// a large file.
        		conn.setConnectTimeout(5 * 60000);// 设置超时时间为5分钟
    			conn.setReadTimeout(5 * 60000);// 设置读取数据超时
    			
                conn.setDoInput(true);//允许输入  
                conn.setDoOutput(true);//允许输出  
                conn.setUseCaches(false);  //不允许使用缓存  
                conn.setRequestMethod("POST");  
                conn.setRequestProperty("Connection", "Keep-Alive");  
                conn.setRequestProperty("Charset","UTF-8");  
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);  
                
                //第一步：构造表单体
                DataOutputStream outStream = new DataOutputStream(conn.getOutputStream()); 
                
                StringBuilder split = new StringBuilder();
                split.append( "--");
                split.append(BOUNDARY);
                split.append("\r\n");
                split.append("Content-Disposition: form-data; name=\"file\"; filename=\"") ;
                outStream.write(split.toString().getBytes()); 
                
                // Only the file name is encoded as GBK; the other header bytes use the platform
                // default charset from getBytes().
                byte[] nn=fileName.getBytes("GBK");
                outStream.write(nn);
                
                // true declares the part as image/jpeg and false as text/xml; the blank line after
                // the header starts the file bytes.
                if(fileType)
                	 outStream.write("\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
                else
                	 outStream.write("\"\r\nContent-Type: text/xml\r\n\r\n".getBytes());

                //第二步：写入文件数据到体中
                InputStream in = new FileInputStream(file);  
                // The file is copied in 20 KB chunks, so it is never loaded into memory whole.
                byte[] buffer = new byte[20 * 1024];  
                int len = 0;  
                while( (len = in.read(buffer)) != -1 )   
                {  
                    outStream.write(buffer, 0, len); 
                }
                in.close();

                //第三步：构造表单体的结束
                outStream.write("\r\n".getBytes());  
                // The CRLF written just before this ends the file data, and this line closes the
                // body; a server parsing multipart needs both.
                byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();  
                outStream.write(end_data);  
                outStream.flush(); 
                
                // This call sends the request and reads the status, but the status is not checked;
                // for status 400 or higher getInputStream throws, and the method returns null.
                conn.getResponseCode();  
                byte[] bi = new byte[1024];
                InputStream responseStream  = conn.getInputStream();
                ByteArrayBuffer baf = new ByteArrayBuffer(1024);
                while((len = responseStream.read(bi))!=-1){
                	baf.append(bi, 0, len);
                }  
                // The response is decoded with the platform default charset, not the UTF-8 named
                // in the Charset header.
                result=new String(baf.toByteArray());
                
                outStream.close();  
            }   
            catch(Exception e)  
            {  
            } 
            finally
            {
                // Runs on both success and failure, releasing the connection once the response is
                // read or the upload fails.
                if (conn != null) {
                    conn.disconnect();
                    
                }
            }
        }
        return result;
    }
    
    /**
     * Returns 0 only when the URL answers 200. Any other status, or any exception, returns -1, and
     * an exception is also logged with the URL and its message.
     */
    public int uploadCheck(String checkUrl){
    	int result=-1;
    	try {
    		URL url = new URL(checkUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30*1000);// 设置超时时间
			int rt=conn.getResponseCode();
			conn.disconnect();
			if(rt==200)
				result=0;
		} catch (Exception e) {
			Log.d(LOGTAG, checkUrl+"    "+e.getMessage());
		}
    	
    	return result;
    }
    	
}
