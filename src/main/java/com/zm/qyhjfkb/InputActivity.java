/*
 * Full-screen text entry for the native side. onCreate reads the input type, maximum length,
 * initial text, title, orientation and single-line flag from the intent extras, then builds either
 * a landscape or a portrait editor around an InputEditText. Entry can end through the IME done
 * action, the OK or finish button, or back while the keyboard shows; each of these goes through
 * procInputText, which sends the text to AEEJNIBridge and finishes. The landscape editor starts
 * with the window fully transparent and is revealed through mHandler once the keyboard has had 500
 * ms to open.
 */
package com.zm.qyhjfkb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.zm.aee.AEEJNIBridge;

import java.util.Timer;
import java.util.TimerTask;

public class InputActivity extends  Activity{
	private LinearLayout mLayout=null;
	private EditText mEditText=null;
	private long mDismissBeginTick=0;
	/**
	 * Created at the end of onCreate; receives message 1 from SoftInputDelayPopEx to make the
	 * window visible.
	 */
	private Handler mHandler=null;
	/**
	 * 1 when the single-line extra asks for a one-line editor.
	 */
	private int mSingleLine=0;
	private String mText=null;
	
	/**
	 * Variant that builds the editor in code on a bare LinearLayout and keeps the window at alpha
	 * 0 while the keyboard opens after a delay.
	 */
	private void CreateLandscapeStyle(final int type,final int maxlen,final String strInit)
	{
		CreateLayout();
		mEditText=new InputEditText(this);
		
		SetViewAlpha(0);
		
		mLayout.addView(mEditText);
 
		// At most maxlen-1 characters are accepted; maxlen 33 allows 32.
		mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlen-1)});
		mEditText.setText(strInit);
		// Type 2 masks the text as a password, type 1 allows only digits with sign and decimal
		// point, and any other value leaves plain text.
		if(type==2)
		{
			mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		else if(type==1)
		{
			mEditText.setKeyListener(new DigitsKeyListener(true,true));
		}
		
		mEditText.requestFocus();
		
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_DONE)
				{
					procInputText();
				}
				// Returning false lets the default editor action handling run as well.
				return false;
			}
		});

		mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		int value=mEditText.getImeOptions();
		// Clears the no-extract flag, so the IME may use its full-screen extract view in
		// landscape.
		value&=~EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		mEditText.setImeOptions(value);
		
		InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);                    
		imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
		SoftInputDelayPop();
	}

	private void CreateLandscapeStyleEx(final int type,final int maxlen,final String strInit)
	{
		// The input_landscape layout supplies edit_layout and the finish button.
		setContentView(R.layout.input_landscape);
		
		LinearLayout layout=(LinearLayout)findViewById(R.id.edit_layout);
		
		mEditText=new InputEditText(this);
		if(mSingleLine==1)
		{
			setSingleLine();
		}
		
		// The window starts invisible; SoftInputDelayPopEx's message to mHandler restores alpha 1
		// after 500 ms.
		SetViewAlpha(0);
		
		LayoutParams layoutparam=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutparam.weight=1;
		mEditText.setGravity(Gravity.TOP|Gravity.LEFT);
		mEditText.setEms(10);
		
		final int defIndex=0;
		// Inserted as the first child of edit_layout; weight 1 lets it take the leftover space.
		layout.addView(mEditText,defIndex,layoutparam);
 
		mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlen-1)});
		mEditText.setText(strInit);
		if(type==2)
		{
			mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		else if(type==1)
		{
			mEditText.setKeyListener(new DigitsKeyListener(true,true));
		}
		
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_DONE)
				{
					procInputText();
				}
				return false;
			}
		});
		
		Button button=(Button)findViewById(R.id.mybuttonFinish);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                closeKeyboard();
                procInputText();
			}
		});

		mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// Here the no-extract flag is set instead, so the text stays in this layout rather than in
		// a full-screen IME view.
		final int value=EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		mEditText.setImeOptions(value);
		
		CharSequence text= mEditText.getText(); 
		if(text instanceof Spannable)
		{     
			Spannable spanText = (Spannable)text;     
			int len=text.length();
			// The caret goes to the end of the initial text, clamped to maxlen-1; with maxlen 10
			// and 12 characters it lands at 9.
			if(len>=maxlen-1)
			{
				len=maxlen-1;
			}
			Selection.setSelection(spanText, len);
		} 
		
		InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);                    
		imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
		SoftInputDelayPopEx();
	}
	
	private void CreateLayout()
	{
		mLayout=new LinearLayout(this);
		LayoutParams layoutParams=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setContentView(mLayout,layoutParams);
	}
	
	private void CreatePortraitStyle(final int type,final int maxlen,final String strInit,final String title)
	{
		setContentView(R.layout.input);
		LinearLayout layout=(LinearLayout)findViewById(R.id.input_layout);
		
		mEditText=new InputEditText(this);
		if(mSingleLine==1)
		{
			setSingleLine();
		}
		
		LayoutParams layoutparam=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutparam.weight=2;
		mEditText.setGravity(Gravity.TOP|Gravity.LEFT);
		mEditText.setScrollContainer(true);
		mEditText.setVerticalScrollBarEnabled(true);
		
		final int defIndex=1;
		// Index 1 places the editor after the layout's first child; weight 2 gives it twice the
		// leftover share of a weight-1 sibling.
		layout.addView(mEditText,defIndex,layoutparam);
		
		TextView myTextView=(TextView)findViewById(R.id.myTextView);
		if(myTextView!=null)
		{
			if(title!=null&&title.length()!=0)
			{
				myTextView.setText(title);
			}
			else
			{
				// An empty or missing title falls back to a fixed prompt.
				myTextView.setText("请输入");
			}
		}
		
 
		mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlen-1)});
		mEditText.setText(strInit);
		if(type==2)
		{
			mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		else if(type==1)
		{
			mEditText.setKeyListener(new DigitsKeyListener(true,true));
		}
		
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_DONE)
				{
					procInputText();
				}
				return false;
			}
		});
		
		
		Button button=(Button)findViewById(R.id.myButtonOK);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                procInputText();
			}
		});
		
		button=(Button)findViewById(R.id.myButtonCancel);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		// Cancel finishes without sending anything to the native side.
        		finish();
			}
		});
		
		
		mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);                    
		imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
		
		CharSequence text= mEditText.getText(); 
		if(text instanceof Spannable)
		{     
			Spannable spanText = (Spannable)text;     
			int len=text.length();
			if(len>=maxlen-1)
			{
				len=maxlen-1;
			}
			Selection.setSelection(spanText, len);
		} 
		
		mEditText.requestFocus();
		SoftInputDelayPop();
	}
	
	private void SetViewAlpha(float alpha)
	{
		final Window window=getWindow();
		final WindowManager.LayoutParams  params=window.getAttributes();
		// Assigns rather than ORs, so every other window flag is cleared and only keep-screen-on
		// remains.
		params.flags=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		params.alpha =alpha; 
		window.setAttributes(params);  
	}
	
	/**
	 * Opens the keyboard after 500 ms on a one-shot Timer thread; the call is posted back to the
	 * UI thread because views must be touched there.
	 */
	private void SoftInputDelayPop()
	{
		final Timer timer=new Timer();
		TimerTask task= new TimerTask(){
		     public void run() {
		    	 runOnUiThread(new Runnable() {
		    		 public void run() {
		    			 openKeyboard();
		    		 }
		    	 });
		    	 // one shot: the timer's thread ends here
		    	 timer.cancel();
		     }
		  };
		timer.schedule(task, 500);	
	}
	
	private void SoftInputDelayPopEx()
	{
		// Created on the main thread, so the runnable runs on the UI thread; by then onCreate has
		// returned and mHandler exists.
		Handler initCtlHander=new Handler();
		initCtlHander.postDelayed(new Runnable(){
			public void run() {
				if(mEditText!=null)
				{
					mEditText.requestFocus();
		    	 	openKeyboard();
		    	 	Message msg=Message.obtain();
		    	 	msg.what=1;
		    	 	if(mHandler!=null)
		    	 	{
		    	 		mHandler.sendMessage(msg);
		    	 	}
				}
			}
		}, 500); 
	}
	
	private void closeKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);  
		if(mEditText!=null)
		{
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}
	
	private void openKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);                    
		if(mEditText!=null)
		{
			imm.showSoftInput(mEditText, 0);
		}
	}
	
	/**
	 * Sends message code 20 with argument 1 and the text to the native bridge, then closes the
	 * activity; mEditText must already be set.
	 */
	private void procInputText()
	{
		Log.i("aee", "procInputText");
		mText=mEditText.getText().toString();
		AEEJNIBridge.sendMessage(20, 1, mText);
		finish();
	}
	
	private void setSingleLine()
	{
		if(mEditText!=null)
		{
			mEditText.setLines(1);
			mEditText.setSingleLine(true);
		}
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle extras = this.getIntent().getExtras();
		// Missing int extras read as 0 and missing strings as null.
		final int type=extras.getInt("type");
		final int maxlen=extras.getInt("maxlen");
		final int orientation=extras.getInt("orientation");
		final String strInit=extras.getString("strInit");
		final String title=extras.getString("title");
		mSingleLine=extras.getInt("singleLine");
		int realOrientation=getResources().getConfiguration().orientation; 
		Log.i("aee", "InputActivity  orientation"+realOrientation);
		
		// An explicit landscape or portrait request sets the theme and overrides the current
		// orientation; any other value keeps the device's orientation. If the orientation is
		// neither landscape nor portrait, no editor is built.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE||orientation == Configuration.ORIENTATION_PORTRAIT)
		{
        	this.setTheme(android.R.style.Theme_Black_NoTitleBar);
        	super.onCreate(savedInstanceState);
        	realOrientation=orientation;
		}
        else
        {
        	Log.i("aee", "InputActivity  begin setTheme Transparent "); 
        	super.onCreate(savedInstanceState);
        }
		
		if(Configuration.ORIENTATION_LANDSCAPE == realOrientation)
		{
			CreateLandscapeStyleEx(type,maxlen,strInit);
		}
		else if(Configuration.ORIENTATION_PORTRAIT == realOrientation)
		{
			CreatePortraitStyle(type,maxlen,strInit,title);
		}
		
		// Message 1 gives the window an opaque grey background and full alpha, revealing the
		// landscape editor.
		mHandler=new Handler(){
			  @Override
			public void handleMessage(Message msg) {
				  if(msg.what==1)
				  {
					  getWindow().setBackgroundDrawable( new ColorDrawable(0xFFC3C0C0));  
					  SetViewAlpha(1);
				  }
			   }
		  };
	}
	
	 @Override
	    protected void onPause() {
	        super.onPause();
	        // Reports pause and resume to the analytics agent so that sessions are tracked for
	        // this activity.
	        MobclickAgent.onPause(this);	        
	    }
	 @Override
	    protected void onResume() {
	        super.onResume();
	        MobclickAgent.onResume(this);
	    }
	 
	/**
	 * Editor that treats back while the soft keyboard is open as confirming the input.
	 */
	public class InputEditText extends EditText{
		 InputMethodManager mImm = (InputMethodManager) InputActivity.this
					.getSystemService(INPUT_METHOD_SERVICE);
		 
		 private boolean mBackKeyProcess=false;
		 
		 public InputEditText(Context context) {
				super(context);
				// Single-line from construction; setSingleLine adds setLines(1) on top.
				this.setSingleLine(true);
		}
		 
		// hiding succeeds only while the soft keyboard is shown
		private boolean SoftInputIsShow() {
				return mImm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
			 
			@Override
			public boolean dispatchKeyEventPreIme(KeyEvent event) {
				// Runs before the IME sees the key. Hiding the keyboard returns true only if it
				// was showing, so that case commits and consumes back. Otherwise back goes on to
				// default handling without sending any text.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					mBackKeyProcess=false;
					boolean result= SoftInputIsShow();
					if(result)
					{
						procInputText();
						return true;
					}
				}
				return false;
			}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_BACK)
			{
				mBackKeyProcess=true;
			}
			return super.onKeyUp(keyCode, event);
		}			
		}
	 }
