/*
 * Singleton client that finds a helper service in one of two installed packages, binds to it on a
 * background thread, and forwards download and silent-install requests to it. A package is
 * accepted only if the MD5 of its first signing certificate matches a stored value. create must be
 * called first. Requests that arrive before binding settles wait in mRunnables and run once the
 * bind connects or gives up. Afterwards, isBindFailed lets new calls run at once, reporting false
 * when no service is bound.
 */
package com.qihoo.appstore.zhushouhelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZhushouHelper {

	private static ZhushouHelper INSTANCE;
	private static final byte[] LOCK = new byte[0];

	private Context mContext;
	private Handler mHandlerUI;

	private IZhushouHelperService mService;
	/**
	 * Set by the bind thread once its attempts end; while true, postPendingRunnable runs calls
	 * immediately instead of queueing them.
	 */
	private boolean isBindFailed;

	public static ZhushouHelper getInstance() {
		if (INSTANCE == null)
			synchronized (LOCK) {
				if (INSTANCE == null)
					INSTANCE = new ZhushouHelper();
			}
		return INSTANCE;
	}

	/**
	 * Only the application context is kept. LOCK guards just the check before the thread starts;
	 * the bind thread itself runs without LOCK.
	 */
	public void create(Context context) {
		mContext = context.getApplicationContext();
		mHandlerUI = new Handler(Looper.getMainLooper());
		if (mService == null) {
			synchronized (LOCK) {
				if (mService == null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Holding mRunnables for the bind attempt makes postPendingRunnable
							// wait, except while this thread waits for the connection, when calls
							// queue. A call therefore either queues before the drain or runs after
							// isBindFailed is set.
							synchronized (mRunnables) {
								Intent intentService = new Intent(IZhushouHelperService.class.getName());
								ComponentName component = getComponentNameService(mContext,
										PACKAGE_NAME_APPSTORE[0], PACKAGE_NAME_APPSTORE[1], intentService);
								if (component == null) {
									component = getComponentNameService(mContext,
											PACKAGE_NAME_MOBILESAFE[0], PACKAGE_NAME_MOBILESAFE[1], intentService);
								}
								if (component != null) {
									intentService.setComponent(component);
									// tries starts at 1 and is compared before its increment, so
									// there are at most two attempts. A refused bind sleeps 1000
									// ms and an accepted one waits up to BIND_TIMEOUT, giving a
									// worst case of about 10 s.
									int tries = 1;
									while (mService == null && tries++ <= 2) {
										if (!mContext.bindService(intentService, mServiceConnection, Context.BIND_AUTO_CREATE)) {
											try {
												Thread.sleep(1000);
											} catch (Exception e) {
											}
										} else {
											// The connection arrives later on the main thread, which
											// wakes this wait; the lock is free meanwhile.
											try {
												mRunnables.wait(BIND_TIMEOUT);
											} catch (InterruptedException e) {
											}
										}
									}
								}
								// Queued calls are drained in insertion order on this background
								// thread, each removed after it runs, while the lock is still
								// held.
								isBindFailed = mService == null;
								Iterator<Runnable> iterator = mRunnables.iterator();
								while (iterator.hasNext()) {
									iterator.next().run();
									iterator.remove();
								}
							}
						}
					}).start();
				}
			}
		}
	}

	public void destroy() {
		if (mService != null) {
			synchronized (LOCK) {
				// Unbinding is skipped when create never set a context.
				if (mContext != null && mServiceConnection != null) {
					mContext.unbindService(mServiceConnection);
				}
				// No disconnect follows an unbind, so the service is let go here.
				mService = null;
			}
		}
		// The queue is cleared in every case, so queued calls are dropped and their Result
		// callbacks are never invoked.
		mRunnables.clear();
	}

	public boolean isSupport() {
		return mService != null;
	}

	/**
	 * Besides holding pending calls, this queue is the monitor that the bind thread waits on and
	 * onServiceConnected notifies.
	 */
	private final Queue<Runnable> mRunnables = new ConcurrentLinkedQueue<>();
	private static final long BIND_TIMEOUT = 5000;

	private void postPendingRunnable(Runnable runnable) {
		// Once bound, calls run directly on the caller's thread without taking the lock.
		if (mService != null) {
			runnable.run();
		} else  {
			synchronized (mRunnables) {
				// Checked again under the lock because the bind thread may have finished between
				// the first check and acquiring the monitor.
				if (mService != null || isBindFailed) {
					runnable.run();
				} else {
					mRunnables.add(runnable);
				}
			}
		}
	}

	/**
	 * 下载
	 *
	 * @param iconUrl              App的iconUrl
	 * @param name                 App的名字
	 * @param isBackgroundDownload 是否后台下载
	 * @param isAutoOpen           是否自动打开
	 */
	public void download(final int startType, final String from, final String url, final String iconUrl, final String name, final String ref, final String log, final boolean isBackgroundDownload, final boolean isAutoOpen, final Result result) {
		postPendingRunnable(new Runnable() {
			@Override
			public void run() {
				final AtomicBoolean succeed = new AtomicBoolean();
				// The remote call and the Result callback both run on the main looper thread. The
				// result stays false when no service is bound or the call throws.
				mHandlerUI.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (mService != null) {
								succeed.set(mService.download(startType, from, url, iconUrl, name, ref, log, isBackgroundDownload, isAutoOpen));
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						}
						if (result != null) {
							result.onResult(succeed.get());
						}
					}
				});
			}
		});
	}

	/**
	 * 静默安装
	 *
	 * @param filePath apk文件路径
	 */
	public void installForSilent(final String filePath, final Result result) {
		postPendingRunnable(new Runnable() {
			@Override
			public void run() {
				final AtomicBoolean succeed = new AtomicBoolean();
				// Unlike download, the remote call runs on whichever thread runs this runnable:
				// the caller's thread, or the bind thread for queued calls. Only the callback
				// moves to the main thread.
				if (mService != null) {
					try {
						succeed.set(mService.installForSilent(filePath));
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
				// When result is null, nothing is posted.
				if (result != null) {
					mHandlerUI.post(new Runnable() {
						@Override
						public void run() {
							result.onResult(succeed.get());
						}
					});
				}
			}
		});
	}

	public static interface Result {
		public void onResult(boolean succeed);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the service cleared, isSupport returns false and postPendingRunnable takes its
			// locked path again.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the binder, giving a Proxy when the service lives in another
			// process.
			mService = IZhushouHelperService.Stub.asInterface(service);
			synchronized (mRunnables) {
				// Wakes the bind thread before BIND_TIMEOUT expires; notifyAll requires holding
				// the same monitor the thread waits on.
				mRunnables.notifyAll();
			}
		}
	};

	/**
	 * 对应apk的包名与签名MD5
	 */
	private static final String[] PACKAGE_NAME_APPSTORE = new String[] {
			"com.qihoo.appstore",
			"ca45263bc938da16ef1b069c95e61ba2"
	};

	/**
	 * 对应apk的包名与签名MD5
	 */
	private static final String[] PACKAGE_NAME_MOBILESAFE = new String[]{
			"com.qihoo360.mobilesafe",
			"dc6dbd6e49682a57a8b82889043b93a8"
	};

	/**
	 * 获取包对应签名的MD5
	 */
	public static String getPackageSignaturesMD5(Context context, String packageName) {
		try {
			// Only the first signature is hashed. A missing package or an empty signature array
			// returns null, which never matches the expected value.
			PackageInfo pi = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (pi != null && pi.signatures != null && pi.signatures.length >= 1) {
				return getMD5(pi.signatures[0].toByteArray());
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return null;
	}

	private static String getMD5(byte[] source) {
		String md5 = null;
		try {
			if (source != null) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(source);
				md5 = bytesToHexString(md.digest());
			}
		} catch (NoSuchAlgorithmException e) {
		}
		return md5;
	}

	private static String bytesToHexString(byte[] bArray) {
		String sReturn = null;
		if (bArray != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bArray.length; i++) {
				// Masking turns the signed byte into 0..255: byte -1 becomes 255 and prints "ff",
				// while 10 prints "a" and is padded to "0a". A 16-byte MD5 therefore yields 32
				// characters.
				int value = bArray[i] & 0xFF;
				String sTemp = Integer.toHexString(value);
				if (sTemp.length() < 2) {
					sb.append(0);
				}
				sb.append(sTemp);
			}
			sReturn = sb.toString();

		}
		return sReturn;
	}

	/**
	 * 获取对应包名、签名MD5的Service的ComponentName
	 */
	private static ComponentName getComponentNameService(Context context, String packageName, String packageNameSignaturesMD5, Intent intent) {
		ComponentName componentName = getComponentNameService(context, packageName, intent);
		if (componentName != null) {
			String signaturesSetting = getPackageSignaturesMD5(context, packageName);
			// The expected value is the receiver, so a null actual digest compares false instead
			// of throwing.
			if (!packageNameSignaturesMD5.equals(signaturesSetting)) {
				componentName = null;
			}
		}
		return componentName;
	}

	/**
	 * 获取包对应的Service的ComponentName
	 */
	private static ComponentName getComponentNameService(Context context, String packageName, Intent intent) {
		ComponentName component = null;
		List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
		try {
			if (resolveInfos != null) {
				// For this app's own package, any resolved entry is accepted without checking
				// export or owning package; for other packages, the entry must be exported and
				// belong to packageName.
				boolean isInnerPackage = context.getPackageName().equals(packageName);
				// Scanning from the end means the last matching entry in the resolve list wins.
				for (int i = resolveInfos.size() - 1; i >= 0; i--) {
					if (isInnerPackage || (resolveInfos.get(i).serviceInfo.exported && packageName.equals(resolveInfos.get(i).serviceInfo.packageName))) {
						component = new ComponentName(packageName, resolveInfos.get(i).serviceInfo.name);
						break;
					}
				}
			}
		} finally {
			if (resolveInfos != null) {
				resolveInfos.clear();
			}
		}
		return component;
	}

}
