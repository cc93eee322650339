/*
 * Wraps one HttpURLConnection per request behind calls that never throw. The usual order is
 * setUrl, which opens the connection only when the device is online. Then come setMethod, the
 * timeouts and headers, setBody and writeBody, and finally getResponseCode and readResponse. Every
 * setter quietly does nothing while connection is null, so a failed setUrl turns the later calls
 * into no-ops. The response body is read at most once and cached, with error and gzip streams
 * handled transparently. disconnect moves the close off the main thread.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.sync.Log2;
import lib.net.ssl.HostVerifier;

public class HttpConnection
	implements PlatformListener
{
	public HttpConnection()
	{
	}

	/**
	 * Codes: 2 is POST, 3 is PUT, 4 is DELETE, and any other value is GET. Call it after setUrl,
	 * because before that connection is null.
	 */
	public void setMethod(int method)
	{
		try {
			if (null != connection) {
				connection.setDoInput(true);
				if (2 == method) {
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
				} else if (3 == method) {
					connection.setDoOutput(true);
					connection.setRequestMethod("PUT");
				} else if (4 == method) {
					connection.setDoOutput(false);
					connection.setRequestMethod("DELETE");
				} else {
					// any other method is GET
					connection.setDoOutput(false);
					connection.setRequestMethod("GET");
				}
			}
		} catch (Throwable t) {
		}
	}

	public void setReadTimeout(int ms)
	{
		try {
			if (null != connection) {
				connection.setReadTimeout(ms);
			}
		} catch (Throwable t) {
		}
	}

	public void setConnectTimeout(int ms)
	{
		try {
			if (null != connection) {
				connection.setConnectTimeout(ms);
			}
		} catch (Throwable t) {
		}
	}

	public void setHeader(String n, String value)
	{
		try {
			if (null != connection) {
				connection.setRequestProperty(n, value);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Only http and https URLs get the HostVerifier check, and only https ones have it installed.
	 * Any failure leaves connection null.
	 */
	public void setUrl(String value)
	{
		try {
			Log2.log(1, "URL: \"" + value + "\"");
			if (!NetworkChecker.isOnline()) {
				Log2.log(1, "[BrirotoHttpConnection.setUrl] Not connected");
				return;
			}
			URL url = new URL(value);
			connection = (HttpURLConnection) url.openConnection();
			if (null != connection) {
				applyHostnameVerifier(url, connection);
			}
			this.url = value;
		} catch (Throwable t) {
			connection = null;
		}

		if (null == connection) {
			Log2.log(5, "Failed to open URL: \"" + value + "\"");
		}
	}

	/**
	 * Stores the body as UTF-8 bytes. A null body clears it, so writeBody sends nothing.
	 */
	public void setBody(String body)
	{
		this.body = null;
		this.bodyLength = 0;
		if (null != body) {
			try {
				this.body = body.getBytes("UTF-8");
				this.bodyLength = this.body.length;
			} catch (Throwable t) {
				Log2.logThrowable(t, false);
			}
		}
	}

	/**
	 * The fixed-length streaming mode uses the byte count, not the character count, so for a
	 * multibyte body the declared length matches what is written.
	 */
	public void writeBody()
	{
		if (null == connection)
			return;

		ContextHolder.initAppContext((Context) null);

		if (bodyLength > 0) {
			OutputStream stream = null;
			try {
				if (null != connection) {
					connection.setFixedLengthStreamingMode(bodyLength);
				}
				if (null != connection) {
					try {
						stream = connection.getOutputStream();
					} catch (Throwable t) {
						Log2.logThrowable(t, false);
					}
				}
				if (null != stream) {
					stream.write(body, 0, bodyLength);
					stream.flush();
				}
			} catch (Throwable t) {
				Log2.logThrowable(t, false);
			} finally {
				if (null != stream) {
					try {
						stream.close();
					} catch (Throwable t) {
						Log2.logThrowable(t, false);
					}
				}
			}
		}
	}

	/**
	 * Reads the whole body, because the header value can be -1 or refer to compressed bytes. It
	 * falls back to the header only when nothing could be read.
	 */
	public int getContentLength()
	{
		try {
			byte[] bytes = readResponse();
			return ((null != bytes) ? bytes.length : ((null != connection) ? (connection.getContentLength()) : 0));
		} catch (Throwable t) {
			Log2.logThrowable(t, false);
			return 0;
		}
	}

	/**
	 * responseRead is set before reading, so a failed read is not retried and later calls return
	 * null.
	 */
	public byte[] readResponse()
	{
		if (responseRead)
			return response;

		if (null != connection) {
			if (responseRead)
				return response;
			responseRead = true;

			int length;
			InputStream stream = null;
			try {
				length = connection.getContentLength();
				Log2.log(1, "Response content-length: " + length);
				if (0 == length) {
					return response;
				}

				stream = openInputStream();
				if (null == stream) {
					return response;
				}

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// For an unknown length (-1), or 512 or less, the buffer is 1024 bytes. Otherwise
				// it is twice the length, capped at 8192: 600 gives 1200, and 5000 gives 8192.
				byte[] bytes = new byte[(length > 512) ? Math.min(8192, length * 2) : 1024];
				int read;
				while ((read = stream.read(bytes, 0, bytes.length)) >= 0) {
					bos.write(bytes, 0, read);
				}

				Log2.log(1, "Response bytes read: " + bos.size());
				response = bos.toByteArray();
			} catch (Throwable t) {
				Log2.logThrowable(t, false);
			} finally {
				if (null != stream) {
					try {
						stream.close();
					} catch (Throwable t) {
						Log2.logThrowable(t, false);
					}
				}
			}
		}
		return response;
	}

	public String getResponseString()
	{
		if (null != responseText) {
			return responseText;
		}

		byte[] bytes = readResponse();
		if (null != bytes) {
			// Decodes with the platform default charset.
			responseText = new String(bytes);
		}
		return responseText;
	}

	/**
	 * When getResponseCode throws, the first word of a "status" header is tried instead. A plain
	 * IOException about a null authentication challenge is reported as 401. Anything else gives 0.
	 */
	public int getResponseCode()
	{
		int code = 0;
		Throwable t = null;
		if (null != connection) {
			try {
				code = connection.getResponseCode();
				return code;
			} catch (Throwable t2) {
				t = t2;
				try {
					String status = connection.getHeaderField("status");
					if (!StringUtils.isEmpty(status)) {
						SortableVector<String> parts = StringUtils.split(status, " ");
						code = StringUtils.parseInt((String) parts.elementAt(0));
						if (code > 0) {
							return code;
						}
					}
				} catch (Throwable t3) {
					Log2.logThrowable(t3, false);
				}
			}
		}

		if (null != t) {
			if (t.getClass().equals(IOException.class) && (StringUtils.contains(t.getMessage(), "Received authentication challenge is null"))) {
				return 401;
			}
			Log2.log(4, "BrirotoHttpConnection.getResponseCode() threw " + t.getMessage());
		}
		return 0;
	}

	public void disconnect()
	{
		if (null != connection) {
			try {
				// On the main thread, the disconnect is only queued as a DisconnectTask on the
				// shared executor, and this call returns. The task re-enters from a worker thread
				// and reaches the direct close below.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					TaskExecutor taskExecutor = TaskExecutor.getInstance();
					DisconnectTask task = new DisconnectTask();
					ThreadPoolExecutor executor = taskExecutor.executor;
					if (null != executor) {
						executor.submit(task);
					}
					return;
				}
			} catch (Throwable t) {
			}

			try {
				connection.disconnect();
			} catch (Throwable t) {
			}

			connection = null;
		}
	}

	/**
	 * When getInputStream fails, as it does for error statuses, the error stream is used so error
	 * bodies can still be read. A gzip Content-Encoding wraps the result in a decompressor.
	 */
	public final InputStream openInputStream()
	{
		if (null != connection) {
			InputStream stream = null;
			try {
				stream = connection.getInputStream();
			} catch (Throwable t) {
				Log2.logThrowable(t, false);
			}

			if (null == stream) {
				Log2.log(4, "Failed to get input stream.  Attempting to get error stream.");

				try {
					stream = connection.getErrorStream();
					Log2.log(4, "Error stream: " + ((null == stream) ? "null" : "not null"));
				} catch (Throwable t) {
					Log2.logThrowable(t, false);
				}
			}

			try {
				String encoding = connection.getHeaderField("Content-Encoding");
				if (!StringUtils.isEmpty(encoding)) {
					if (encoding.equalsIgnoreCase("gzip")) {
						stream = new GZIPInputStream(stream);
					}
				}
			} catch (Throwable t) {
				Log2.logThrowable(t, false);
			}

			return stream;
		}
		return null;
	}

	public static void applyHostnameVerifier(URL url, HttpURLConnection connection)
	{
		if (!url.getProtocol().equalsIgnoreCase("https")) {
			return;
		}

		HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
		httpsConnection.setHostnameVerifier(new HostVerifier());
	}

	public class DisconnectTask implements Runnable
	{
		@Override
		public void run()
		{
			disconnect();
		}
	}

	/**
	 * Null until setUrl succeeds, and reset to null by disconnect.
	 */
	public HttpURLConnection connection = null;
	public byte[] body;
	public int bodyLength;
	public String url = null;
	public byte[] response = null;
	public String responseText = null;
	/**
	 * Set once readResponse has run against an open connection.
	 */
	public boolean responseRead;

	static {
		try {
			int sdkInt = Build.VERSION.SDK_INT;
		} catch (Throwable t) {
		}
	}
}
