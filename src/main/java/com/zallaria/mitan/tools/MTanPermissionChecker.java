/*
 * Requests a fixed list of runtime permissions one at a time and reports through a callback once
 * all are held. The host activity must pass its permission results and activity results here. Each
 * result either reruns checkPermissions for the next missing permission, shows a rationale dialog,
 * or opens the app's settings page. Coming back from settings with a permission still missing
 * finishes the activity.
 */
package com.zallaria.mitan.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MTanPermissionChecker {

	public interface PermissionCheckOptCB {
		public void onPermissionAllowed();
		public void onPermissionRefused();
	}

	private Activity curActivity = null;
	private PermissionCheckOptCB optCB = null;

	public MTanPermissionChecker(Activity activity, PermissionCheckOptCB optCB) {
		this.curActivity = activity;
		this.optCB = optCB;
	}

	/**
	 * Request codes are sent with each single-permission request; the switch in
	 * onRequestPermissionsResult lists which ones are handled.
	 */
	private static final int READ_PHONE_STATE_CODE = 101;
	private static final int WRITE_EXTERNAL_STORAGE_CODE = 102;
	private static final int READ_EXTERNAL_STORAGE_CODE = 103;
	private static final int ACCESS_FINE_LOCATION_CODE = 104;
	private static final int CALL_PHONE_CODE = 105;

	private static final int SET_DEBUG_APP_CODE = 106;
	private static final int SYSTEM_ALERT_WINDOW_CODE = 107;
	private static final int GET_ACCOUNTS_CODE = 108;
	private static final int WRITE_APN_SETTINGS_CODE = 109;
	private static final int READ_LOGS_CODE = 110;
	private static final int CAMERA = 111;
	private static final int ACCESS_COARSE_LOCATION_CODE = 112;

	/**
	 * Returns false without any callback when it has just sent a request, since the answer comes
	 * later through onRequestPermissionsResult. Example: phone state is granted but storage
	 * writing is not, so WRITE_EXTERNAL_STORAGE is requested with code 102 and the loop stops.
	 * onPermissionAllowed fires only when all five are granted, and onPermissionRefused only if
	 * the loop throws.
	 */
	public boolean checkPermissions() {
		boolean isOpened = false;
		try {
			for (PermissionModel model : models) {
				if (ContextCompat.checkSelfPermission(curActivity, model.permission) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(curActivity, new String[] { model.permission }, model.requestCode);
					return false;
				}
			}

			isOpened = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (isOpened) {
			optCB.onPermissionAllowed();
		} else {
			optCB.onPermissionRefused();
		}

		return isOpened;
	}

	/**
	 * Always returns false. Only the first permission and result are read, matching the one
	 * permission sent per request.
	 */
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults == null || grantResults.length == 0 || permissions == null || permissions.length == 0) {
			return false;
		}

		switch (requestCode) {
		case READ_PHONE_STATE_CODE:
		case WRITE_EXTERNAL_STORAGE_CODE:
		case READ_EXTERNAL_STORAGE_CODE:
		case ACCESS_FINE_LOCATION_CODE:
		case CALL_PHONE_CODE:
		case GET_ACCOUNTS_CODE:
		case SET_DEBUG_APP_CODE:
		case SYSTEM_ALERT_WINDOW_CODE:
		case WRITE_APN_SETTINGS_CODE:
		case READ_LOGS_CODE:
		case ACCESS_COARSE_LOCATION_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A grant may leave later entries missing, so checkPermissions runs again to
					// request the next one; the chain ends in onPermissionAllowed.
					if (isAllRequestedPermissionGranted()) {
						if (optCB != null) {
							optCB.onPermissionAllowed();
						}
					} else {
						checkPermissions();
					}
				} else if (ActivityCompat.shouldShowRequestPermissionRationale(curActivity, permissions[0])) {
					// 用户拒绝了但是没有选择“不再提示”
					new AlertDialog.Builder(curActivity)
							.setTitle("权限申请")
							.setMessage(findPermissionExplain(permissions[0]))
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Confirming the rationale restarts the chain from the first
									// missing permission; the message is null for a permission not
									// in models.
									checkPermissions();
								}
							}).show();
				} else {
					// Reached when the user denied and no rationale should be shown. Settings open
					// with request code 56789, which handleActivityResult watches for.
					Toast.makeText(curActivity, "部分权限被拒绝获取，将会会影响后续功能的使用，建议重新打开", Toast.LENGTH_LONG).show();
					openAppPermissionSetting(56789);
					return false;
				}
			}
			break;
		}

		return false;
	}

	private String findPermissionExplain(String permission) {
		if (models != null) {
			for (PermissionModel model : models) {
				if (model != null && model.permission != null && model.permission.equals(permission)) {
					return model.explain;
				}
			}
		}

		return null;
	}

	private boolean isAllRequestedPermissionGranted() {
		for (PermissionModel model : models) {
			if (ContextCompat.checkSelfPermission(curActivity, model.permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns 2 after finishing the activity if a permission is still missing on return from
	 * settings, and otherwise 0, including for other request codes.
	 */
	public int handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 56789) {
			if (!isAllRequestedPermissionGranted()) {
				Toast.makeText(curActivity, "部分权限被拒绝获取，退出", Toast.LENGTH_LONG).show();
				curActivity.finish();
				return 2;
			} else {
				if (optCB != null) {
					optCB.onPermissionAllowed();
				}
			}
		}

		return 0;
	}

	/**
	 * Opens the system details page for this app's package; returns false if the launch throws.
	 */
	private boolean openAppPermissionSetting(int requestCode) {
		boolean isOpened = false;
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + curActivity.getPackageName()));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			curActivity.startActivityForResult(intent, requestCode);
			isOpened = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return isOpened;
	}

	/**
	 * checkPermissions requests these from first to last; explain is the rationale dialog text.
	 */
	private PermissionModel[] models = {
			new PermissionModel(android.Manifest.permission.READ_PHONE_STATE, "我们需要读取手机信息的权限来标识您的身份", READ_PHONE_STATE_CODE),
			new PermissionModel(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, "我们需要您允许我们读写你的存储卡，以方便我们临时保存一些数据", WRITE_EXTERNAL_STORAGE_CODE),
			new PermissionModel(android.Manifest.permission.READ_EXTERNAL_STORAGE, "我们需要您允许我们读写你的存储卡，以方便我们临时保存一些数据", READ_EXTERNAL_STORAGE_CODE),
			new PermissionModel(android.Manifest.permission.ACCESS_COARSE_LOCATION, "我们需要您允许我们读写您的位置信息", ACCESS_COARSE_LOCATION_CODE),
			new PermissionModel(android.Manifest.permission.ACCESS_FINE_LOCATION, "我们需要您允许我们读写您的位置信息", ACCESS_FINE_LOCATION_CODE),
		};

	private static class PermissionModel {
		String permission = null;
		String explain = null;
		int requestCode = 0;

		PermissionModel(String permission, String explain, int requestCode) {
			this.permission = permission;
			this.explain = explain;
			this.requestCode = requestCode;
		}
	}
}
