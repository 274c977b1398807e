/*
 * Downloads a URL over HTTP GET into a local file, resuming from a caller-supplied byte offset and
 * reporting integer percentages to a DownProcessListener. fileDownload copies 20 KB chunks into a
 * RandomAccessFile until the stream ends or until cancleDown, called from another thread, sets the
 * volatile flag it polls. It returns the new byte count so the caller can pass it back in to
 * resume, and the helpers close each resource, only printing their own exceptions.
 */
package com.torsazo.telecompos.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

/*
 * 描述：下载文件类
 */
public class DownFileUtil {

	/** 下载线程中检测这个flag来取消下载的flag */
	private volatile int downloadCancelFlag = 0;

	public DownFileUtil() {
	}

	/** 外部调用这个函数来取消下载 */
	public void cancleDown() {
		// Polled before each read in fileDownload; because fileDownload clears the flag on entry,
		// a call made before a download starts has no effect.
		downloadCancelFlag = 1;
	}

	public void startDown() {
		downloadCancelFlag = 0;
	}

	public int getFlag() {
		return downloadCancelFlag;
	}

	/*
	 * 下载文件核心方法 return: downloadFileSize(已下载的文件大小)
	 */
	public int fileDownload(File targetFile, String targetUrlPath,
			int downloadFileSize, int fileSize, DownProcessListener process) {
		// 设置downloadCancelFlag
		downloadCancelFlag = 0;
		// 文件下载的URL
		URL url;
		// 建立的连接
		HttpURLConnection huc = null;
		// 输入流
		InputStream is = null;
		// 缓冲读入流
		BufferedInputStream bis = null;
		byte[] buffer = new byte[20 * 1024];
		int length = 0; // 从网络调用bis.read读入的长度
		// 写入文件操作
		RandomAccessFile randomAccessFile = null;

		try {
			// Repeats only after a timeout whose message lacks "connect"; every other path
			// returns. Returns at once, without connecting, if downloadFileSize already equals
			// fileSize.
			while (downloadFileSize != fileSize) {
				try {
					url = new URL(targetUrlPath);

					huc = (HttpURLConnection) url.openConnection();

					if (null == huc) {
						return downloadFileSize;
					}
					huc.setConnectTimeout(5000);
					huc.setRequestMethod("GET");
					huc.setReadTimeout(2000);
					randomAccessFile = new RandomAccessFile(targetFile, "rwd");
					// For a resume at offset 1000 of a 5000-byte file, this requests
					// "bytes=1000-5000" and seeks the file to 1000, so the received bytes land at
					// their original position.
					if (downloadFileSize != 0) {
						// 断点续传：从已下载位置继续
						huc.setRequestProperty("Range", "bytes="
								+ downloadFileSize + "-" + fileSize);
						randomAccessFile.seek(downloadFileSize);
					}
					is = huc.getInputStream();
					if (is == null) {
						safeDisConnect(huc);
						return downloadFileSize;
					}
					bis = new BufferedInputStream(is);

					// Cancelling stops after the chunk in progress, and the partial count is
					// returned below.
					while ((downloadCancelFlag == 0)
							&& ((length = bis.read(buffer)) != -1)) {
						randomAccessFile.write(buffer, 0, length);
						downloadFileSize += length;

						// Multiplying as a long keeps large sizes from overflowing: 5120 of 20480
						// bytes gives 25. A fileSize of zero throws ArithmeticException, which the
						// catch below turns into a return of the count so far.
						int percent = (int) (downloadFileSize * 100L / fileSize);
						if (process != null) {
							process.process(percent);
						}
					}
					return downloadFileSize;
				} catch (SocketTimeoutException ex) {
					safeDisConnect(huc);
					safeCloseBis(bis);
					safeCloseIs(is);
					safeCloseRandomAccessFile(randomAccessFile);
					// A timeout whose message mentions connect ends the download. Other timeouts,
					// such as a stalled read, fall through, and the loop retries from the offset
					// already advanced by the chunks written.
					if (null != ex.getMessage()
							&& ex.getMessage().toLowerCase().contains("connect")) {
						ex.printStackTrace();
						Log.d("=============", "888 e.getMessage="
								+ ex.getMessage());
						return downloadFileSize;
					}
					ex.printStackTrace();
					Log.d("=============", "999 e.toString=" + ex.toString());
				} catch (Exception e) {
					e.printStackTrace();
					safeDisConnect(huc);
					safeCloseBis(bis);
					safeCloseIs(is);
					safeCloseRandomAccessFile(randomAccessFile);
					return downloadFileSize;
				} finally {
					// Also runs after every return above, so resources may be closed twice; the
					// helpers print any exception instead of throwing it.
					safeDisConnect(huc);
					safeCloseBis(bis);
					safeCloseIs(is);
					safeCloseRandomAccessFile(randomAccessFile);
					randomAccessFile = null;
				}
			}

		} catch (Exception e) {
			safeDisConnect(huc);
			safeCloseBis(bis);
			safeCloseIs(is);
			safeCloseRandomAccessFile(randomAccessFile);
		} finally {
			safeDisConnect(huc);
			safeCloseBis(bis);
			safeCloseIs(is);
			safeCloseRandomAccessFile(randomAccessFile);
		}

		return downloadFileSize;
	}

	private void safeCloseBis(BufferedInputStream bis) {
		try {
			if (null != bis) {
				bis.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			bis = null;
		}
	}

	private void safeCloseIs(InputStream is) {
		try {
			if (null != is) {
				is.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			is = null;
		}
	}

	public static void safeDisConnect(HttpURLConnection huc) {
		try {
			if (null != huc) {
				huc.disconnect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void safeCloseRandomAccessFile(
			RandomAccessFile randomAccessFile) {
		try {
			if (null != randomAccessFile) {
				randomAccessFile.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static String getAddress(InetAddress ia) {
		return ia.getHostAddress();
	}

	/**
	 * Called on the thread running fileDownload, once after each chunk is written.
	 */
	public interface DownProcessListener {

		/** 回调方法 */
		
		public void process(int percent);
	}
}
