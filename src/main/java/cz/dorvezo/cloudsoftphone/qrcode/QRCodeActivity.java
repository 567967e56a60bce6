/*
 * Camera QR scanner activity built on zbar. onCreate opens the preferred camera and attaches a
 * preview whose frame callback scans each frame. Each new, rate-limited set of codes goes out as
 * an ordered broadcast. When a QRCODE_RESULT broadcast carrying true arrives, the receiver clears
 * mPreviewing. The next frame then stops the preview, returns the first scanned code as the
 * activity result and finishes. Autofocus repeats about once a second until previewing stops or
 * the camera is released.
 */
package cz.dorvezo.cloudsoftphone.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * Class that allows to use Camera as barcode scanner. It uses Zbar package
 */
public class QRCodeActivity extends Activity {
	static {
		// Loaded once, when the class is first initialised and before any instance scans.
		System.loadLibrary("iconv");
	}

	private static final Log LOG = new Log(QRCodeActivity.class);

	public static final String SCANNED_QR_CODE = AndroidUtil.getApplicationId() + ".SCANNED_QR_CODE";
	public static final long MIN_DELAY_BETWEEN_CODES_IN_MS = 2000;
	public static final String QRCODE_RESULT = "qrcode";
	/**
	 * Together with mTimeOfLastReportedCode, this suppresses repeats: the same set of codes is
	 * reported only once, and a different set only after more than MIN_DELAY_BETWEEN_CODES_IN_MS.
	 */
	private String mLastLoadedQrString = null;
	private long mTimeOfLastReportedCode = 0;
	private Camera mCamera;
	private Context mContext;
	private ImageScanner mScanner;
	private QRValidationResultReceiver mValidationReceiver = new QRValidationResultReceiver();
	/**
	 * Volatile because the broadcast receiver writes it while the camera callbacks and the
	 * autofocus runnable read it.
	 */
	private volatile boolean mPreviewing = true;
	/**
	 * Runs the autofocus loop: autoFocusCB posts this runnable again one second after each focus
	 * attempt. The loop ends once previewing stops or the camera has been released and set to
	 * null. A RuntimeException from a camera in a bad state is ignored, which also ends the loop.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (mPreviewing) {
				if (mCamera != null) {
					try {
						mCamera.autoFocus(autoFocusCB);
					} catch (RuntimeException e) {
						;
					}
				}
			}
		}
	};
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {

			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			if (size == null) {
				finish();
			}

			// Y800 is zbar's 8-bit grey format. zbar reads width*height bytes, which is the
			// luminance plane at the start of the preview buffer.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			int result = mScanner.scanImage(barcode);

			if (result > 0) {
				SymbolSet syms = mScanner.getResults();
				ArrayList<String> symbolList = new ArrayList<>();
				for (Symbol sym : syms) {
					symbolList.add(sym.getData());
				}
				// The list's string form, for example "[abc, def]", is the key used to detect a
				// repeated set of codes.
				String qrString = symbolList.toString();

				if (mLastLoadedQrString == null || !mLastLoadedQrString
						.equals(qrString)) {
					long now = System.currentTimeMillis();

					// Example: a set reported at 10000 ms and a different set seen at 11500 ms
					// gives a gap of 1500, which is not above 2000, so it is dropped and not
					// remembered. The same set seen at 12001 ms is reported.
					if (now - mTimeOfLastReportedCode
							> MIN_DELAY_BETWEEN_CODES_IN_MS) {
						mTimeOfLastReportedCode = now;
						mLastLoadedQrString = qrString;
						// The first code is the result once it is validated.
						mText = symbolList.get(0);
						Bundle symbolBundle = new Bundle();
						symbolBundle.putStringArrayList(QR_CODES, symbolList);
						sendIntent(SCANNED_QR_CODE, symbolBundle,
								mValidationReceiver);
					}
				}
			}

			// This check runs on every frame, so the result is delivered on the first frame after
			// validation has cleared mPreviewing.
			if (!mPreviewing) {
				mCamera.stopPreview();
				Intent resultData = new Intent();
				resultData.putExtra(QRCODE_RESULT, mText);
				setResult(RESULT_OK, resultData);
				finish();
			}
		}
	};
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			AndroidUtil.handler.postDelayed(doAutoFocus, 1000);
		}
	};
	private String mText;
	private static int sSelectedCameraId;
	LinearLayout preview;
	private View mTorchView;
	public static final String QR_CODES = "qrcodes";

	private void setLightIcon(View view, boolean on) {
		view.setBackground(Theme.getDrawable(
				on ? "@ic_flash_on_white_36px" : "@ic_flash_off_white_36px"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getMetaData().putBoolean(META_START, false);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qrscanner);
		mContext = this;

		// Registered before the camera check, so the unconditional unregister in onDestroy always
		// has a matching registration, even when the activity finishes at once.
		registerQRReceiver();

		mCamera = getCameraInstance();
		if (mCamera == null) {
			AndroidUtil.toast(true, R.string.login_scan_camera_missing);
			finish();
		} else {
			QRCodePreview qrCodePreview = new QRCodePreview(this, mCamera,
					previewCb, autoFocusCB, sSelectedCameraId, this);
			mScanner = new ImageScanner();
			// Symbol type 0 applies the setting to every symbology. A density of 3 scans every
			// third row and column, which trades some sensitivity for speed.
			mScanner.setConfig(0, Config.X_DENSITY, 3);
			mScanner.setConfig(0, Config.Y_DENSITY, 3);

			preview = (LinearLayout) findViewById(R.id.cameraPreview);
			mTorchView = findViewById(R.id.torch);
			setTorchView();
			final View cameraSwitcher = findViewById(R.id.camera);

			if (Camera.getNumberOfCameras() > 1) {
				cameraSwitcher.setBackground(
						Theme.getDrawable("@ic_camera_alt_white_36px"));
				cameraSwitcher.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						releaseCamera();

						// Toggles only between camera ids 0 and 1, whatever the device's camera
						// count.
						if (sSelectedCameraId == 0) {
							sSelectedCameraId = 1;
						} else {
							sSelectedCameraId = 0;
						}
						try {
							mCamera = getCameraInstance(sSelectedCameraId);
							QRCodePreview qrCodePreviewView = new QRCodePreview(
									QRCodeActivity.this, mCamera, previewCb,
									autoFocusCB, sSelectedCameraId,
									QRCodeActivity.this);
							preview.removeAllViews();
							preview.addView(qrCodePreviewView);
							setTorchView();
						} catch (Exception ex) {
							ex.printStackTrace();
							// As in onCreate, the scanner closes without a camera.
							AndroidUtil.toast(true, R.string.login_scan_camera_missing);
							finish();
						}
					}
				});
			} else {
				cameraSwitcher.setVisibility(View.GONE);
			}
			// Set the camera preview into the layout
			preview.addView(qrCodePreview);
		}
	}

	private void setTorchView() {
		// A null flash mode means the camera has no flash, so the torch button is hidden.
		// INVISIBLE keeps its place in the layout.
		if (mCamera.getParameters().getFlashMode() == null) {
			mTorchView.setVisibility(View.INVISIBLE);
		} else {
			mTorchView.setVisibility(View.VISIBLE);
			setLightIcon(mTorchView, true);
			mTorchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Camera.Parameters p = mCamera.getParameters();
					// The icon shows the mode a tap will switch to: turning the torch on shows the
					// off icon. Leaving torch mode selects auto flash.
					if (!p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
						p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						setLightIcon(v, false);
					} else {
						p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						setLightIcon(v, true);
					}
					try {
						mCamera.setParameters(p);
					} catch (Exception e) {
						// The camera kept its mode, and the icon follows it.
						setLightIcon(v, !Camera.Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode()));
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mValidationReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Finishing on stop means the activity never resumes after onPause has released its
		// camera.
		finish();
	}

	/**
	 * Opens and immediately releases a camera to test for one. As a side effect, it can update
	 * sSelectedCameraId.
	 */
	public static boolean isCameraAvailable() {
		Camera c = getCameraInstance();
		boolean available = false;
		if (c != null) {
			c.release();
			available = true;
		}
		return available;
	}

