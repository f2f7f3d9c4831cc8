package com.alvoria.mili.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alvoria.mili.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * The barcode button's screen. While it is shown the camera's preview runs on preview_view; its
 * frames go one at a time to a decode thread (ZXing), and a frame with no code asks for the next.
 * The first code read goes to handleDecode, which searches items for it in Explorer_Activity and
 * closes the screen. The camera is released on pause.
 */
public class BarcodeScannerActivity extends MiliBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private Camera.Size previewSize;
	private SurfaceHolder surface;
	private HandlerThread decodeThread;
	private Handler decodeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_scanner_activity);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			private final MultiFormatReader reader = new MultiFormatReader();

			@Override
			public void handleMessage(Message msg) {
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource((byte[]) msg.obj, msg.arg1, msg.arg2,
						0, 0, msg.arg1, msg.arg2, false);
				try {
					String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
					mHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
				} catch (ReaderException e) {
					mHandler.sendEmptyMessage(R.id.decode_failed);
				} finally {
					reader.reset();
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (surface != null) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		decodeThread.quit();
		super.onDestroy();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surface = holder;
		if (!mIsPaused) {
			openCamera();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surface = null;
	}

	private void openCamera() {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(surface);
		} catch (IOException e) {
			finish(); // onPause releases the camera
			return;
		}
		previewSize = camera.getParameters().getPreviewSize();
		camera.startPreview();
		camera.setOneShotPreviewCallback(this);
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		decodeHandler.obtainMessage(R.id.decode, previewSize.width, previewSize.height, data).sendToTarget();
	}

	/** Results of the decode thread; those that come after the pause are dropped. */
	@Override
	protected boolean handleMessage(Message msg) {
		if (camera == null) {
			return true;
		}
		if (msg.what == R.id.decode_succeeded) {
			handleDecode((String) msg.obj);
		} else if (msg.what == R.id.decode_failed) {
			camera.setOneShotPreviewCallback(this);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Called with the text of a decoded barcode.
	 */
	public void handleDecode(String code) {
		Intent intent = new Intent(this, Explorer_Activity.class);
		intent.putExtra("title", code);
		intent.putExtra("category_id", -1L);
		intent.putExtra("keyword", code);
		intent.putExtra("type", 5);
		intent.putExtra("mail", -1);
		startActivity(intent);
		finish();
	}
}
