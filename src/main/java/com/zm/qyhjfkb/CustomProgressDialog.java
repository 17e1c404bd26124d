/*
 * Progress dialog whose content comes from the dialog_progress layout instead of the stock
 * ProgressDialog view; the static show builds it with a translucent, fullscreen, no-title theme.
 */
package com.zm.qyhjfkb;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

public class CustomProgressDialog extends ProgressDialog {  
	   
    public CustomProgressDialog(Context context) {  
        super(context);  
    }  
   
    public CustomProgressDialog(Context context, int theme) {  
        super(context, theme);  
    }  
   
    public static CustomProgressDialog show(Context context, String title,  
            String message) {  
        CustomProgressDialog dialog = new CustomProgressDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);  
        dialog.show();
        // Made non-cancelable after showing, so back presses cannot dismiss it; callers must
        // dismiss it themselves.
        dialog.setCancelable(false);
        return dialog;  
    }  
   
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.dialog_progress);  
         
    }  
}
