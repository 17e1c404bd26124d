/*
 * Shows a dialog in which a user can sign in with an account and password, sign in with a phone
 * number and SMS code, or register an account, and it reports the result through LoginCallback.
 * The text on the switch-type view records the current mode. changeToLogin, changeToPhoneLogin and
 * changeToRegiste each set that text, and onClick reads it back to choose which checks to run and
 * which request type to send. Each request is built as a query string, signed with md5 of the
 * parameters followed by PK, and sent by httpGet on a new thread. The JSON reply is handled back
 * on the UI thread through mView.post. A countdown runnable, which reposts itself once a second,
 * limits how often the code button can be pressed.
 */
package com.evletix.mzsdk.zmwebpay;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When mLoginCallback is null, a successful request only dismisses the dialog, registration
 * success shows no toast, and failures are not reported at all.
 */
public class LoginDialog extends DialogFragment implements
		View.OnClickListener {
	/**
	 * Each endpoint receives a GET query built by toGetVCode or toLoginOrRegi, and httpGet joins
	 * the two with "?".
	 */
	public static final String URL_LOGIN = "http://sdk.example/openuser/login";
	public static final String URL_PHONE_LOGIN = "http://sdk.example/openuser/quicklogin";
	public static final String URL_REGI = "http://sdk.example/openuser/regi";
	public static final String URL_GET_VCODE = "http://sdk.example/openuser/getvcode";
	/**
	 * PK is appended to the parameter string before hashing and is never sent itself, so the
	 * server sees only the resulting sign value.
	 */
	public static final String PK = "YOUR_SIGN_KEY";

	private static final String TAG = LoginDialog.class.getSimpleName();

	private View mView;
	private ImageView soeasy_accclose;
	private EditText soeasy_accnameet;
	private EditText soeasy_acccodepwd;
	private ImageView soeasy_accpwdstatus;
	private TextView soeasy_acccodetiptv;
	private TextView soeasy_accregistetv;
	private TextView soeasy_accswitchtypetv;
	private Button soeasy_accsurebtn;
	private ProgressBar soeasy_progressbar;

	// 弹窗回调
	private LoginCallback mLoginCallback;

	// 偏好设置
	private ZmSoYiPreferences soeasy_preference;

	/**
	 * The worker thread in toLoginOrRegi writes this field, and the runnable it posts to mView
	 * reads it, so each request overwrites the previous reply.
	 */
	private String result = null;
	/**
	 * Holds the countdown seconds shown on the code button; the runnable resets it to 59 when the
	 * countdown finishes or is cancelled.
	 */
	private int time = 59;
	/**
	 * cancelTimer sets this after a successful phone login; the next tick sees it, restores the
	 * button and clears it.
	 */
	private boolean isCancel = false;
	/**
	 * Runs on the UI thread through mView.postDelayed. The first tick shows "59s" and leaves time
	 * at 58. The tick that shows "2s" leaves time at 1, and the next tick restores the label, so
	 * the button is enabled again 59 seconds after the click.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (time == 1 || isCancel) {
				time = 59;
				isCancel = false;
				// 定时完毕
				soeasy_acccodetiptv
						.setClickable(true);
				soeasy_acccodetiptv
						.setText(getcode);
			} else {
				soeasy_acccodetiptv
						.setText(String.valueOf(time--) + "s");
				// Reposting itself is what drives the countdown; without this call the label would
				// stay at its first value and the button would stay unclickable.
				mView.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * The three switch labels also serve as mode markers, since onClick compares the switch text
	 * against them, so they must stay distinct from each other.
	 */
	private String phonelogintip = "动态密码登陆>";
	private String accountlogintip = "账号密码登陆>";
	private String backtologin = "返回登陆>";
	private String logintogame = "登陆游戏";
	private String hintaccname = "请输入首位为字母的6-16位账号";
	private String hintpwdname = "请输入8-12位密码";
	private String getcode = "获取验证码";
	private String regiSucc = "注册成功";
	private String regiFailTip = "注册失败请重试";
	private String requestExceptionTip = "请求异常";
	private String inputEmailAdrTip = "请输入信箱";
	private String inputPwdTip = "请输入密码";
	private String regiAccountTip = "注册账号";

	/**
	 * An empty public constructor lets the framework recreate the fragment.
	 */
	public LoginDialog() {
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// A dim amount of zero leaves the content behind the dialog undimmed.
		params.dimAmount = 0.0f;
		window.setAttributes(params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// This runs before the view is returned, as requestWindowFeature must be called before
		// content is added.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		// mView is kept after the first inflate, so a later onCreateView reuses it instead of
		// inflating again.
		if (mView == null) {
			mView = inflater.inflate(getResIdByName(getActivity(),
					"soeasy_login_layout", "layout"), container);
		}
		// The preferences are loaded before initView because changeToLogin reads the saved account
		// and password from them.
		soeasy_preference = ZmSoYiPreferences.getInstance(getActivity());
		initView();
		return mView;

	}

	private void initView() {
		soeasy_accnameet = (EditText) mView.findViewById(getResIdByName(
				getActivity(), "soeasy_accnameet", "id"));

		soeasy_acccodepwd = (EditText) mView.findViewById(getResIdByName(
				getActivity(), "soeasy_acccodepwd", "id"));
		soeasy_accclose = (ImageView) mView.findViewById(getResIdByName(
				getActivity(), "soeasy_accclose", "id"));
		soeasy_accclose.setOnClickListener(this);
		soeasy_accpwdstatus = (ImageView) mView.findViewById(getResIdByName(
				getActivity(), "soeasy_accpwdstatus", "id"));
		soeasy_accpwdstatus.setOnClickListener(this);
		soeasy_accsurebtn = (Button) mView.findViewById(getResIdByName(
				getActivity(), "soeasy_accsurebtn", "id"));
		soeasy_accsurebtn.setOnClickListener(this);
		soeasy_acccodetiptv = (TextView) mView.findViewById(getResIdByName(
				getActivity(), "soeasy_acccodetiptv", "id"));
		soeasy_acccodetiptv.setOnClickListener(this);
		soeasy_accregistetv = (TextView) mView.findViewById(getResIdByName(
				getActivity(), "soeasy_accregistetv", "id"));
		soeasy_accregistetv.setOnClickListener(this);
		soeasy_accswitchtypetv = (TextView) mView.findViewById(getResIdByName(
				getActivity(), "soeasy_accswitchtypetv", "id"));
		soeasy_accswitchtypetv.setOnClickListener(this);
		soeasy_progressbar = (ProgressBar) mView.findViewById(getResIdByName(
				getActivity(), "soeasy_progressbar", "id"));
		// The dialog always opens in account-password mode.
		changeToLogin();
	}

	/**
	 * Looks up a resource by name in the host app's package; getIdentifier returns 0 when no
	 * resource of that name and type exists.
	 */
	private int getResIdByName(Context context, String name, String defType) {
		return context.getResources().getIdentifier(name, defType,
				context.getPackageName());
	}

	@Override
	public void onClick(View v) {
		// The close icon clears only the account field.
		if (v == soeasy_accclose) {
			soeasy_accnameet.setText("");
		} else if (v == soeasy_acccodetiptv) {
			// 点击获取验证码
			if (checkPhoneNumber()) {
				String phonenumber = soeasy_accnameet.getText().toString();
				// 倒计时按钮
				startValidCodeTimer();
				// The countdown has already disabled the button before this request goes out, so a
				// failed request still leaves the button locked until the countdown ends.
				toGetVCode(phonenumber);
			}
		} else if (v == soeasy_accpwdstatus) {
			// 显示、隐藏密码
			soeasy_acccodepwd
					.setTransformationMethod(soeasy_accpwdstatus
							.isActivated() ? PasswordTransformationMethod
							.getInstance() : HideReturnsTransformationMethod
							.getInstance());
			// The activated state records visibility, where activated means plain text is shown.
			// The transformation above is chosen from the old state, then the state is flipped and
			// the icon follows the new state.
			soeasy_accpwdstatus.setActivated(!soeasy_accpwdstatus
					.isActivated());
			soeasy_accpwdstatus
					.setImageResource(soeasy_accpwdstatus.isActivated() ? getResIdByName(
							getActivity(), "soeasy_pwd_visibale", "drawable")
							: getResIdByName(getActivity(),
									"soeasy_pwd_hidden", "drawable"));
			// Puts the cursor back at the end of the text after the transformation is replaced.
			soeasy_acccodepwd.setSelection(soeasy_acccodepwd.getText().length());
		} else if (v == soeasy_accregistetv) {
			// 注册视图
			changeToRegiste();
		} else if (v == soeasy_accswitchtypetv) {
			// 账号密码登陆/动态密码登陆切换
			if (phonelogintip.equals(soeasy_accswitchtypetv.getText()
					.toString())) {
				// The label phonelogintip is shown in account-password mode, so tapping it
				// switches to phone mode. accountlogintip is shown in phone mode and backtologin
				// in register mode.
				changeToPhoneLogin();
			} else if (accountlogintip.equals(soeasy_accswitchtypetv.getText()
					.toString())) {
				changeToLogin();
			} else if (backtologin.equals(soeasy_accswitchtypetv.getText()
					.toString())) {
				changeToLogin();
			}
		} else if (v == soeasy_accsurebtn) {
			// 账号密码登陆/动态登陆/注册账号
			int type = -1;
			if (phonelogintip.equals(soeasy_accswitchtypetv.getText()
					.toString())) {
				// The && stops at the first failing check, so only one error toast appears.
				if (checkAccountName() && checkPwd()) {
					type = 0;
				}
			} else if (accountlogintip.equals(soeasy_accswitchtypetv.getText()
					.toString())) {
				if (checkPhoneNumber() && checkCode()) {
					type = 1;
				}
			} else if (backtologin.equals(soeasy_accswitchtypetv.getText()
					.toString())) {
				if (checkAccountName()
						&& checkPwd()) {
					type = 2;
				}
			}
			if (type != -1) {
				// In phone mode these fields hold the phone number and the SMS code, which are
				// passed on as accname and pwd.
				String accname = soeasy_accnameet.getText().toString();
				String pwd = soeasy_acccodepwd.getText().toString();
				toLoginOrRegi(accname, pwd, type);
			}
		}
	}

	private void toGetVCode(final String phonenumber) {
		// For phone 13800000000 the hashed text is "phone=13800000000" followed by PK, and the
		// query sent is "phone=13800000000&sign=" followed by the 32-character hex digest.
		final StringBuilder params = new StringBuilder("phone=" + phonenumber);
		String signStr = md5(params.toString() + PK);
		params.append("&sign=").append(signStr);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = httpGet(URL_GET_VCODE, params.toString());
				Log.i(TAG, "RESULT=" + result);
				// Toasts must be shown on the UI thread, so the reply is handled in a runnable
				// posted to mView.
				mView.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (result != null) {
								JSONObject resultJson = new JSONObject(result);
								// A code of "0" means the SMS code was sent; any other code, or a
								// missing one, shows the server message instead.
								String code = resultJson.optString("code");
								String msg = resultJson.optString("msg", "");
								if ("0".equals(code)) {
									Toast.makeText(mView.getContext(),
											"验证码已发送，请注意查收", Toast.LENGTH_SHORT)
											.show();
								} else {
									Toast.makeText(
											mView.getContext(),
											requestExceptionTip
													+ "msg=" + msg,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// httpGet returns null when the request or the read threw an
								// exception.
								Toast.makeText(mView.getContext(),
										requestExceptionTip,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(mView.getContext(), requestExceptionTip,
									Toast.LENGTH_SHORT).show();
						}
					}
				});

			}
		}).start();
	}

	private void toLoginOrRegi(final String accname, final String pwd, final int type) {
		// The progress bar stays visible until the posted reply handler hides it.
		soeasy_progressbar.setVisibility(View.VISIBLE);
		final StringBuilder params = new StringBuilder();
		if (type == 1) {
			// Only the password or code is URL-encoded; the phone number and username have already
			// passed checks that allow only letters or digits.
			params.append("phone=").append(accname).append("&vcode=").append(urlEncode(pwd));
		} else {
			params.append("ismail=0").append("&pwd=").append(urlEncode(pwd))
					.append("&username=").append(accname);
		}
		// The sign is computed over the exact encoded string that is sent, not over the raw
		// password.
		String signStr = md5(params.toString() + PK);
		params.append("&sign=").append(signStr);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The parameter string is the same for all three types; only the endpoint differs.
				switch (type) {
				case 0:
					// 账号密码登陆
					result = httpGet(URL_LOGIN, params.toString());
					break;
				case 1:
					// 手机验证码登陆
					result = httpGet(URL_PHONE_LOGIN, params.toString());
					break;
				case 2:
					// 注册
					result = httpGet(URL_REGI, params.toString());
					break;
				}

				Log.i(TAG, "RESULT=" + result);
				mView.post(new Runnable() {
					@Override
					public void run() {
						soeasy_progressbar.setVisibility(View.GONE);
						try {
							// These defaults are what loginFail receives when httpGet returned
							// null.
							String code = "-1";
							String msg = requestExceptionTip;
							if (result != null) {
								JSONObject retObj = new JSONObject(result);
								code = retObj.optString("code", "");
								String openid = retObj.optString("openid", "");
								msg = retObj.optString("msg", "");
								if ("0".equals(code)) {
									// Credentials are saved after account login and after
									// registration, but not after phone login, where pwd holds the
									// one-time code.
									if (type != 1) {
										soeasy_preference.setUserInfo(accname, pwd);
									}
									if (type != 2) {
										if (type == 1) {
											// Stops the code countdown at its next tick, since the
											// dialog is closing.
											cancelTimer();
										}
										if (mLoginCallback != null) {
											mLoginCallback.loginSucc(openid);
										}
										dismiss();
									} else {
										// After a successful registration, both the toast and the
										// callback depend on a callback being set; the dialog
										// closes either way.
										if (mLoginCallback != null) {
											Toast.makeText(mView.getContext(),
													regiSucc, Toast.LENGTH_SHORT)
													.show();
											mLoginCallback.loginSucc(openid);
										}
										dismiss();
									}
									// Returning here skips the failure handling below.
									return;
								}
							}
							if (mLoginCallback != null) {
								// A failed registration is shown only as a toast, and a failed
								// login goes to loginFail. Both depend on a non-null callback, and
								// in both cases the dialog stays open.
								if (type != 2) {
									mLoginCallback.loginFail(code, msg);
								} else {
									Toast.makeText(mView.getContext(), msg,
											Toast.LENGTH_LONG).show();
								}
							}
						} catch (JSONException e) {
							// Malformed JSON in the reply lands here and shows the generic error
							// toast.
							e.printStackTrace();
							Toast.makeText(mView.getContext(), requestExceptionTip,
									Toast.LENGTH_SHORT).show();
						}
					}
				});

			}
		}).start();
	}

	/**
	 * This does not remove the posted runnable; it only tells the next tick to restore the button.
	 */
	private void cancelTimer() {
		isCancel = true;
	}

	private void startValidCodeTimer() {
		// Clears any cancel flag left over from an earlier login, so the new countdown is not cut
		// short after a single tick.
		isCancel = false;
		soeasy_acccodetiptv.setClickable(false);
		mView.postDelayed(runnable, 1000);
	}

	private boolean checkAccountName() {
		boolean valid = true;
		String accname = soeasy_accnameet.getText().toString();
		// The pattern requires a letter followed by 5 to 15 letters or digits, 6 to 16 characters
		// in all, and String.matches requires the whole string to match. For example, "a12345"
		// passes and "1abcde" fails.
		String pattern = "^[a-zA-Z][0-9A-Za-z]{5,15}";
		if (TextUtils.isEmpty(accname) || !accname.matches(pattern)) {
			valid = false;
			Toast.makeText(getActivity(), hintaccname, Toast.LENGTH_LONG)
					.show();
		}
		return valid;
	}

	private boolean checkPhoneNumber() {
		boolean valid = true;
		String phonenumber = soeasy_accnameet.getText().toString();
		// The number must be exactly 11 characters long and made only of digits.
		if (TextUtils.isEmpty(phonenumber) || phonenumber.length() != 11
				|| !phonenumber.matches("[0-9]+")) {
			valid = false;
			Toast.makeText(getActivity(), "手机号码输入有误", Toast.LENGTH_LONG)
					.show();
		}
		return valid;
	}

	private boolean checkCode() {
		boolean valid = true;
		String code = soeasy_acccodepwd.getText().toString();
		if (TextUtils.isEmpty(code)) {
			valid = false;
			Toast.makeText(getActivity(), "验证码输入有误", Toast.LENGTH_LONG).show();
		}
		return valid;
	}

	private boolean checkPwd() {
		boolean valid = true;
		String code = soeasy_acccodepwd.getText().toString();
		// Only the length is checked, so any characters are allowed as long as there are 8 to 12
		// of them.
		if (TextUtils.isEmpty(code) || code.length() < 8 || code.length() > 12) {
			valid = false;
			Toast.makeText(getActivity(), hintpwdname, Toast.LENGTH_LONG)
					.show();
		}
		return valid;
	}

	private void changeToLogin() {
		// Refills the fields with the account and password saved by an earlier successful login or
		// registration.
		soeasy_accnameet.setText(soeasy_preference.getUserAcc());
		soeasy_acccodepwd.setText(soeasy_preference.getUserPwd());
		soeasy_acccodepwd
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
		soeasy_accclose.setVisibility(View.VISIBLE);
		soeasy_accpwdstatus.setActivated(false);
		soeasy_accpwdstatus
				.setImageResource(soeasy_accpwdstatus.isActivated() ? getResIdByName(
						getActivity(), "soeasy_pwd_visibale", "drawable")
						: getResIdByName(getActivity(), "soeasy_pwd_hidden",
								"drawable"));
		// The visibility icon is hidden in this mode, so the password always stays masked.
		soeasy_accpwdstatus.setVisibility(View.GONE);
		soeasy_accregistetv.setVisibility(View.VISIBLE);
		soeasy_acccodetiptv.setVisibility(View.GONE);
		soeasy_accswitchtypetv.setText(phonelogintip);
		soeasy_accsurebtn.setText(logintogame);
		soeasy_accnameet.setHint("请输入账号");
		soeasy_acccodepwd.setHint("请输入密码");
	}

	private void changeToRegiste() {
		soeasy_accnameet.setText("");
		soeasy_acccodepwd.setText("");
		soeasy_acccodepwd
				.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
		soeasy_accclose.setVisibility(View.GONE);
		// Registration starts with the password visible, and the icon is activated to match.
		soeasy_accpwdstatus.setActivated(true);
		soeasy_accpwdstatus
				.setImageResource(soeasy_accpwdstatus.isActivated() ? getResIdByName(
						getActivity(), "soeasy_pwd_visibale", "drawable")
						: getResIdByName(getActivity(), "soeasy_pwd_hidden",
								"drawable"));
		soeasy_accpwdstatus.setVisibility(View.VISIBLE);
		soeasy_accregistetv.setVisibility(View.GONE);
		soeasy_acccodetiptv.setVisibility(View.GONE);
		soeasy_accswitchtypetv.setText(backtologin);
		soeasy_accsurebtn.setText("注册账号");
		soeasy_accnameet.setHint(hintaccname);
		soeasy_acccodepwd.setHint(hintpwdname);
	}

	private void changeToPhoneLogin() {
		soeasy_accnameet.setText("");
		soeasy_acccodepwd.setText("");
		soeasy_acccodepwd
				.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
		soeasy_accclose.setVisibility(View.GONE);
		soeasy_accpwdstatus.setVisibility(View.GONE);
		soeasy_acccodetiptv.setVisibility(View.VISIBLE);
		// Resets the label, but a running countdown will overwrite it on its next tick.
		soeasy_acccodetiptv.setText(getcode);
		soeasy_accregistetv.setVisibility(View.VISIBLE);
		soeasy_accswitchtypetv.setText(accountlogintip);
		soeasy_accsurebtn.setText(logintogame);
		soeasy_accnameet.setHint("请输入手机号码");
		soeasy_acccodepwd.setHint("请输入验证码");
	}

	public interface LoginCallback {

		public void loginSucc(String openid);

		public void loginFail(String code, String msg);

	}

	/**
	 * Without a callback, success and failure are not reported back to the caller.
	 */
	public void setLoginCallback(LoginCallback loginCallback) {
		this.mLoginCallback = loginCallback;
	}

	/**
	 * 计算MD5摘要，返回小写十六进制字符串
	 */
	public static String md5(String str) {
		// 定义一个字节数组
		byte[] digest = null;
		String result = "";
		// Empty or null input returns an empty string rather than a digest.
		if (TextUtils.isEmpty(str)) {
			return result;
		}
		try {
			// 得到指定算法消息摘要实例
			MessageDigest md = MessageDigest.getInstance("MD5");
			// 计算摘要
			digest = md.digest(str.getBytes());
			// getBytes uses the platform default charset, so non-ASCII input is hashed in that
			// encoding.
			for (byte b : digest) {
				// 获取低八位有效值
				int i = b & 0xff;
				// 将整数转化为16进制然后转化为string
				String hexString = Integer.toHexString(i);
				// For example, byte 0x0a gives "a", which is padded to "0a", so each byte yields
				// two characters and the digest has 32 in all.
				if (hexString.length() == 1) {
					// 如果为一位 前面补0
					hexString = "0" + hexString;
				}
				result += hexString;// 把字符串拼接
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/** A query value in UTF-8 URL encoding. */
	static String urlEncode(String value) {
		try {
			// String.valueOf turns a null value into "null" before encoding.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the raw value only if UTF-8 is reported as unsupported.
			return value;
		}
	}

	/**
	 * Returns the response body with its line breaks removed, because readLine strips them and
	 * lines are appended directly, or null if anything throws. It blocks, so callers run it off
	 * the UI thread.
	 */
	public static String httpGet(String urlStr, String params) {
		HttpURLConnection conn = null;
		InputStreamReader in = null;
		String result = null;
		try {
			String url = urlStr + "?" + params;
			// Only the base URL is logged, not the parameters.
			Log.i("MZSDK", urlStr);
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			in = new InputStreamReader(conn.getInputStream());
			BufferedReader buffer = new BufferedReader(in);
			String inputLine = null;
			StringBuffer returnResult = new StringBuffer();
			while ((inputLine = buffer.readLine()) != null) {
				returnResult.append(inputLine);
			}
			result = returnResult.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection is disconnected before the reader is closed.
			if (conn != null) {
				conn.disconnect();
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
