/*
 * Builds a white dialog body in code. It has a close button at the top right, a bold title across
 * the top, a 2-pixel rule under the close button, the message centred below that and a full-width
 * confirm button at the bottom. Views are positioned relative to each other through the fixed IDs
 * in the fields, and the two listeners go to the close and confirm buttons.
 */
package com.zm.aee;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AEEPayDialog extends RelativeLayout {
	private Context context;
	private AlertDialog mDlg;
	/**
	 * These IDs need only be distinct within this layout, since the BELOW rules look views up by
	 * them.
	 */
	private int TV_ID = 1;
	private int RL_ID = 2;
	private int TV_ID2 = 3;
	private int BT_ID1 = 4;
	private int BT_ID2 = 5;

	public AEEPayDialog(Context context, AlertDialog dlg, String msg, OnClickListener ok, OnClickListener cancel) {
		super(context);
		this.context = context;
		this.mDlg = dlg;
		this.setBackgroundColor(Color.parseColor("#ffffff"));
		///右上角关闭按钮
		Button btCancel = new Button(context);
		// The platform delete icon is the background, so with WRAP_CONTENT the button takes that
		// icon's size.
		btCancel.setBackgroundResource(android.R.drawable.ic_delete);
		btCancel.setGravity(Gravity.CENTER);
		btCancel.setPadding(4, 4, 4, 4);
		btCancel.setId(BT_ID1);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.addView(btCancel,lp);
		btCancel.setOnClickListener(cancel);
		//标题提示
		TextView tv = new TextView(this.context);
		tv.setText("提示");
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setId(TV_ID);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.addView(tv, lp);
		//2px分割线
		ImageView rl = new ImageView(this.context);
		rl.setBackgroundColor(Color.parseColor("#2ba3ff"));
		rl.setId(RL_ID);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
		// The rule is anchored below the close button rather than the title; both are aligned to
		// the top edge.
		lp.addRule(RelativeLayout.BELOW, BT_ID1);
		this.addView(rl, lp);
		//警告文本提示
		TextView tv2 = new TextView(this.context);
		tv2.setText(msg);
		tv2.setTextColor(Color.parseColor("#333333"));
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tv2.setPadding(10, 10, 10, 10);
		tv2.setId(TV_ID2);
		// The message wraps its text, so the confirm button's position depends on how long msg is.
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, RL_ID);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.addView(tv2, lp);
		//确认按钮
		Button btConfirm = new Button(context);
		btConfirm.setText("确认");
		btConfirm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		btConfirm.setGravity(Gravity.CENTER);
		btConfirm.setTextColor(Color.parseColor("#252037"));
		btConfirm.setBackgroundColor(Color.parseColor("#c9ee5f"));
		// Anchored below the message, so the body grows as the message gets longer.
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, TV_ID2);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.addView(btConfirm,lp);
		btConfirm.setOnClickListener(ok);
	}
}
