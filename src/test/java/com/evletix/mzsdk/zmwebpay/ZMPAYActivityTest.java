/*
 * Robolectric tests for the H5 pay page. Setup starts the game and calls zmsdk_pay, then captures
 * the started pay intent and the last "h5rt" log line as the pay data, and finally clears the
 * logs. Each test drives ZMPAYActivity by feeding URLs to its WebViewClient. It checks what
 * reached the engine, read back from "aee" log lines that begin with "engine sendMessage",
 * together with toasts, dialogs, the progress bar and whether the page finishes.
 */
package com.evletix.mzsdk.zmwebpay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.zm.aee.AEEView;
import com.zm.h5rt.ZmSdkWrapper;
import com.zm.qyhjfkb.OlrpgActivity;
import com.zm.qyhjfkb.R;
import com.zm.qyhjfkb.StartTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZMPAYActivityTest {
	private Intent mPage;
	private String mPayData;

	@Before
	public void pay() throws Exception {
		StartTest.serveVersion("1.0.0|0");
		// AEEView.getInstance only creates a view while screenView is null, so it is cleared here
		// so that this game gets a fresh view.
		AEEView.screenView = null;
		OlrpgActivity game = StartTest.startGame();
		Bundle b = new Bundle();
		// These inputs reappear in the assertions: fee 600 as price=600 and amount=600, order_id
		// as cporderid and cpext, and the ext sign as the sign parameter.
		b.putInt("fee", 600);
		b.putString("product_name", "60 元宝");
		b.putString("order_id", "ord42");
		b.putString("ext", "{\"sign\":\"s+1\"}");
		ZmSdkWrapper.zmsdk_pay(b);
		mPage = shadowOf(game).getNextStartedActivity();
		assertEquals(ZMPAYActivity.class.getName(), mPage.getComponent().getClassName());
		List<ShadowLog.LogItem> h5 = ShadowLog.getLogsForTag("h5rt");
		// The last "h5rt" line, which the first test expects to hold the PayParams text.
		mPayData = h5.get(h5.size() - 1).msg;
		// Cleared so that engine() sees only messages sent during the test body.
		ShadowLog.reset();
	}

	private static WebView web(Activity a) {
		return a.findViewById(R.id.webview);
	}

	private static Activity answer(Activity a, String url) {
		// Each scheme must be handled by the page itself, signalled by a true return. Idling the
		// main looper runs any work the handler posted.
		assertTrue(shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url));
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private Activity page() {
		return Robolectric.buildActivity(ZMPAYActivity.class, mPage).setup().get();
	}

	private static String engine() {
		String s = "";
		// Concatenates every matching message, so an equality check passes only when exactly that
		// message, or sequence of messages, was sent.
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("aee"))
			s += i.msg.startsWith("engine sendMessage") ? i.msg : "";
		return s;
	}

	@Test
	public void engineBuysThroughTheH5Page() throws Exception {
		// Checks the defaults the pay path fills in: productId 0, an empty productDesc, serverId
		// 0, vip null and buyNum 1.
		assertTrue(mPayData, mPayData.contains("price=600, productId=0, productName=60 元宝, productDesc=, serverId=0,")
				&& mPayData.contains("roleLevel=0, vip=null, buyNum=1, orderID=ord42"));
		Activity a = Robolectric.buildActivity(ZMPAYActivity.class, mPage).create().get();
		// The product name is form-encoded, with its UTF-8 bytes as %XX and the space as "+", and
		// "s+1" becomes s%2B1. The uid follows the device hash from makeZmUid.
		assertEquals("http://h5pay.example/app2H5pay.html?amount=600&appcode=qyhjfkb"
				+ "&appname=qyhjfkb&cpext=ord42&cporderid=ord42&feename=60+%E5%85%83%E5%AE%9D"
				+ "&uid=" + com.evletix.mzsdk.MZSDK.getInstance().getPhoneUtils().makeZmUid()
				+ "&sign=s%2B1&version=1&sys=android&refer=http://h5pay.example&isSupportQQPay=1",
				shadowOf(web(a)).getLastLoadedUrl());
		// The Referer header must match the refer parameter in the URL.
		assertEquals("http://h5pay.example", shadowOf(web(a)).getLastAdditionalHttpHeaders().get("Referer"));
		// Code "1" means success: the engine gets 33 100 with the order id, a success toast shows,
		// and the page finishes.
		answer(a, "zmpay://{\"a\":\"resPay\",\"code\":\"1\"}");
		assertEquals("engine sendMessage 33 100 ord42", engine());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void pageAnswersFailCloseWalletsProgressAndBack() throws Exception {
		// Code "0" sends 33 0 "pay fail" and shows a failure toast before the page finishes.
		Activity a = answer(page(), "zmpay://{\"a\":\"resPay\",\"code\":\"0\"}");
		assertEquals("engine sendMessage 33 0 pay fail", engine());
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertTrue(answer(page(), "zmpay://{\"a\":\"close\"}").isFinishing());

		a = page();
		// The two wallet schemes are handed to the system unchanged as ACTION_VIEW intents.
		for (String url : new String[] {"weixin://wap/pay?x=1", "alipays://platformapi/startapp?x=1"}) {
			Intent i = shadowOf(answer(a, url)).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(Uri.parse(url), i.getData());
		}
		// From here on, intents with no matching app fail, so the same wallet URL now shows an
		// install dialog and the page stays open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		answer(a, "weixin://wap/pay?x=1");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("未检测到微信户端，请安装后重试。", shadowOf(d).getMessage());
		assertFalse(a.isFinishing());

		View bar = a.findViewById(R.id.progressbar);
		// Progress below 100 shows the bar with that value; 100 hides it.
		shadowOf(web(a)).getWebChromeClient().onProgressChanged(web(a), 40);
		assertEquals(40, ((android.widget.ProgressBar) bar).getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(web(a)).getWebChromeClient().onProgressChanged(web(a), 100);
		assertEquals(View.GONE, bar.getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		// The logs were not reset, so this single message shows that close, the wallet links,
		// progress and back sent nothing more to the engine.
		assertEquals("engine sendMessage 33 0 pay fail", engine());
	}

	@Test
	public void qqWallet() throws Exception {
		// A qqpay URL carrying a token but no installed app only shows a toast and sends nothing
		// to the engine.
		answer(page(), "qqpay://{\"tokenId\":\"t1\",\"nonce\":\"n\",\"bargainorId\":\"b\",\"sig\":\"s\"}");
		assertEquals("未安装手机QQ或者不支持QQ支付", ShadowToast.getTextOfLatestToast());
		assertEquals("", engine());
		// An empty qqpay URL ends the page with 33 0 "pay fail".
		assertTrue(answer(page(), "qqpay://").isFinishing());
		assertEquals("engine sendMessage 33 0 pay fail", engine());

		ShadowLog.reset();
		// The manifest must route this callback URI to QQCallbackActivity.
		Intent cb = new Intent(Intent.ACTION_VIEW, Uri.parse("qwallet1104879999://pay"));
		assertEquals(QQCallbackActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(cb, 0).activityInfo.name);
		cb.setClass(RuntimeEnvironment.getApplication(), QQCallbackActivity.class);
		// Without a retCode the callback reports 33 11 "pay failed" and finishes.
		assertTrue(Robolectric.buildActivity(QQCallbackActivity.class, cb).setup().get().isFinishing());
		assertEquals("engine sendMessage 33 11 pay failed", engine());
		ShadowLog.reset();
		// retCode 0 reports 33 100 with the ext string given at pay time.
		Robolectric.buildActivity(QQCallbackActivity.class, cb.putExtra("retCode", 0)).setup();
		assertEquals("engine sendMessage 33 100 {\"sign\":\"s+1\"}", engine());
	}
}
