/*
 * Polls a server for push messages, keeps them in a static in-memory queue backed by a database of
 * raw JSON replies, and shows them as system notifications within date windows, time-of-day
 * windows and day, month and total count limits. onStartCommand starts one Timer whose task calls
 * pullMsg and then processPushTask on each run. pullMsg is throttled by mReqInterval and
 * processPushTask by mShowInterval, and server replies can change both. All state is static, so
 * the service instance and static entry points such as addAppMsgPush share one queue. Every
 * message is tagged with the hash code of the JSON text it came from, which is also the key of its
 * database row.
 */
package com.zm.push.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zm.aee.AEEToast;
import com.zm.download.AEEDownloadManager;
import com.zm.push.datebase.DBHelper;
import com.zm.push.jsonrpc.JsonBean;
import com.zm.push.util.DataMode;
import com.zm.push.util.LogUtil;
import com.zm.push.util.ToolUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeService extends Service {

	/**
	 * JSON-RPC method name passed to DataMode.getRequest by pullMsg.
	 */
	public static final String PUSHMSG_METHOD = "pushMsg";
	// 通知相关
	public static NotificationManager manager = null;
	private static SharedPreferences prefs = null;
	
	// 普通变量
	private static Context context = null;

	/**
	 * Timer period in seconds, so both throttles are checked only every 30 s: with mReqInterval at
	 * 5 s, requests still go out at most once per timer run.
	 */
	private static int mTimerInterval = 30; // 定时器间隔 30秒
	/**
	 * Seconds; replaced by any positive req_interval in a parsed reply.
	 */
	private static int mReqInterval = 5; // 请求服务器间隔 默认5 秒
	/**
	 * Seconds, so 7200; replaced by any positive show_interval in a parsed reply.
	 */
	private static int mShowInterval = 60 * 120; // 消息展示间隔，防止过于频繁
													// 默认120分钟

	private static long mReqTimeTick = 0; // 记录最后一次请求更新数据的时间
	/**
	 * Zero means the next processPushTask call may show at once.
	 */
	private static long mShowTimeTick = 0; // 记录最后一次展示消息的时间

	/**
	 * Sent as lastUpdate in each request, and replaced by a non-empty lastUpdate from a parsed
	 * reply.
	 */
	private static String mLastUpdateTime = ""; // 最后更新时间
	// 要发送的消息队列
	private static List<PushMessage> mPushMessageList = new ArrayList<PushMessage>();
	/**
	 * Round-robin cursor kept across timer runs, so each display pass starts where the previous
	 * one stopped.
	 */
	private static int mShowListIndex = 0; // 发送消息队列索引

	/**
	 * Source of notification ids for parsed entries; a positive seqid later replaces the id in
	 * addTheOneTask.
	 */
	private static int mIdIndex = 2000;
	/**
	 * Sent as userid in each request; set through registerUserID.
	 */
	private static int mUserID = 0;
	/**
	 * Created lazily by addPushMsgToDb or initPushMsgDb; delPushMsgFromDb does nothing while it is
	 * null.
	 */
	private static DBHelper mDbHelper = null;
	private static AEEDownloadManager mDownloadMgr = null;
	
	/**
	 * Context from the last startDownload call, read later by the posted toast.
	 */
	private static Context mCtx = null;

	/**
	 * Same-process clients reach this instance through LocalBinder.getService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("aee", "onBind:"+mBinder);
		return mBinder;
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		NoticeService getService() {
			return NoticeService.this;
		}
	}

	/**
	 * Runs before onStartCommand, so manager and context are set before the timer can show
	 * anything.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("aee", "Service onCreate");

		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		context = this.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Nulling mTimer lets the next onStartCommand start a new timer. Only the in-memory queue is
	 * cleared; database rows stay and are reloaded on the next start.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mPushMessageList.clear();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The first request after each start sends an empty lastUpdate.
		mLastUpdateTime = "";
		LogUtil.i("onStartCommand:mLastUpdateTime = ", mLastUpdateTime);
		// Repeated start commands reuse the running timer, so there is only one polling loop. It
		// first runs after 6 s, then every mTimerInterval seconds.
		if (mTimer == null) {
			PostInfoTask postInfoTask = new PostInfoTask();
			mTimer = new Timer();
			LogUtil.i("开启了定时器功能");
			mTimer.schedule(postInfoTask, 6000, mTimerInterval * 1000);
		}
		// 最后请求时间提前50-100秒
		mReqTimeTick = System.currentTimeMillis()
				- (new Random().nextInt(50) + 50) * 1000;
		// nextInt(50) yields 0 to 49, so the tick is backdated by 50 to 99 s. With the default 5 s
		// interval, the first timer run requests at once. With a stored interval of 300 s, it
		// waits roughly 200 to 250 s.
		LogUtil.i("onStartCommand:mReqTimeTick:" + mReqTimeTick);
		// Rows whose hash is already queued are skipped, so a repeated start does not queue the
		// same messages twice.
		loadPushMsgFromDb();
		return START_REDELIVER_INTENT;
	}

	private static Timer mTimer;

	/**
	 * Runs on the timer thread. The reply is queued before it is stored, and both use
	 * retstr.hashCode(), so each message's mHashCode equals its row's msg_hashcode. A reply that
	 * contains "error" anywhere is logged and dropped.
	 */
	private void pullMsg(long tTime) {
		LogUtil.i("period request=" + mReqTimeTick + " interval="
				+ mReqInterval);
		// The tick is updated before the request is sent, so a failed request still waits a full
		// interval. With mReqInterval 5, at least 5000 ms must pass.
		if (mReqTimeTick == 0 || tTime - mReqTimeTick >= mReqInterval * 1000) {
			mReqTimeTick = tTime;
			// 获取HTTP请求对象
			JSONObject o = null;
			try {
				o = DataMode.getBaseJsonObject(context);
				o.put("lastUpdate", String.valueOf(mLastUpdateTime));
				o.put("userid", mUserID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String retstr = DataMode.getRequest(context,
						PUSHMSG_METHOD, o);
				if (retstr == null || retstr.length() == 0
						|| retstr.indexOf("error") >= 0) {
					LogUtil.i("TAG", "sendRequest error:" + retstr);
				} else {
					addPushTask(new JsonBean(retstr), retstr.hashCode(), false);
					addPushMsgToDb(retstr);
				}
			} catch (Exception e) {
				Log.e("TAG", "getBaseJsonObject error" + e);
			}
		}
	}

	/**
	 * Reports whether a queued message has this seqid; 0 means "no seqid" and never matches.
	 */
	private static boolean checkIsExsitTask(int id) {
		if (id == 0) {
			return false;
		}
		if (mPushMessageList != null && mPushMessageList.size() > 0) {
			for (int i = 0; i < mPushMessageList.size(); i++) {
				if (mPushMessageList.get(i).mSeqID == id) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Replaces the first queued message with the same seqid and appends msgele at the end. For
	 * example, if a new reply repeats seqid 7, the old entry is dropped and, unless fromDB, its
	 * whole source row is deleted, which also removes that row's other messages from later loads.
	 */
	private static boolean addTheOneTask(PushMessage msgele, boolean fromDB) {
		if (msgele == null) {
			return false;
		}
		// Using the seqid as the id makes a replacement reuse the same notification slot, since
		// initNotify cancels and posts by mId.
		if (msgele.mSeqID > 0) {
			msgele.mId = msgele.mSeqID;
		}
		if (mPushMessageList != null && mPushMessageList.size() > 0) {
			for (int i = 0; i < mPushMessageList.size(); i++) {
				if (mPushMessageList.get(i).mSeqID == msgele.mSeqID) {
					PushMessage old = mPushMessageList.remove(i);
					if(!fromDB) {
						delPushMsgFromDb(old.mHashCode);
					}
					break;
				}
			}
		}
		mPushMessageList.add(msgele);
		return true;
	}

	/**
	 * Reads the global fields first, then builds one PushMessage per pushList entry. parseInt
	 * throws on a non-integer req_interval or show_interval, and the outer catch then ends
	 * processing, so such a reply queues nothing. An exception inside one entry only stops filling
	 * that entry, and it is queued anyway.
	 */
	private static void addPushTask(JsonBean json, int jsonhashcode, boolean fromDB) {
		try {
			if (!json.isEmpty()) {
				String lastUpdate = String.valueOf(json.get("lastUpdate"));
				if (lastUpdate != null && lastUpdate.length() > 0) {
					mLastUpdateTime = lastUpdate;
				}
				int request_interval = Integer.parseInt(String.valueOf(json
						.get("req_interval")));
				// A zero or negative value keeps the current interval; the same applies to
				// show_interval.
				if (request_interval > 0) {
					mReqInterval = request_interval;
				}
				int show_interval = Integer.parseInt(String.valueOf(json
						.get("show_interval")));
				if (show_interval > 0) {
					mShowInterval = show_interval;
				}
				// 获取解析pushList节点数据
				JsonBean pushList = new JsonBean(json
						.get("pushList").toString());
				if (pushList.isList()) {
					JSONArray jsonArray = pushList.getArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject temp = jsonArray.getJSONObject(i);
						// 遍历pushList节点，将信息设置到PushMessage类上
						PushMessage pmsg = new PushMessage();
						pmsg.mSeqID = 0;
						// Consumed for every entry, including entries that later get a seqid.
						pmsg.mId = mIdIndex++;
						pmsg.mHashCode = jsonhashcode;

						try {
							int canclearFlag = Integer.parseInt(String
									.valueOf(temp.get("canClear")));
							if (canclearFlag > 0) {
								pmsg.mCanClear = true;
							} else {
								pmsg.mCanClear = false;
							}
							pmsg.mType = Integer.parseInt(String.valueOf(temp
									.get("type")));
							pmsg.mIcon = Integer.parseInt(String.valueOf(temp
									.get("icon")));
							pmsg.mTickerText = String.valueOf(temp
									.get("tickerText"));
							pmsg.mContentTitle = String.valueOf(temp
									.get("contentTitle"));
							pmsg.mContentText = String.valueOf(temp
									.get("contentText"));
							pmsg.mContentIntent = String.valueOf(temp
									.get("contentIntent"));
							pmsg.mShowTimes = Integer.parseInt(String
									.valueOf(temp.get("show_times")));
							pmsg.mShowBegin = String.valueOf(temp
									.get("show_begin"));

							pmsg.mShowEnd = String.valueOf(temp
									.get("show_end"));
							pmsg.mDayShowBegin = String.valueOf(temp
									.get("day_show_begin"));
							pmsg.mDayShowEnd = String.valueOf(temp
									.get("day_show_end"));
							pmsg.mDayShowTimes = Integer.parseInt(String
									.valueOf(temp.get("day_show_times")));
							pmsg.mMonthShowTimes = Integer.parseInt(String
									.valueOf(temp.get("month_show_times")));

							// seqid is read last, so an earlier parse failure leaves mSeqID at 0
							// and the entry is appended without replacement checks.
							if (temp.get("seqid") != null) {
								pmsg.mSeqID = Integer.parseInt(String
										.valueOf(temp.get("seqid")));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Entries without a seqid are always appended, so queuing the same reply
						// twice duplicates them.
						if (pmsg.mSeqID == 0) {
							mPushMessageList.add(pmsg);
						} else {
							addTheOneTask(pmsg, fromDB);
						}
					}
				} else {
					LogUtil.i("TAG", "pushList is NULL");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Polling comes before display, so messages from this run's reply can be shown in the same
	 * run.
	 */
	private class PostInfoTask extends TimerTask {
		@Override
		public void run() {
			long tTime = System.currentTimeMillis();
			pullMsg(tTime);
			processPushTask(tTime);
		}
	}

	/**
	 * A null selection deletes every row.
	 */
	private static void clearPushMsgDb() {
		if (mDbHelper != null) {
			mDbHelper.open();
			mDbHelper.delete(null, null);
			mDbHelper.close();
		}
	}

	/**
	 * Stores one row per reply text, keyed by the same hash that tags its messages.
	 */
	private static void addPushMsgToDb(String msg) {
		if (mDbHelper == null) {
			mDbHelper = new DBHelper(context);
		}
		if (mDbHelper != null) {
			if (msg == null) {
				return;
			}
			mDbHelper.open();
			ContentValues val = new ContentValues();
			val.put("msg_hashcode", msg.hashCode());
			val.put("msg_content", msg);
			mDbHelper.insert(val);
			Log.i("aee", "insert to db:" + msg.hashCode() + "content:" + msg);
			mDbHelper.close();
		}
	}

	/**
	 * Deletes every row with this hash, which removes all messages of that reply from future
	 * loads.
	 */
	private static void delPushMsgFromDb(int hashCode) {
		String str = String.valueOf(hashCode);
		if (mDbHelper != null) {
			mDbHelper.open();
			int ret = mDbHelper.delete("msg_hashcode=?", new String[] { str });
			Log.i("aee", "delPushMsgFromDb hashcode:" + hashCode + "ret:" + ret);
			mDbHelper.close();
		}
	}

	/**
	 * Reads column 1 as the hash and column 2 as the JSON text. Returns the number of rows parsed,
	 * not the number of messages.
	 */
	private static int initPushMsgDb() {
		int count = 0;
		if (mDbHelper == null) {
			mDbHelper = new DBHelper(context);
		}
		if (mDbHelper != null) {
			mDbHelper.open();
			Cursor c = mDbHelper.query("select * from pmsg", null);
			while (c.moveToNext()) { // 遍历每行的信息
				String msg_content = c.getString(2);
				int msg_hashcode = c.getInt(1);
				boolean queued = false; // already in the queue: a running service, or an app message that addAppMsgPush queued
				for (PushMessage m : mPushMessageList) queued |= m.mHashCode == msg_hashcode;
				if (queued) continue;
				JsonBean json = new JsonBean(msg_content);
				Log.i("aee", "load from db:" + msg_content);
				addPushTask(json, msg_hashcode, true);
				count++;
			}
			mDbHelper.close();
		}
		return count;
	}

	private static void loadPushMsgFromDb() {
		int count = initPushMsgDb();
		Log.i("aee", "loadPushMsgFromDb count:" + count);
	}

	/**
	 * Shows at most one notification per call. The entries are walked round-robin from
	 * mShowListIndex.
	 */
	private void processPushTask(long tTime) {
		// The tick is updated before any message is checked, so a pass that shows nothing still
		// waits the full interval. With 7200 s, that is two hours.
		if(mShowTimeTick == 0 || tTime -mShowTimeTick >= mShowInterval * 1000) {
			mShowTimeTick = tTime; //记录
		} else {
			Log.i("aee", "undo processPushTask size: "+mPushMessageList.size()+" tick:"+tTime+"-"+mShowTimeTick+"="+(tTime-mShowTimeTick)+" intval <"+mShowInterval+" s ");
			return; //间隔时间还没到
		}
		int i = 0;
		Log.i("aee", "do processPushTask size:"+mPushMessageList.size());
		// i counts the entries examined, which limits the loop to one pass over the current list.
		while (mPushMessageList.size() > 0 && i < mPushMessageList.size()) {
			i++;
			// 轮询发送
			if (mShowListIndex >= mPushMessageList.size()) {
				mShowListIndex = 0;
			}
			PushMessage me = mPushMessageList.get(mShowListIndex);
			// 判断天数是否合法
			int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + 1;
			if (day != me.mDay) {
				me.mDay = day;
				me.mDayShowIndex = 0; // 日期重置每次发送次数
			}
			// 判断月份是否合法
			int tmp_month = Calendar.getInstance().get(Calendar.MONTH) + 1;
			if (tmp_month != me.mMonth) {
				me.mMonth = tmp_month;
				me.mMonthShowIndex = 0; // 日期重置每次发送次数
			}

			// 判断天时间是否合法
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			// Zero-padded yyyy-MM-dd strings sort lexically in date order, so plain string
			// comparison checks the show_begin and show_end window.
			String date = df.format(Calendar.getInstance().getTime());
			if (date.compareTo(me.mShowBegin) < 0) {
				mShowListIndex++;
				continue;
			}

			// An expired entry is removed without advancing the cursor, so the next entry slides
			// into its slot. i is decremented so the removal does not count, and the database row
			// is kept.
			if (date.compareTo(me.mShowEnd) > 0) {
				if (mShowListIndex >= 0 && mShowListIndex < mPushMessageList.size()) {
					mPushMessageList.remove(mShowListIndex);
					i--;
				}
				continue;
			}

			// 判断时间段是否合法
			SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");// 设置日期格式
			// HH:mm:ss strings also compare in time order, and both ends of the daily window are
			// inclusive.
			String time = df1.format(Calendar.getInstance().getTime());
			if (me.mDayShowIndex >= me.mDayShowTimes
					|| me.mMonthShowIndex >= me.mMonthShowTimes
					|| me.mShowIndex >= me.mShowTimes
					|| time.compareTo(me.mDayShowBegin) < 0
					|| time.compareTo(me.mDayShowEnd) > 0) {
				mShowListIndex++;
				continue;
			}

			// 满足所有条件进行展示
			me.mDayShowIndex++;
			me.mMonthShowIndex++;
			me.mShowIndex++;
			initNotify(me, false);

			boolean remove = false;
			// With show_times 3, the third display removes the entry and deletes its source row.
			// In every other case the cursor moves on.
			if (me.mShowIndex == me.mShowTimes) {
				// 发送完毕后就移除临时列表
				remove = true;
			} else {
				mShowListIndex++;
			}
			if (remove == true) {
				mPushMessageList.remove(mShowListIndex);
				Log.i("aee", "remove push task");
				delPushMsgFromDb(me.mHashCode);
			}
			// One display per call.
			break;
		}
	}
	
	private static String getSaveAsName(String url) {
		String saveasname = "";
		if (url == null || url.lastIndexOf(".apk") < 0) {
			return "";
		}
		
		int ch = url.lastIndexOf("/");
		if (ch < 0) {
			ch = url.lastIndexOf("\\");
		}
		if (ch > 0) {
			saveasname = url.substring(ch + 1, url.length());
		}
		
		return saveasname;
	}
	
	/**
	 * Queues the file into the push APK directory, then posts a toast through the main looper so
	 * it shows on the UI thread whatever thread called this.
	 */
	public static void startDownload(Context ctx, String url, String title) {
		if (mDownloadMgr == null) {
			mDownloadMgr = AEEDownloadManager.GetInstance(ctx);
		}
		mCtx = ctx;
		if (mDownloadMgr != null && mCtx != null) {
			String saveasname = getSaveAsName(url);
			String savepath = ToolUtils.getPushApkDir(ctx);
			mDownloadMgr.AddDownload(url, savepath, title, saveasname, 1, "");
			new Handler(ctx.getMainLooper()).post(new Runnable() {
				 
		    	 public void run() {
		    		 AEEToast.getToast(mCtx.getApplicationContext(), "加入下载队列", Toast.LENGTH_SHORT).show();
		    	 }
			 });
		}
	}

	/**
	 * Each type cancels and then re-posts under pmsg.mId, so a repeated display replaces the old
	 * notification. Type 0 and type 2 broadcast a download or a web-view action carrying the URL
	 * and title, type 1 opens an activity, type 3 uses an empty broadcast, and any other type
	 * posts nothing.
	 */
	private void initNotify(PushMessage pmsg, boolean resend) {
		Notification msgNoti = new Notification();
		// FLAG_AUTO_CANCEL is still added, so a non-clearable notification goes away when tapped.
		if (!pmsg.mCanClear) {
			msgNoti.flags |= Notification.FLAG_NO_CLEAR;
		}

		// 点击后自动清除
		msgNoti.flags |= Notification.FLAG_AUTO_CANCEL;
		msgNoti.tickerText = pmsg.mTickerText;
		msgNoti.audioStreamType = Notification.STREAM_DEFAULT;
		msgNoti.when = System.currentTimeMillis();
		msgNoti.defaults = Notification.DEFAULT_LIGHTS;
		msgNoti.ledARGB = Color.BLUE;
		msgNoti.ledOnMS = 5000;
		// Values above 1 are used as a drawable id; otherwise the app icon is used, falling back
		// to a system star.
		if (pmsg.mIcon > 1) {
			msgNoti.icon = pmsg.mIcon;
		} else {
			if(context == null) {
				Log.i("aee", "initNotify context null");
			} else {
				Log.i("aee", "initNotify icon id:"+context.getApplicationInfo().icon);
			}
			int iconid = context != null ? context.getApplicationInfo().icon:0;
			msgNoti.icon = iconid > 0?iconid:android.R.drawable.btn_star_big_on;
		}
		
		msgNoti.extras.putCharSequence(Notification.EXTRA_TITLE, pmsg.mContentTitle);
		msgNoti.extras.putCharSequence(Notification.EXTRA_TEXT, pmsg.mContentText);
		if (pmsg.mType == 0) {
			String packagename = context!=null?context.getPackageName():"";
			Intent intent = new Intent();
			intent.putExtra("packnamehashcode", packagename.hashCode());
			intent.setAction("User.action.StartDownload");
			intent.putExtra("url", pmsg.mContentIntent); 
			intent.putExtra("title", pmsg.mTickerText);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The request code mId keeps each message's broadcast PendingIntent separate.
			PendingIntent sendIntent = PendingIntent.getBroadcast(context,
					pmsg.mId, intent, 0);
			manager.cancel(pmsg.mId);
			msgNoti.contentIntent = sendIntent;
			manager.notify(pmsg.mId, msgNoti);
			LogUtil.i("nofitfy type:"+pmsg.mType+"download:" + pmsg.mContentIntent);
		} else if (pmsg.mType == 1) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			if(pmsg.mContentIntent != null && pmsg.mContentIntent.length() > 0) {
				intent.setClassName(context, pmsg.mContentIntent);
			}
			
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			
			PendingIntent sendIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			manager.cancel(pmsg.mId);
			msgNoti.contentIntent = sendIntent;
			manager.notify(pmsg.mId, msgNoti);
			LogUtil.i("nofitfy type:"+pmsg.mType+"startactivity:" + pmsg.mContentIntent);
		} else if (pmsg.mType == 2) {
			String packagename = context!=null?context.getPackageName():"";
			Intent intent = new Intent();
			intent.putExtra("packnamehashcode", packagename.hashCode());
			intent.setAction("User.action.ShowWebView");
			intent.putExtra("url", pmsg.mContentIntent);
			intent.putExtra("title", pmsg.mTickerText);
			PendingIntent sendIntent = PendingIntent.getBroadcast(context,
					pmsg.mId, intent, 0);
			
			manager.cancel(pmsg.mId); // 先清除
			msgNoti.contentIntent = sendIntent;
			manager.notify(pmsg.mId, msgNoti);
			LogUtil.i("nofitfy type:"+pmsg.mType+"showweb:" + pmsg.mContentIntent);
		} else if (pmsg.mType == 3) { //只有消息提示
			Intent intent = new Intent();
			PendingIntent sendIntent = PendingIntent.getBroadcast(context,
					pmsg.mId, intent, 0);
			manager.cancel(pmsg.mId); // 先清除
			msgNoti.contentIntent = sendIntent;
			manager.notify(pmsg.mId, msgNoti);
			LogUtil.i("nofitfy type:"+pmsg.mType+"just tip:" + pmsg.mContentText);
		}
		// processPushTask passes false, so the row is kept there.
		if (resend == true) {
			delPushMsgFromDb(pmsg.mHashCode);
		}
	}
	
	/**
	 * Replaces the context used for requests, database access and notifications.
	 */
	public static void setContent(Context ctx) {
		context = ctx;
	}
	
	public static void registerUserID(int userid) {
		NoticeService.mUserID = userid;
	}
	
	/**
	 * Zero makes the next timer run send a request whatever the interval.
	 */
	public static void setmReqTimeTick()
	{
		mReqTimeTick = 0;
	}
	
	/**
	 * Accepts app-supplied JSON in the same format as a server reply. The context is set first
	 * because addPushMsgToDb creates DBHelper from it when none exists.
	 */
	public static void addAppMsgPush(Context ctx, String json) {
		context = ctx;
		JsonBean jsbean = new JsonBean(json);
		addPushTask(jsbean, json.hashCode(), false);
		addPushMsgToDb(json);
	}
}
