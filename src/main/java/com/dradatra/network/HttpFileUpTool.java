/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection. Each text parameter becomes a
 * part, each file is streamed in 20 KB chunks as an image/jpeg part, and a closing boundary ends
 * the body. The whole response is then read and returned as UTF-8 text, and errors propagate as
 * IOException.
 */
package com.dradatra.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 以multipart/form-data上传文本参数和文件，返回响应内容
 */
public class HttpFileUpTool {
	public static String post(String url, Map<String, String> params, Map<String, File> files) throws IOException {
		// The timestamp in the boundary makes it unlikely to occur inside the file bytes.
		String BOUNDARY = "----SelfMobileCheckFormBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connect and read timeouts are both 5 * 60000 ms, five minutes each.
		conn.setConnectTimeout(5 * 60000);
		conn.setReadTimeout(5 * 60000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			outStream.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> entry : files.entrySet()) {
			File file = entry.getValue();
			// Every file part is named file and typed image/jpeg; the map key is not sent.
			outStream.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[20 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			in.close();
			// The CRLF after the file bytes ends the part before the next boundary line.
			outStream.write("\r\n".getBytes());
		}
		outStream.write(("--" + BOUNDARY + "--\r\n").getBytes());
		outStream.flush();
		outStream.close();
		// getInputStream sends the request and throws IOException for an error status instead of
		// returning its body.
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			result.write(buffer, 0, len);
		}
		is.close();
		conn.disconnect();
		return result.toString("UTF-8");
	}
}
