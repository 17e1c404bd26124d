/*
 * Shows one non-cancelable payment confirmation dialog at a time, built from the app's
 * "aee_paydialog" layout, which is looked up by name. showDialog stores the context, listeners and
 * tip in static fields and posts the work to the activity's UI thread. OwnerAlertDialog.onCreate
 * later reads those fields to set the layout, bind the OK and cancel buttons and fill in the tip
 * text. dismissDialog closes and forgets the current dialog.
 */
package com.zm.aee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AEEPayDialogHelper {
    /**
     * Static, so only one dialog is tracked across all callers.
     */
    private static AlertDialog mDialog = null;
    private static View.OnClickListener mOKListener = null;
    private static View.OnClickListener mCancelListener = null;
    private static Context mActivityCtx = null;
    private static String mConfirmTip = "";

    public static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = null;
    }

    /**
     * Returns -1 without a context or resources. getIdentifier gives 0 for an unknown name, so
     * callers test for values above 0.
     */
    private static int getResourceID(Context context, String name, String type) {
        if (context != null) {
            Resources res = context.getResources();
            if (res != null) {
                return res.getIdentifier(name, type, context.getPackageName());
            }
        }

        return -1;
    }

    /**
     * The context must be an Activity because of the cast for runOnUiThread. A null context only
     * updates the stored fields.
     */
    public static void showDialog(Context context, View.OnClickListener okListener, View.OnClickListener cancelListener, String promptTitle) {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        mActivityCtx = context;
        mOKListener = okListener;
        mCancelListener = cancelListener;
        mConfirmTip = promptTitle;
        if (mActivityCtx != null) {
            ((Activity) mActivityCtx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // a dialog shown by an earlier call whose post ran first
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    // The layout ID goes into the constructor's theme argument, which it does not
                    // use; onCreate sets the layout itself.
                    int layoutID = getResourceID(mActivityCtx, "aee_paydialog", "layout");
                    mDialog = new OwnerAlertDialog(mActivityCtx, layoutID);
                    mDialog.setCancelable(false);
                    mDialog.show();
                }
            });
        }
    }

    /**
     * Reads the helper's static fields, so they must be set before show() runs, as showDialog
     * does.
     */
    public static class OwnerAlertDialog extends AlertDialog {
        public OwnerAlertDialog(Context context, int themeResId) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            int layoutID = getResourceID(mActivityCtx, "aee_paydialog", "layout");
            if (layoutID > 0) {
                setContentView(layoutID);
            }

            int btnID = getResourceID(mActivityCtx, "aee_paydialog_btn_on", "id");
            if (btnID > 0) {
                // mDialog is assigned before show(), so at this point it refers to this dialog.
                Button btn = (Button) mDialog.findViewById(btnID);
                if (btn != null && mOKListener != null) {
                    btn.setOnClickListener(mOKListener);
                }
            }

            btnID = getResourceID(mActivityCtx, "aee_paydialog_btn_cancel", "id");
            if (btnID > 0) {
                Button btn = (Button) mDialog.findViewById(btnID);
                if (btn != null && mCancelListener != null) {
                    btn.setOnClickListener(mCancelListener);
                }
            }

            int textViewID = getResourceID(mActivityCtx, "aee_paydialog_tip", "id");
            if (textViewID > 0) {
                TextView tv = (TextView) mDialog.findViewById(textViewID);
                // An empty tip leaves the layout's own text in place.
                if (tv != null && !TextUtils.isEmpty(mConfirmTip)) {
                    tv.setText(mConfirmTip);
                }
            }
        }
    }
}
