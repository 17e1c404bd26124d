/*
 * Runs a game's launcher screen: it shows a rotating gallery of splash images, asks for runtime
 * permissions, then checks a server for newer resource and splash archives before it starts the
 * game. onCreate builds the welcome page and starts checkPermissions. Once permissions are
 * granted, checkUpdate either downloads and unzips a newer resource archive, unpacks the bundled
 * one, or goes straight to startGame. bklist and curridx are shared by a background image loader,
 * the arrow buttons and a Timer task, and the buttons and timer read them under syncobj. startGame
 * empties the list, which makes those readers stop. The other overrides pass lifecycle, key,
 * result and dialog events on to MZSDK, ZmSdkWrapper and the engine base class.
 */
package com.zm.qyhjfkb;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.permissionshelper.PermissionsHelper;
import com.tencent.tauth.Tencent;
import com.zm.aee.AEEActivity;
import com.zm.aee.AEEResManager;
import com.zm.download.AEEFileUtil;
import com.zm.h5rt.ZmSdkWrapper;
import com.zm.qyhjfkb.qq.QQLoginUiListener;
import com.zm.qyhjfkb.qq.TencentUtil;
import com.evletix.mzsdk.IMZSDKInitListener;
import com.evletix.mzsdk.InitResult;
import com.evletix.mzsdk.MZSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class OlrpgActivity extends AEEActivity {
	private static final String TAG = "GB"+ OlrpgActivity.class.getSimpleName();

	private PermissionsHelper permissionsHelper;
	/**
	 * Becomes true in startGame; after that, changeImg and initImgView return at once so the
	 * gallery is not rebuilt behind the game.
	 */
	boolean isStartGame = false;
	/**
	 * Keeps gameOnCreate and the status service from starting twice if the init success callback
	 * fires again; onDestroy resets it.
	 */
	private boolean isCallGameonCreate = false;
	Context mCtx = null;
	/**
	 * Images the gallery cycles through. changeImg fills it and startGame clears it, and an empty
	 * list tells the buttons and timer to do nothing.
	 */
	private ArrayList<Drawable> bklist = new ArrayList<Drawable>();
	/**
	 * Index into bklist of the image on screen; initImgView and startTimer reset it to 0.
	 */
	private int curridx = 0;
	Timer timer = null;
	TimerTask timerTask = null;

	// 动态权限所需的清单
	static final String[] PERMISSIONS = new String[] {
		//用于读取/写入扩展存储设备
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
		//允许只读访问电话的状态，包括所执行的呼叫的电话号码，已注册的帐户，等
			Manifest.permission.READ_PHONE_STATE,
	};

	/**
	 * Lock for bklist and curridx, shared by the loader thread, the button handlers and the
	 * timer's posted task.
	 */
	Object syncobj = new Object();
	ImageButton btnleft;
	ImageButton btnright;
	ImageView imgview;
	TextView tip;
	ProgressBar progressbar;
	CustomProgressDialog mCustromDlg = null;

	/**
	 * Cancels and nulls both objects, so calling it again, or calling startTimer afterwards, is
	 * harmless.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	// 替换bui图片
	private void changeImg() {
		if (isStartGame)
			return;
		// Lists and decodes the splash files on a worker thread, away from the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Drawable> tbtlist = new ArrayList<Drawable>();
				String splashpath = Environment.getExternalStorageDirectory()
						+ "/zmaee/data/qyhjfkb/splash";
				File splashdir = new File(splashpath);
				if (splashdir.exists() && splashdir.isDirectory()) {
					for (File file : splashdir.listFiles()) {
						// 判断是否为版本文件 如果为版本文件则不添加
						if (!file.getAbsolutePath().endsWith("V")) {
							Drawable pic = Drawable.createFromPath(file
									.getAbsolutePath());
							if (null != pic) {
								tbtlist.add(pic);
							}
						}
					}
				}
				// the slide buttons and timer read the list under this lock
				synchronized (syncobj) {
					// The new list is built in full before it is swapped in under the lock, so
					// readers never see half of it.
					if (tbtlist.size() > 0) {
						bklist.clear();
						bklist.addAll(tbtlist);
					} else {
						// With no usable file in the splash folder, the gallery falls back to ten
						// bundled drawables.
						bklist.clear();
						bklist.add(getResources().getDrawable(
								R.drawable.bk1));
						bklist.add(getResources().getDrawable(
								R.drawable.bk2));
						bklist.add(getResources().getDrawable(
								R.drawable.bk3));
						bklist.add(getResources().getDrawable(
								R.drawable.bk4));
						bklist.add(getResources().getDrawable(
								R.drawable.bk5));
						bklist.add(getResources().getDrawable(
								R.drawable.bk6));
						bklist.add(getResources().getDrawable(
								R.drawable.bk7));
						bklist.add(getResources().getDrawable(
								R.drawable.bk8));
						bklist.add(getResources().getDrawable(
								R.drawable.bk9));
						bklist.add(getResources().getDrawable(
								R.drawable.bka));
					}
				}
				// initImgView touches views, so it is posted to the UI thread once the list is
				// ready.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initImgView();
					}
				});
			}
		}).start();
	}

	// 检查权限
	private void checkPermissions(){
		//传入一个Activity类,一个字符串数组 在里面写你需要的所有权限

		permissionsHelper = new PermissionsHelper(this,PERMISSIONS,true);

		// If everything is already granted, the helper is released and the update check starts
		// now; otherwise the check waits for onAllNeedPermissionsGranted.
		if (permissionsHelper.checkAllPermissions(PERMISSIONS)){
			permissionsHelper.onDestroy();//如果拥有了所有权限，释放为你创建的回调
			checkUpdate();
		}else{ //若不满足就开始请求权限
			permissionsHelper.startRequestNeedPermissions();
		}
		//注册监听权限状态 并进行处理
		permissionsHelper.setonAllNeedPermissionsGrantedListener(new PermissionsHelper.onAllNeedPermissionsGrantedListener() {
			@Override
			public void onBeforeRequestFinalPermissions(PermissionsHelper helper) {
				//在向用户申请权限之前调用
			}

			@Override
			public void onAllNeedPermissionsGranted() {

				//您所需要的所有权限都被授予
				checkUpdate();
				Log.d("test","onAllNeedPermissionsGranted");
			}

			@Override
			public void onPermissionsDenied() {
				// Denial is only logged; the launcher stays on the welcome page and no update
				// check runs.
				Log.d("test","onPermissionsDenied");
			}

			@Override
			public void hasLockForever() {

			}
		});

	}

	// 检查更新
	private void checkUpdate() {
		// Network and file work run off the UI thread; the bar steps through 30, 60 and 99 as each
		// query returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateStatus("正在检查更新...", 30);
				String curr_ver = AEEResManager.getInstance(mCtx)
						.getCurrResVersion();
				updateStatus("正在检查更新...", 60);
				String httpurl = AEEResManager.getInstance(mCtx)
						.getHttpAssetsVer(
								"" + MZSDK.getInstance().getSDKChannel());
				updateStatus("正在检查更新...", 99);
				// The reply "-1" means a network failure and an empty reply means no version data;
				// both show an error and pass -1 so the bar is left as it is. Otherwise the reply
				// must split on "|" into exactly two fields, and the first is compared to the
				// local version as a string, e.g. "1.2" against "1.1" is positive, so the download
				// path is taken.
				if ("-1".equals(httpurl)) {
					// 网络错误 请退出重试
					updateStatus("网络异常，请退出重试！", -1);
				} else if (TextUtils.isEmpty(httpurl)) {
					// 服务器没配置
					Log.e(TAG, "没获取到最新版本信息！！！");
					updateStatus("网络异常，请退出重试！", -1);
				} else {
					// 从服务器获取的当前最新版本号和下载地址
					String svrverinfo[] = httpurl.split("\\|");
					// 服务器版本号大于本地版本号 从服务器进行下载
					if (null != svrverinfo && 2 == svrverinfo.length
							&& svrverinfo[0].compareTo(curr_ver) > 0) {
						// 获取当前splash版本号
						String curr_splash_ver = AEEResManager
								.getInstance(mCtx).getCurrSplashImgVersion();
						// 获取最新版本号和地址
						String splash_httpurl = AEEResManager.getInstance(
								mCtx).getHttpSplashImgsVer(
								"" + MZSDK.getInstance().getSDKChannel());
						// 网络异常
						if ("-1".equals(splash_httpurl)) {
							// The main download sits in the else branch, so a network failure on
							// the splash query also stops the resource download.
							updateStatus("网络异常，请退出重试！", -1);
						} else {
							// 从服务器获取的当前最新版本号和下载地址
							if (!TextUtils.isEmpty(splash_httpurl)) {
								// A splash reply that is malformed or not newer is skipped; a
								// newer one starts its own download thread and does not hold up
								// the resource download.
								String splashverinfo[] = splash_httpurl
										.split("\\|");
								if (null != splashverinfo
										&& 2 == splashverinfo.length) {
									if (splashverinfo[0]
											.compareTo(curr_splash_ver) > 0) {
										Log.i(TAG, "开始下载闪屏图片...");
										// 更新splash
										updateSplashImgs(splashverinfo);
									}
								}
							}
							// Archive name is res_<version>.<channel>.zip, e.g. version "1.2" and
							// channel 5 give "res_1.2.5.zip"; the same name is used below to find
							// the downloaded file.
							String strcpresname = "res_" + svrverinfo[0]
									+ "." +  MZSDK.getInstance().getSDKChannel() + ".zip";
							AEEResManager.getInstance(mCtx).getHttpAssets(
									strcpresname, svrverinfo[1]
											.toUpperCase(),
									new AEEResManager.OnHttpListener() {
										@Override
										public void onDownloading(
												final int progress) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// -200 and -100 are failure codes and stop the flow
													// with a message; 200 is treated as download
													// complete.
													if (progress == -200) {
														// 程序异常，退出客户端重试
														tip.setText("程序异常，请退出重试！");
													} else if (progress == -100) {
														// 下载失败，请检查网络
														tip.setText("下载失败，请检查网络退出重试！");
													} else if (progress == 200) {
														tip.setText("准备解压资源，此过程不消耗流量...");

														// The archive is unpacked into res_<version> and
														// then moved to res by unzipRes, so the live folder
														// is only replaced once unpacking has finished.
														final String pathfile = Environment
																.getExternalStorageDirectory()
																+ "/zmaee/data/qyhjfkb/"
																+ strcpresname;
														final String respath_tmp = Environment
																.getExternalStorageDirectory()
																+ "/zmaee/data/qyhjfkb/res_"
																+ svrverinfo[0];

														final String respath = Environment
																.getExternalStorageDirectory()
																+ "/zmaee/data/qyhjfkb/res";
														unzipRes(pathfile,
																respath_tmp,
																respath);
													} else {
														// Any other value is shown as a percentage on the
														// primary bar.
														tip.setText("正在下载更新..."
																+ progress + "%");
														progressbar
																.setProgress(progress);
													}
												}
											});
										}

									});
						}
					} else {// 不需要从服务器获取资源文件
						// The server is not newer, or its reply did not have two fields, so the
						// local copy is used.
						String respath = Environment
								.getExternalStorageDirectory()
								+ "/zmaee/data/qyhjfkb/res";
						File resfile = new File(respath);
						if (!resfile.exists()) {// 如果不存在资源文件 从assets目录进行拷贝
							// 拷贝资源文件
							String assets_resfilename = AEEResManager
									.getInstance(mCtx)
									.getAssetsResFileName();
							// An empty name means no bundled resource archive was found.
							if (!TextUtils.isEmpty(assets_resfilename)) {
								// 将资源文件拷贝到SD卡
								String pathfile = AEEResManager.getInstance(
										mCtx).cpAssetsToSd(
										assets_resfilename);
								if (!TextUtils.isEmpty(pathfile)) {
									// 资源文件解压
									respath = Environment
											.getExternalStorageDirectory()
											+ "/zmaee/data/qyhjfkb/res_init";
									// The bundled archive is unpacked into res_init, and unzipRes
									// renames that to res once it is done.
									unzipRes(pathfile, respath,
											Environment
													.getExternalStorageDirectory()
													+ "/zmaee/data/qyhjfkb/res");
								} else {
									updateStatus("资源拷贝失败，请退出重试！", -1);
								}
							} else {
								updateStatus("资源异常，请退出重试！", -1);
							}
						} else {// 资源文件已存在 直接启动游戏
							startGame();
						}
					}
				}
			}
		}).start();
	}

	// 初始化界面
	private void initImgView() {
		if (isStartGame)
			return;
		
		// Shows the first image; with only one image, the right button is still enabled and its
		// handler clamps the index.
		curridx = 0;
		// 刚开始第一张图片 前一张按钮设置不可用
		imgview.setImageDrawable(bklist.get(curridx));

		btnleft.setEnabled(false);
		btnright.setEnabled(true);

		btnleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (syncobj) {
					// the game has started and emptied the list
					if (bklist.isEmpty())
						return;
					// Clamped at 0; at index 1, one press gives 0 and disables this button.
					curridx--;
					if (curridx < 0)
						curridx = 0;
					if (curridx == 0)
						btnleft.setEnabled(false);
					btnright.setEnabled(true);
					imgview.setImageDrawable(bklist.get(curridx));
				}
			}
		});
		btnright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (syncobj) {
					if (bklist.isEmpty())
						return;
					// Clamped at the last index; with ten images, going from 8 to 9 disables the
					// right button.
					curridx++;
					if (curridx >= bklist.size())
						curridx = bklist.size() - 1;
					if (curridx == bklist.size() - 1)
						btnright.setEnabled(false);
					btnleft.setEnabled(true);
					imgview.setImageDrawable(bklist.get(curridx));
				}
			}
		});
		// 启动轮询
		startTimer();
	}

	// 初始化欢迎页
	private void initWelcomePage() {
		this.setContentView(R.layout.welcome_page1);

		imgview = (ImageView) findViewById(R.id.welcomeimgview);
		btnleft = (ImageButton) findViewById(R.id.toleft);
		btnright = (ImageButton) findViewById(R.id.toright);
		tip = (TextView) findViewById(R.id.tip);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		changeImg();
		tip.setVisibility(View.VISIBLE);
		progressbar.setVisibility(View.VISIBLE);
	}

	/**
	 *
	 * 设置TAG
	 *
	 */
	private void setTags() {
	}

	private void startGame() {
		if (bklist != null) {
			synchronized (syncobj) {
				bklist.clear();
			}
		}
		isStartGame = true;
		cancelTimer();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateStatus("正在初始化...", 60);
				ZmSdkWrapper.initMZSDK(OlrpgActivity.this,
						new IMZSDKInitListener() {

					//初始化成功
							@Override
							public void onInitSuccess(InitResult initResult) {
								Log.i(TAG, "init succ...");
								updateStatus("游戏初始化成功", 100);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isCallGameonCreate) {
											isCallGameonCreate = true;
											gameOnCreate();
											startService(new Intent(OlrpgActivity.this, OlrpgStatusService.class));
										}
									}
								});
							}

					//初始化失败
							@Override
							public void onInitFail(int code_, String msg_) {
								Log.e(TAG, "init fail... msg_:" + msg_ + " code_:"
										+ code_);
								updateStatus("游戏初始化失败，请退出重试！", 70);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.e(TAG, "游戏初始化失败");
										Toast.makeText(mCtx, "游戏异常 请退出重试",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
			}
		});
	}

	/**
	 * Any earlier timer is cancelled first, so only one timer ever advances the gallery.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		curridx = 0;

		timer = new Timer();

		timerTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so the view changes are posted to the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (syncobj) {
							if (bklist.isEmpty())
								return;
							Log.i(TAG, "切换到下一张 curidx=" + curridx);
							// Wraps to the start: with ten images, index 9 becomes 10, which is
							// reset to 0, so left is disabled and right enabled.
							curridx++;
							if (curridx >= bklist.size())
								curridx = 0;
							if (curridx == bklist.size() - 1)
								btnright.setEnabled(false);
							else
								btnright.setEnabled(true);
							if (curridx == 0)
								btnleft.setEnabled(false);
							else
								btnleft.setEnabled(true);
							imgview.setImageDrawable(bklist.get(curridx));
						}
					}
				});
			}
		};

		// First switch after 10 seconds, then one every 10 seconds.
		timer.schedule(timerTask, 10 * 1000, 10 * 1000);
	}

	/**
	 * 解压zip压缩文件
	 *
	 * @param zipFilePath
	 *            String 待解压的文件名
	 */
	private void unzipRes(final String zipFilePath, final String dstFilePath,
			final String respath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Unzipping runs on its own thread; its progress is shown as both tip text and
				// primary bar value.
				AEEResManager.getInstance(mCtx).unZip(zipFilePath,
						dstFilePath, new AEEResManager.IProgress() {

							@Override
							public void onProgress(int progress) {
								updateStatus("正在解压本地资源，此过程不消耗流量...("
										+ progress + "%)", progress);
							}

							@Override
							public void onError(String msg) {
								Log.e(TAG, "解压失败！！！提示用户退出重试");
								// -1 keeps the bar where it stopped while the error text is shown.
								updateStatus("异常,请退出重试!(" + msg + ")", -1);
							}

							@Override
							public void onDone() {
								// Order matters: remove the archive, remove the old res folder,
								// then rename the new folder to res, so res never mixes two
								// versions.
								AEEFileUtil.delete(new File(zipFilePath));
								AEEFileUtil.delete(new File(respath));
								AEEFileUtil.Rename(dstFilePath, respath);
								try {
									// Pauses one second after the rename, then starts the game.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								startGame();
							}
						});
			}
		}).start();
	}

	/**
	 * Shows splash download and unzip progress on the secondary bar so the primary bar stays free
	 * for resources; -1 leaves it unchanged.
	 */
	private void updateSecondStatus(final int progress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != progressbar) {
					// 不更新主界面显示
					if (progress != -1) {
						// 设置主界面下载资源进度
						progressbar.setSecondaryProgress(progress);
					}
				}
			}
		});
	}

	// 更新splash
	private void updateSplashImgs(final String[] spvinfo) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Name is splashimgs<channel>_<version>.zip, e.g. channel 5 and version 3 give
				// "splashimgs5_3.zip".
				final String zip_file_name = "splashimgs"
						+ MZSDK.getInstance().getSDKChannel() + "_"
						+ spvinfo[0] + ".zip";
				AEEResManager.getInstance(mCtx).getHttpSplashimg(zip_file_name,
						spvinfo[1].toUpperCase(), new AEEResManager.OnHttpListener() {
							@Override
							public void onDownloading(final int progress) {
								// Splash failures are only logged; they never stop the game from
								// starting.
								if (progress == -200) {
									// 程序异常
									Log.e(TAG, "闪屏图片资源下载失败");
								} else if (progress == -100) {
									// 下载失败
									Log.e(TAG, "闪屏图片资源下载失败");
								} else if (progress == 200) {
									final String pathfile = Environment
											.getExternalStorageDirectory()
											+ "/zmaee/data/qyhjfkb/"
											+ zip_file_name;
									// Unpacked into splashimgs<version>, then renamed to splash
									// once done.
									final String zipFilePath = Environment
											.getExternalStorageDirectory()
											+ "/zmaee/data/qyhjfkb/splashimgs"
											+ spvinfo[0];
									final String splashpath = Environment
											.getExternalStorageDirectory()
											+ "/zmaee/data/qyhjfkb/splash";
									// 解压并替换路径
									new Thread(new Runnable() {
										@Override
										public void run() {
											AEEResManager
													.getInstance(mCtx)
													.unZip(
															pathfile,
															zipFilePath,
															new AEEResManager.IProgress() {

																@Override
																public void onProgress(
																		int progress) {
																	updateSecondStatus(progress);
																}

																@Override
																public void onError(
																		String msg) {
																	Log.e(TAG,
																			"sp图片解压失败 "
																					+ msg);
																	updateSecondStatus(0);
																}

																@Override
																public void onDone() {
																	// 删除已下载的zip包
																	AEEFileUtil
																			.delete(new File(
																					pathfile));
																	// 先删除旧的闪屏目录 避免解压出的同名文件导致替换失败
																	AEEFileUtil
																			.delete(new File(
																					splashpath));
																	// 替换文件夹名
																	AEEFileUtil
																			.Rename(
																					zipFilePath,
																					splashpath);
																	// Clears the secondary bar, then reloads the gallery
																	// from the new folder; changeImg does nothing if the
																	// game has started.
																	updateSecondStatus(0);
																	// 更换图片
																	changeImg();
																}
															});
										}
									}).start();
								} else {
									updateSecondStatus(progress);
								}
							}
						});
			}
		}).start();

	}

	/**
	 * Safe to call from any thread because it posts to the UI thread. -1 updates only the text,
	 * e.g. error messages keep the bar where it stopped.
	 */
	private void updateStatus(final String tipstr, final int progress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != tip) {
					tip.setText(tipstr);
				}
				if (null != progressbar) {
					// 不更新主界面显示
					if (progress != -1) {
						// 设置主界面下载资源进度
						progressbar.setProgress(progress);
					}
				}
			}
		});
	}

	// 获取应用程序图标的id
	@Override
	public int getAppIcon(int type) {
		return R.drawable.ic_launcher;
	}

	// 获取应用程序名称
	@Override
	public String getAppName() {
		return getApplicationContext().getString(R.string.app_name);
	}

	// 返回充值密钥：充值金额加密使用的私钥
	@Override
	public String getChargeCpKey() {
		return "YOUR_CHARGE_CP_KEY";
	}

	// 返回整型的资源编号
	@Override
	public int getInteger(String strResName) {
		// A fixed set of names maps straight to R.integer ids, e.g. "price" gives R.integer.price;
		// any other name is looked up by name at run time. getIdentifier returns 0 when nothing
		// matches, so unknown names return -1.
		int resid = -1;
		if (strResName.compareTo("app_id") == 0) {
			resid = R.integer.app_id;
		} else if (strResName.compareTo("screen_width") == 0) {
			resid = R.integer.screen_width;
		} else if (strResName.compareTo("screen_height") == 0) {
			resid = R.integer.screen_height;
		} else if (strResName.compareTo("screen_depth") == 0) {
			resid = R.integer.screen_depth;
		} else if (strResName.compareTo("font_small") == 0) {
			resid = R.integer.font_small;
		} else if (strResName.compareTo("font_normal") == 0) {
			resid = R.integer.font_normal;
		} else if (strResName.compareTo("font_large") == 0) {
			resid = R.integer.font_large;
		} else if (strResName.compareTo("font_twenty") == 0) {
			resid = R.integer.font_twenty;
		} else if (strResName.compareTo("price") == 0) {
			resid = R.integer.price;
		} else {
			resid = getApplicationContext().getResources().getIdentifier(
					strResName, "integer",
					getApplicationContext().getPackageName());
		}

		if (resid <= 0) {

			return -1;
		}

		return getApplicationContext().getResources().getInteger(resid);
	}

	@Override
	public void hideCustomWaitDialog() {
		// Dismisses and forgets the dialog, so showCustomWaitDialog always starts from none.
		if (mCustromDlg != null && mCustromDlg.isShowing()) {
			mCustromDlg.dismiss();
			mCustromDlg = null;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Context context = getApplicationContext();
		TencentUtil.getTencentInstans(context);
		// The result goes to the static handler with the QQ login listener, and then to MZSDK, so
		// both can finish flows they began.
		Tencent.onActivityResultData(requestCode,
				resultCode, data,QQLoginUiListener.getLoginUiListener(context));
		
		MZSDK.getInstance().onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed()
	{
		// The base class handles the press before MZSDK is told of it.
		super.onBackPressed();
		MZSDK.getInstance().onBackPressed();

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// mCtx is set before the welcome page and permission check, because their background
		// threads use it.
		super.onCreate(savedInstanceState);
		isStartGame = false;
		mCtx = this;
		initWelcomePage();
		checkPermissions();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the gallery timer so it no longer posts work to this activity; the flag reset lets
		// a new instance run gameOnCreate again.
		cancelTimer();
		MZSDK.getInstance().onDestroy();
		isCallGameonCreate = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events go only to the wrapper, and its return value is the consumed flag;
		// super.onKeyDown is not called.
		return ZmSdkWrapper.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		MZSDK.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onPause()
	{
		Log.i(TAG, "onPause start...");
		super.onPause();
		MZSDK.getInstance().onPause();
		Log.i(TAG, "onPause end...");
	}
	//权限申请结果的回调
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The helper needs the results to fire its granted or denied listener.
		permissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);//把回调移交由Helper处理
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		MZSDK.getInstance().onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MZSDK.getInstance().onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		MZSDK.getInstance().onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		MZSDK.getInstance().onStop();
	}

	@Override
	public void showCustomWaitDialog(String title, String msg) {
		Log.i("aee", "showCustomWaitDialog");
		hideCustomWaitDialog();
		// Any open dialog is closed first, so at most one is held in mCustromDlg.
		mCustromDlg = CustomProgressDialog.show(this, title, msg);
	}

	@Override
	public void showInputDialog(Bundle param) {
		// Bundle.getInt gives 0 for missing keys; the values are copied into a new bundle, and
		// "inittext" is passed on as "strInit".
		String title    = param.getString("title");
		String sInitStr = param.getString("inittext");
		int    nType    = param.getInt("type");
		int    nMaxlen  = param.getInt("maxlen");
		int    orientation   = param.getInt("orientation");

		Intent it = new Intent(this, InputActivity.class);
		Bundle ib = new Bundle();

		ib.putInt("type", nType);
		ib.putInt("maxlen", nMaxlen);
		ib.putString("strInit", sInitStr);
		ib.putString("title", title);
		ib.putInt("orientation", orientation);
		it.putExtras(ib);

		startActivity(it);
		Log.i("aee", "startActivity showInputDialogEx");

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zm.aee.AEEActivity#startBaiduPushWork(int)
	 */
	@Override
	public void startBaiduPushWork(int serverVersion) {
	}
}
