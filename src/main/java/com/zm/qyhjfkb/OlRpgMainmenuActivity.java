/*
 * Start menu that sizes its two buttons from the screen size, launches OlrpgActivity on start, and
 * closes itself on exit or back.
 */
package com.zm.qyhjfkb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class OlRpgMainmenuActivity extends Activity {
	private Button mBtnStart = null;
	private Button mBtnExit = null;
	
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	private Context mContext=null;

	/**
	 * Each button is 42.5% of the screen width and 18.7% of its height, rounded by adding 0.5
	 * before truncation, and centred horizontally. On a 480x800 screen: 204x150, left margin 138,
	 * start top margin 385, exit top margin 80.
	 */
	private void buttonResize() {
		if (mBtnStart != null) {
			LinearLayout.LayoutParams params;
			params = new LinearLayout.LayoutParams((int) (0.425f * displayWidth + 0.5f),
					(int) (0.187f * displayHeight + 0.5f));
			params.leftMargin=(displayWidth-params.width)/2;
			params.topMargin=(int) (0.481f * displayHeight + 0.5f);
			mBtnStart.setLayoutParams(params);
		}
		if (mBtnExit != null) {
			LinearLayout.LayoutParams params;
			params = new LinearLayout.LayoutParams((int) (0.425f * displayWidth + 0.5f),
					(int) (0.187f * displayHeight + 0.5f));
			params.leftMargin=(displayWidth-params.width)/2;
			params.topMargin=(int) (0.100f * displayHeight + 0.5f);
			mBtnExit.setLayoutParams(params);
		}
	}
	
	private void exitGame() {
		finish();
	}

	private void startGame() {
		Intent intent = new Intent(OlRpgMainmenuActivity.this,
				OlrpgActivity.class);
		// Starts the game in a new task and finishes the menu, so back from the game does not
		// return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		setContentView(R.layout.main_menu_320_480);
		DisplayMetrics dm = new DisplayMetrics();
		// Metrics must be read before buttonResize, which depends on displayWidth and
		// displayHeight.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		mBtnStart = (Button) findViewById(R.id.start_game);
		if (mBtnStart != null) {
			mBtnStart.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startGame();
				}
			});
		}
		mBtnExit = (Button) findViewById(R.id.exit_game);
		if (mBtnExit != null) {
			mBtnExit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					exitGame();
				}
			});
		}
		buttonResize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed and handled like the exit button.
			result = true;
			exitGame();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	 @Override
	    protected void onPause() {
	        super.onPause();
	    }
	 @Override
	    protected void onResume() {
	        super.onResume();
	    }
}
