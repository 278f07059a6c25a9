/*
 * Downloads a URL into a local file with resume support. A first connection reads only the
 * advertised length so that a file already complete can be skipped. A second connection asks for
 * the remaining bytes with a Range header and appends them. When the server does not answer 206,
 * the file is truncated and rewritten instead. Progress goes to an optional callback, and any
 * failure is logged and reported as false.
 */
package com.norletra.util;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 下载工具
 *
 */
public class DownLoadUtil {

	static Log logger = LogFactory.getLog(DownLoadUtil.class);

	/**
	 * 超时连接
	 */
	public final static int TIMEOUT = 15000;

	/**
	 * 下载文件
	 *
	 * @param url
	 *            下载地址
	 * @param file
	 *            文件路径名称
	 */
	public static boolean download(String url, File file) {
		return download(url, file, null);
	}

	/**
	 * 支持断点续传
	 *
	 * @param url
	 * @param file
	 * @param downloadingCallback
	 * @return
	 */
	public static boolean download(String url, File file,
			DownloadingCallback downloadingCallback) {
		boolean isok = false;
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		RandomAccessFile raf = null;
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			URL fileUrl = new URL(url);
			connection = (HttpURLConnection) fileUrl.openConnection();
			// 设置超时间为15秒
			connection.setConnectTimeout(TIMEOUT);
			// 设置超时时间为15秒
			connection.setReadTimeout(TIMEOUT);
			long contentLen = connection.getContentLength();
			// A length of -1 means unknown, so the early return fires only when the server states
			// a size the local file already reaches.
			if (contentLen >= 0 && file.length() >= contentLen) {
				return true;
			}

			// The "rwd" mode writes each update to the file's content synchronously to storage.
			raf = new RandomAccessFile(file, "rwd");

			if (file.length() > 0) {
				raf.seek(file.length());
			}
			// The probe connection is closed and a fresh one opened, because the Range header must
			// be set before a request is sent.
			connection.disconnect();

			connection = (HttpURLConnection) fileUrl.openConnection();
			// 设置超时间为15秒
			connection.setConnectTimeout(TIMEOUT);
			// 设置超时时间为15秒
			connection.setReadTimeout(TIMEOUT);

			connection.setRequestProperty("Range", "bytes=" + file.length()
					+ "-");

			is = connection.getInputStream();
			// 服务器不支持断点续传(未返回206)时从头写入
			if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				// setLength(0) also moves the file pointer back to 0, so the full body is written
				// from the start.
				raf.setLength(0);
			}

			byte[] b = new byte[1024 * 10];
			int len;
			// 进度从已下载的长度算起
			long current = raf.getFilePointer();
			while ((len = is.read(b)) != -1) {
				raf.write(b, 0, len);
				current += len;
				if (downloadingCallback != null) {
					downloadingCallback.downloading(current, contentLen);
				}
			}
			isok = true;
		} catch (Exception e) {
			// Only the URL is logged; the exception is dropped and the method returns false.
			logger.error("下载失败：" + url);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(raf);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return isok;
	}

	/**
	 *
	 * 下载进度回调
	 *
	 */
	public interface DownloadingCallback {
		/**
		 * counter is the bytes in the file so far, resumed ones included; total is the length from
		 * the first request, or -1 when unknown.
		 */
		public void downloading(long counter, long total);
	}
}