	/**
	 * Gets instance of the device's camera
	 *
	 * @return - returns Camera object
	 */
	private Camera getCameraInstance(int cameraNum) {
		Camera c = null;
		CameraInfo ci;
		Camera.Size currentSize;

		try {
			int number = Camera.getNumberOfCameras();
			if (number > 1) {
				ci = new CameraInfo();
				Camera.getCameraInfo(cameraNum, ci);
				c = Camera.open(cameraNum);
			} else if (c == null && number > 0) {
				c = Camera.open(0);
			}
			// Couldn't get any camera
			if (c == null) {
				return null;
			}
		} catch (Exception e) {
			LOG.error("Error opening camera: %s", e);
			return c;
		}

		// Pick the supported preview size closest to 640x480 when the current one is out of range
		Parameters params = c.getParameters();
		currentSize = params.getPreviewSize();

		// A preview size counts as acceptable only when both sides lie within 400 to 800.
		// Otherwise the supported size with the smallest |w-640|+|h-480| wins, and on a tie the
		// first listed size is kept. Example: for 1280x720 (880), 800x600 (280) and 640x480 (0),
		// 640x480 is picked.
		if (currentSize.width < 400 || currentSize.height < 400
				|| currentSize.width > 800 || currentSize.height > 800) {
			List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
			if (supportedSizes != null && supportedSizes.size() > 0) {
				int diff = 0;
				Camera.Size bestSize = null;
				for (Camera.Size s : supportedSizes) {
					int currentDiff = Math.abs(s.width - 640) + Math.abs(s.height - 480);
					if (bestSize == null || currentDiff < diff) {
						diff = currentDiff;
						bestSize = s;
					}
				}

				params.setPreviewSize(bestSize.width, bestSize.height);
				c.setParameters(params);

			}
		}

		return c;
	}

