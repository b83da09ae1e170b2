/*
 * Screen that reads a device UID from a QR code, either live from the camera through
 * ViewfinderView or from a gallery photo decoded by QrImageDecoder. Live scanning runs between
 * onResume and onPause. An accepted code must be exactly 20 characters. It is passed with the
 * incoming dev_tmptype extra to AddDeviceActivity under request code 0, and that activity's result
 * decides whether this screen closes. Request code 10 is the gallery pick, and 100 is the storage
 * permission asked for at start-up.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.utils.LogUtils;
import com.tutk.zxing.QrImageDecoder;
import com.tutk.zxing.ViewfinderView;

public class qr_codeActivity extends Activity {
	private static final String TAG = qr_codeActivity.class.getSimpleName();
	private SurfaceView previewView;
	private ViewfinderView viewfinderView;
	private TextView albumView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		initViews();
		// The return value is ignored, so the screen opens either way; a denial of this code-100
		// request is answered with a toast in onRequestPermissionsResult.
		checkStoragePermission(this);
	}
	private String getPathFromUri(Uri mUri) {
		try {
			String path = null;
			String[] proj = {MediaStore.Images.Media.DATA};
			// managedQuery ties the cursor to this activity's lifecycle, so it isn't closed here;
			// the path comes from the DATA column of the first row.
			Cursor cursor = managedQuery(mUri, proj, null, null, null);
			// getColumnIndexOrThrow throws IllegalArgumentException when the DATA column is
			// absent, and the catch below turns that into a null path.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
			return path;
		} catch (IllegalArgumentException e) {
			LogUtils.E(TAG, "IllegalArgumentException");
			return null;
		}
	}
	public static boolean checkAndRequestPermission(Context context, String permission, int code) {
		if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			// The cast means context must be an Activity, or this throws ClassCastException. The
			// answer arrives later in that activity's onRequestPermissionsResult under the given
			// code.
			ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, code);
			return false;
		}
	}
	private boolean checkStoragePermission(Activity activity) {
		// Runtime permissions exist only from Android 6.0 (M) on; on older versions the
		// install-time grant is taken as given.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!checkAndRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100)) {
				return false;
			}
		}
		return true;
	}
	private void initViews() {
		setContentView(R.layout.qr_code_activity);
		//打开照片
		albumView = (TextView)this.findViewById(R.id.tv_album);
		albumView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		albumView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This path goes through AppUtils, which asks for read and write storage under
				// request code 1 rather than 100. The album opens only once write access is
				// already held.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (AppUtils.checkStoragePermission(qr_codeActivity.this) == false)){
					Toast.makeText(qr_codeActivity.this, getString(R.string.txt_permission), Toast.LENGTH_SHORT).show();
					return;
				}
				openAlbum();
			}
		});
		previewView = (SurfaceView) this.findViewById(R.id.preview_view);
		viewfinderView = (ViewfinderView) this.findViewById(R.id.viewfinder_view);
		viewfinderView.setOnCompletionScanListener(new ViewfinderView.OnCompletionScanListener() {
			@Override
			public void onCompletion(com.google.zxing.Result rawResult, Bitmap barcode) {
				// Only the text before the first '/' is kept. "ABCDEFGHIJ1234567890/extra" gives
				// the 20-character "ABCDEFGHIJ1234567890", while "/abc" gives "" and is rejected.
				String scanResult = rawResult.getText().split("/")[0];
				Log.i("qrcode", "onCompletion=" + scanResult + "<-");
				if (!TextUtils.isEmpty(scanResult) && scanResult.length() == 20) {
					Intent intent = new Intent().setClass(qr_codeActivity.this, AddDeviceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("SCAN_RESULT", scanResult);
					bundle.putInt("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				} else {
					Toast.makeText(qr_codeActivity.this, getText(R.string.tips_uid_illegal).toString(), Toast.LENGTH_SHORT).show();
					// 重新开始扫描
					viewfinderView.stopScan();
					viewfinderView.startScan(qr_codeActivity.this, previewView);
				}
			}
		});

	}
	private void openAlbum() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, 10);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, 10);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10) {
			if (data != null && data.getData() != null) {
				//获取选中图片的路径
				String picturePath = getPathFromUri(data.getData());
				Log.i("qrcode", "picturePath = " + picturePath);
				if (picturePath != null) {
					// Decoding reports back through the callback. Unlike a live scan, the
					// 20-character check here runs on the whole decoded text, without splitting at
					// '/'.
					QrImageDecoder.decode(picturePath, new QrImageDecoder.DecodeCallback() {
						@Override
						public void onFailure() {
							Toast.makeText(qr_codeActivity.this, getText(R.string.tips_no_qrcode).toString(), Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(String scanResult) {
							Log.i("qrcode", "扫描图片result = " + scanResult);
							if (!TextUtils.isEmpty(scanResult) && scanResult.length() == 20) {
								Intent intent = new Intent().setClass(qr_codeActivity.this, AddDeviceActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("SCAN_RESULT", scanResult);
								bundle.putInt("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
								intent.putExtras(bundle);
								startActivityForResult(intent, 0);
							} else {
								Toast.makeText(qr_codeActivity.this, getText(R.string.tips_uid_illegal).toString(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else {
					// A null path, e.g. when the picked item has no DATA column, is reported to
					// the user the same way as an image with no QR code.
					Toast.makeText(this, getText(R.string.tips_no_qrcode).toString(), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// RESULT_OK: AddDeviceActivity's extras are forwarded and this screen closes. 21
			// is passed on as-is. Other codes keep the scanner open.
			switch (resultCode) {
				case RESULT_OK:
					Bundle bundle = data.getExtras();
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 21:
					setResult(21, new Intent());
					finish();
					break;
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		viewfinderView.stopScan();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 100 is handled, and only its first result is checked, matching the
		// single permission asked for at start-up.
		if ((grantResults.length > 0) && (requestCode == 100)) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, getString(R.string.txt_permission), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with stopScan in onPause, so scanning runs only while this screen is in the
		// foreground.
		viewfinderView.startScan(this, previewView);
	}
}
