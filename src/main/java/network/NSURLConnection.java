/*
 * Runs one HTTP GET or POST on whatever thread calls run, and reports progress and completion
 * through a Handler bound to the Looper of the thread that built the object. run picks post or get
 * from bPost. Each stores its request in uclConn, copies header onto it, then readResult executes
 * it with one client shared by every instance. The body lands in byteArray, is LZMA-decoded if
 * blzma, cached under downloadKey and turned into json. The callback then gives httpItem the
 * status. Fields must be set before run, and after stop any queued messages are dropped.
 */
package network;

import lzma.sdk.lzma.Decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Handler;
import android.os.Message;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.util.JsonHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class NSURLConnection implements Runnable {

	/**
	 * Message.what codes: progress messages carry bytes done and total in arg1 and arg2, while
	 * completion carries the HTTP status or -1 in arg1.
	 */
	public static final int WHAT_UPLOAD_PROGRESS = 1;
	public static final int WHAT_DOWNLOAD_PROGRESS = 2;
	public static final int WHAT_COMPELETE = 3;
	/**
	 * Built once by getHttpClient and then reused by all requests, so its settings and proxy
	 * choice are fixed for the process.
	 */
	private static HttpClient httpClient = null;
	public String requestUrl;
	public Dictionary<String, String> header;
	public boolean bPost;
	public boolean bMultipary;
	/**
	 * Values may be String, Bitmap (multipart only) or byte[] (url-encoded only, sent as hex
	 * text); other values are skipped in multipart mode and sent as an empty string otherwise.
	 */
	public Dictionary<String, Object> formData;
	public boolean bImage;
	public boolean bjson;
	/**
	 * Output of readResult: the parsed JSON, narrowed to its "result" member when present, if
	 * bjson; otherwise a Bitmap if bImage.
	 */
	public Object json;
	public boolean blzma;
	/**
	 * When non-null, the response bytes are stored in the image cache under this key, after any
	 * LZMA decoding.
	 */
	public String downloadKey;
	HttpItem httpItem;
	private HttpRequestBase uclConn;

	/**
	 * A Handler built without a Looper uses the constructing thread's Looper, so that thread must
	 * have one, and httpItem callbacks run there rather than on the network thread.
	 */
	Handler httpHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (httpItem != null) {
				if (msg.what == WHAT_UPLOAD_PROGRESS)
					httpItem.uploadProgress(msg.arg1, msg.arg2);
				else if (msg.what == WHAT_DOWNLOAD_PROGRESS)
					httpItem.downloadProgress(msg.arg1, msg.arg2);
				else if (msg.what == WHAT_COMPELETE)
					httpItem.callbackCurRequest(msg.arg1);
			}
			// Returning false lets the Handler's own handleMessage run as well, which by default
			// does nothing.
			return false;
		}
	});

	public byte[] byteArray;

	private void get() {
		HttpGet get = new HttpGet(requestUrl);
		if (blzma) {
			// Asks the server not to apply its own content encoding, so the LZMA stream arrives
			// byte for byte as lzmaDecode expects.
			get.setHeader("Accept-Encoding", "identity");
		}
		uclConn = get;
		setHeader();
		readResult();
	}

	/**
	 * synchronized so that two first calls racing from different threads still build only one
	 * client.
	 */
	private static synchronized HttpClient getHttpClient() {

		if (httpClient == null) {
			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);
			// The client waits up to 3 s for a pooled connection, 30 s to connect and 62 s between
			// reads.
			ConnManagerParams.setTimeout(params, 3000);
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 62000);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only the http scheme on port 80 is registered, so requests go over plain sockets.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			httpClient = new DefaultHttpClient(cm, params);

			ConnectivityManager cnmr = (ConnectivityManager) MiliApplication
					.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cnmr.getActiveNetworkInfo();
			// The proxy is chosen once, from the network active when the client is built; a later
			// switch between mobile and Wi-Fi does not change it.
			if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				String proxyHost = android.net.Proxy.getDefaultHost();
				int proxyPort = android.net.Proxy.getDefaultPort();
				if (proxyHost != null && proxyPort != -1) {
					HttpHost proxy = new HttpHost(proxyHost, proxyPort);
					httpClient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
				} else {
					httpClient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, null);
				}
			}
		}
		return httpClient;
	}

	private static byte[] lzmaDecode(byte[] data) {
		byte[] rdata = null;
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream input = new ByteArrayInputStream(data);
			// Expected layout: 5 property bytes, an 8-byte little-endian uncompressed size, then
			// the compressed data.
			byte[] properties = new byte[5];
			if (input.read(properties, 0, 5) != 5)
				throw (new Exception("input .lzma file is too short"));
			Decoder decoder = new Decoder();
			if (!decoder.setDecoderProperties(properties))
				throw (new Exception("Incorrect stream properties"));
			long outSize = 0;
			for (int i = 0; i < 8; i++) {
				int v = input.read();
				if (v < 0)
					throw (new Exception("Can't read stream size"));
				// Little-endian assembly: size bytes 00 10 00 00 00 00 00 00 give 0x10 << 8 =
				// 4096.
				outSize |= ((long) v) << (8 * i);
			}
			if (!decoder.code(input, output, outSize))
				throw (new Exception("Error in data stream"));
			output.flush();
			rdata = output.toByteArray();
			output.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return rdata;
	}

	/**
	 * Turns a url-encoded form value into text: byte[] becomes lowercase hex in angle brackets
	 * with a space every 4 bytes, e.g. {0x01,0xAB,0x00,0xFF,0x10} gives "<01ab00ff 10>", and
	 * anything else, null included, gives "".
	 */
	private String objectToString(Object obj) {
		String t = "";
		if (obj instanceof String) {
			t = (String) obj;
		} else if (obj instanceof byte[]) {
			t = "<";
			for (int i = 0; i < ((byte[]) obj).length; i++) {
				if (i % 4 == 0 && i != 0) {
					t += " ";
				}
				int b = (((byte[]) obj)[i]) & 0xff;
				int h = b / 16;
				if (h < 10) {
					t += (char) (h + '0');
				} else {
					t += (char) (h - 10 + 'a');
				}
				h = b % 16;
				if (h < 10) {
					t += (char) (h + '0');
				} else {
					t += (char) (h - 10 + 'a');
				}
			}
			t += ">";
		}
		return t;
	}

	private void post() {
		HttpPost post = new HttpPost(requestUrl);
		if (blzma) {
			post.setHeader("Accept-Encoding", "identity");
		}
		uclConn = post;
		setHeader();
		try {
			if (bMultipary) {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				Object obj;
				Enumeration<String> enmKeys = formData.keys();
				while (enmKeys.hasMoreElements()) {
					String key = enmKeys.nextElement();
					obj = formData.get(key);
					if (obj instanceof String) {
						String val = (String) obj;
						entity.addPart(key, new ByteArrayBody(val
								.getBytes("UTF-8"), "text/plain", null));
					} else if (obj instanceof Bitmap) {
						Bitmap bmp = (Bitmap) obj;
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality argument 100 has no effect.
						bmp.compress(CompressFormat.PNG, 100, bos);
						byte[] data = bos.toByteArray();
						bos.close();
						entity.addPart(key, new ByteArrayBody(data, "temp.jpg"));
					}
				}
				post.setEntity(entity);
			} else {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				Object obj;
				Enumeration<String> enmKeys = formData.keys();
				while (enmKeys.hasMoreElements()) {
					String key = enmKeys.nextElement();
					obj = formData.get(key);
					params.add(new BasicNameValuePair(key, objectToString(obj)));
				}
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			// readResult catches its own failures and sends its own completion, so the catch below
			// only covers errors while building the entity; either way exactly one completion
			// message is sent.
			readResult();
		} catch (Exception e) {
			Message mg = httpHandler.obtainMessage();
			mg.obj = this;
			mg.arg1 = -1;
			mg.what = WHAT_COMPELETE;
			httpHandler.sendMessage(mg);
		}
	}

	/**
	 * Always sends exactly one WHAT_COMPELETE. arg1 is the HTTP status or -1. For a non-200 status
	 * the body is dropped (its connection goes back to the pool), and byteArray and json keep their
	 * previous values.
	 */
	private void readResult() {
		InputStream instream;
		int iLength;
		int iFinish = 0;
		int responseCode = -1;
		HttpClient httpclient = getHttpClient();
		try {
			HttpResponse response = httpclient.execute(uclConn);
			responseCode = response.getStatusLine().getStatusCode();
			if (responseCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				instream = entity.getContent();
				// getContentLength is negative when the server gives no length, so progress totals
				// may be -1.
				iLength = (int) entity.getContentLength();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int len = 0;
				// One progress message is queued per read of up to 2048 bytes; they reach httpItem
				// later, on the Handler's thread.
				while ((len = instream.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
					iFinish += len;
					Message mg = httpHandler.obtainMessage();
					mg.obj = this;
					mg.arg1 = iFinish;
					mg.arg2 = iLength;
					mg.what = WHAT_DOWNLOAD_PROGRESS;
					httpHandler.sendMessage(mg);
				}
				byteArray = bos.toByteArray();
				if (blzma) {
					// Decoding comes before caching and parsing, so both see the decompressed
					// bytes.
					byteArray = lzmaDecode(byteArray);
				}
				if (downloadKey != null) {
					MiliApplication.cacheFileManager.getImageCacheWorker().store(downloadKey,
							byteArray);
				}
				if (bjson) {
					json = JsonHelper.parse(byteArray);
					Object obj = JsonHelper.getJsonForKey(json, "result");
					if (obj != null) {
						json = obj;
					}
				} else if (bImage) {
					try {
						json = BitmapFactory.decodeByteArray(byteArray, 0,
								byteArray.length);
					} catch (Exception e) {
						// A decoding exception turns an otherwise successful download into status
						// -1.
						responseCode = -1;
					}
				}
				bos.close();
			} else {
				EntityUtils.consume(response.getEntity());
			}
		} catch (Exception e) {
			responseCode = -1;
		}
		Message mg = httpHandler.obtainMessage();
		mg.obj = this;
		mg.arg1 = responseCode;
		mg.what = WHAT_COMPELETE;
		httpHandler.sendMessage(mg);
	}

	@Override
	public void run() {
		// No other request setup happens here, so every public field must be filled in before this
		// runs.
		if (bPost)
			post();
		else
			get();
	}

	/**
	 * HttpRequestBase.setHeader replaces any header of the same name, so a caller's
	 * Accept-Encoding entry overrides the "identity" value set earlier in get and post.
	 */
	void setHeader() {
		if (header != null) {
			Enumeration<String> enm = header.keys();
			while (enm.hasMoreElements()) {
				String key = enm.nextElement();
				String val = header.get(key);
				uclConn.setHeader(key, val);
			}
		}
	}

	/**
	 * Clearing httpItem first makes the Handler ignore messages still queued; abort makes a
	 * blocking execute or read throw, which readResult reports as -1.
	 */
	protected synchronized void stop() {
		httpItem = null;
		try {
			uclConn.abort();
		} catch (Exception e) {
		}
	}

}