	/**
	 * Prefers the first back-facing camera and records its index in sSelectedCameraId. It falls
	 * back to camera 0, and returns null when there is no camera or opening fails.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		CameraInfo ci;
		Camera.Size currentSize;

		try {
			int number = Camera.getNumberOfCameras();
			for (int i = 0; i < number; ++i) {
				ci = new CameraInfo();
				Camera.getCameraInfo(i, ci);
				if (ci.facing == CameraInfo.CAMERA_FACING_BACK) {
					c = Camera.open(i);
					sSelectedCameraId = i;
					if (c != null) break;
				}
			}

			// Couldn't open a back camera, fall back to the first camera
			if (c == null && number > 0) {
				c = Camera.open(0);
			}
			// Couldn't get any camera
			if (c == null) {
				return null;
			}
		} catch (Exception e) {
			LOG.error("Error opening camera: %s", e);
			return c;
		}

		// Pick the supported preview size closest to 640x480 when the current one is out of range
		Parameters params = c.getParameters();
		currentSize = params.getPreviewSize();

		if (currentSize.width < 400 || currentSize.height < 400
				|| currentSize.width > 800 || currentSize.height > 800) {
			List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
			if (supportedSizes != null && supportedSizes.size() > 0) {
				int diff = 0;
				Camera.Size bestSize = null;
				for (Camera.Size s : supportedSizes) {
					int currentDiff = Math.abs(s.width - 640) + Math.abs(s.height - 480);
					if (bestSize == null || currentDiff < diff) {
						diff = currentDiff;
						bestSize = s;
					}
				}

				params.setPreviewSize(bestSize.width, bestSize.height);
				c.setParameters(params);

			}
		}

		return c;
	}

	/**
	 * Releases camera
	 */
	private void releaseCamera() {
		// The preview callback is removed before release so no frame reaches a released camera.
		// mCamera is set to null so the autofocus runnable and the next open see no camera.
		if (mCamera != null) {
			mText = "";
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	public void setPreviewing(boolean previewing) {
		mPreviewing = previewing;
	}

	private void registerQRReceiver() {
		IntentFilter qrCodeFilters = new IntentFilter(QRCODE_RESULT);
		registerReceiver(mValidationReceiver, qrCodeFilters);
	}

	/**
	 * Sends an ordered broadcast confined to this app's package. The symbol bundle is stored under
	 * the action name as its key, with RESULT_OK as the initial result code and the given receiver
	 * as the final result receiver.
	 */
	private void sendIntent(String action, Bundle symbols,
			BroadcastReceiver receiver) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(action);
		resultIntent.setPackage(mContext.getPackageName());
		resultIntent.putExtra(action, symbols);
		mContext.sendOrderedBroadcast(resultIntent, null, receiver, null,
				Activity.RESULT_OK, null, null);
	}

	private class QRValidationResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only QRCODE_RESULT intents count. A missing boolean reads as false, so previewing
			// continues unless the code was explicitly verified.
			if (action.equals(QRCODE_RESULT)) {
				Bundle bundle = intent.getExtras();
				boolean isQrVerified = bundle.getBoolean(action);
				if (isQrVerified) {
					setPreviewing(false);
				}
			}
		}
	}
}
