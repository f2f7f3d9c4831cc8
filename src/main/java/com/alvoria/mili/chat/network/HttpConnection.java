package com.alvoria.mili.chat.network;

import android.content.Context;

import com.alvoria.mili.util.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client of the chat module. Each call runs on the calling thread with a client of its own.
 * Reads time out after 62 s, so a long poll held by the server fits.
 */
public class HttpConnection {
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final Context context;
	private volatile HttpRequestBase currentRequest;

	public HttpConnection(Context context) {
		this.context = context;
	}

	/**
	 * 0 when there is no network, otherwise the KxNetUtil network type (2 wifi, 3 proxy, 4 net).
	 */
	public static int checkNetworkAvailable(Context context) {
		int status = KxNetUtil.getNetworkStatus(context);
		return status == KxNetUtil.disconnect ? 0 : status;
	}

	private static HttpClient newClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 62000);
		return new DefaultHttpClient(params);
	}

	/**
	 * GET appends params to the query; POST sends them as multipart/form-data, File values as file
	 * parts, the others as UTF-8 text, reporting upload progress to listener. Returns the body of
	 * a 200 reply; any other status or I/O failure throws HttpException. tag is not used.
	 */
	public String httpRequest(String url, HttpMethod method, Map<String, Object> params, Header[] headers,
			Object tag, HttpProgressListener listener) throws HttpException {
		HttpRequestBase request;
		if (method == HttpMethod.POST) {
			HttpPost post = new HttpPost(url);
			if (params != null) {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF_8);
				for (Map.Entry<String, Object> e : params.entrySet()) {
					Object value = e.getValue();
					if (value instanceof File) {
						entity.addPart(e.getKey(), new FileBody((File) value));
					} else if (value != null) {
						entity.addPart(e.getKey(), new StringBody(value.toString(), ContentType.create("text/plain", UTF_8)));
					}
				}
				post.setEntity(listener == null ? entity : new ProgressEntity(entity, listener));
			}
			request = post;
		} else {
			StringBuilder sb = new StringBuilder(url);
			if (params != null) {
				char sep = url.indexOf('?') < 0 ? '?' : '&';
				for (Map.Entry<String, Object> e : params.entrySet()) {
					sb.append(sep).append(utils.URLEncode(e.getKey())).append('=')
							.append(utils.URLEncode(String.valueOf(e.getValue())));
					sep = '&';
				}
			}
			request = new HttpGet(sb.toString());
		}
		if (headers != null) {
			for (Header header : headers) {
				request.addHeader(header);
			}
		}
		HttpClient client = newClient();
		currentRequest = request;
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new HttpException("HTTP " + status + " " + url);
			}
			HttpEntity entity = response.getEntity();
			return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			throw new HttpException(e);
		} finally {
			currentRequest = null;
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Saves the body of a 200 reply of url to savePath (appended when append is set), reporting
	 * download progress. Returns false on any failure or cancel, leaving no partial file when not
	 * appending. tag is not used.
	 */
	public boolean httpDownload(String url, String savePath, boolean append, HttpProgressListener listener,
			Object tag) {
		HttpGet request = new HttpGet(url);
		HttpClient client = newClient();
		currentRequest = request;
		File file = new File(savePath);
		boolean writing = false;
		boolean ok = false;
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
				return false;
			}
			long total = entity.getContentLength();
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			InputStream in = entity.getContent();
			writing = true;
			OutputStream out = new FileOutputStream(file, append);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (listener != null) {
						listener.transferred(done, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			ok = true;
		} catch (IOException e) {
		} finally {
			currentRequest = null;
			client.getConnectionManager().shutdown();
			if (!ok && writing && !append) {
				file.delete();
			}
		}
		return ok;
	}

	/**
	 * Aborts the request or download running on this connection.
	 */
	public void cancelDownLoad() {
		HttpRequestBase request = currentRequest;
		if (request != null) {
			request.abort();
		}
	}

	/**
	 * Request body that reports the bytes written so far.
	 */
	private static class ProgressEntity extends HttpEntityWrapper {
		private final HttpProgressListener listener;

		ProgressEntity(HttpEntity entity, HttpProgressListener listener) {
			super(entity);
			this.listener = listener;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			final long total = getContentLength();
			// Buffered, so progress is told once per 8 KB rather than per part header line.
			OutputStream counting = new BufferedOutputStream(new FilterOutputStream(out) {
				long done;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					done += len;
					listener.transferred(done, total);
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					done++;
					listener.transferred(done, total);
				}
			}, 8192);
			super.writeTo(counting);
			counting.flush();
		}
	}
}
