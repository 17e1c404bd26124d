// Stand-in for the PermissionsHelper library (com.permissionshelper): asks for the missing permissions through
// Android's own permission calls (request code 100) and tells the listener the outcome.
package com.permissionshelper;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class PermissionsHelper {
	private static final int REQUEST_CODE = 100;

	private Activity mActivity;
	private String[] mPermissions;
	private onAllNeedPermissionsGrantedListener mListener;

	public interface onAllNeedPermissionsGrantedListener {
		void onBeforeRequestFinalPermissions(PermissionsHelper helper);

		void onAllNeedPermissionsGranted();

		void onPermissionsDenied();

		void hasLockForever();
	}

	// forceAccepting: the permissions are all needed; the callers always pass true and every one is asked for.
	public PermissionsHelper(Activity activity, String[] permissions, boolean forceAccepting) {
		mActivity = activity;
		mPermissions = permissions;
	}

	public boolean checkAllPermissions(String[] permissions) {
		for (String permission : permissions) {
			if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	public void startRequestNeedPermissions() {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : mPermissions) {
			if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (mListener != null)
			mListener.onBeforeRequestFinalPermissions(this);
		mActivity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
	}

	public void setonAllNeedPermissionsGrantedListener(onAllNeedPermissionsGrantedListener listener) {
		mListener = listener;
	}

	// All granted -> onAllNeedPermissionsGranted(); a denial the system will not ask about again (no rationale to
	// show any more) -> hasLockForever(); any other denial, or a cancelled request (no results) -> onPermissionsDenied().
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CODE || mListener == null)
			return;
		boolean denied = grantResults.length == 0;
		boolean lockForever = false;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denied = true;
				if (!mActivity.shouldShowRequestPermissionRationale(permissions[i]))
					lockForever = true;
			}
		}
		if (lockForever)
			mListener.hasLockForever();
		else if (denied)
			mListener.onPermissionsDenied();
		else
			mListener.onAllNeedPermissionsGranted();
	}

	public void onDestroy() {
		mListener = null;
	}
}
