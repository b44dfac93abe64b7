/*
 * Gathers device, process and package facts and caches the costly ones in lazily filled static
 * fields, which stay set for the life of the process once computed. Most lookups go through
 * getPackageInfo; callers catch its failures together with RuntimeException and turn them into a
 * fallback value. A counter in BehaviourFlags can force one of those failures. Persisted values
 * such as the install id and the last seen version live in PreferencesStore. Keys, class names and
 * log messages all come from the strings table built in the static initializer. Work bound for the
 * main thread goes through mainHandler, with an executor used when there is no main looper.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAppUtils
{
	/**
	 * Null means not yet computed; isDebuggable fills it once and later calls return the cached
	 * value.
	 */
	private static Boolean debuggable;
	/**
	 * Filled together with versionChanged by updateVersionState on the first call of either
	 * getter; null means not yet checked.
	 */
	private static Boolean firstInstall;
	private static Boolean versionChanged;
	/**
	 * Primary ABI, cached on the first getCpuAbi call.
	 */
	private static String cpuAbi;

	/**
	 * Tokens that must all appear in a signing certificate's subject name for checkDebuggable to
	 * return true.
	 */
	private static final Set<String> signatureTokens;
	/**
	 * Handler on the main looper, or null when Looper.getMainLooper returns null; postToMainThread
	 * then falls back to an executor.
	 */
	static final Handler mainHandler;
	public static final String logTag;
	/**
	 * Table read by fixed index throughout the class, so reordering entries changes which key or
	 * message each call uses.
	 */
	private static final String[] strings;
	static
	{
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "" };
		String[] decoded = new String[encoded.length];

		// Decode the XOR-obfuscated string table.
		for (int index = 0; index < encoded.length; index++)
		{
			char[] chars = encoded[index].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				// The key repeats every five characters: position i uses the key for i % 5, so
				// character 7 is XORed with 30 and character 10 with 48 again.
				switch (i % 5)
				{
					case 0:
						key = 48;
						break;
					case 1:
						key = 78;
						break;
					case 2:
						key = 30;
						break;
					case 3:
						key = 4;
						break;
					default:
						key = 14;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			// Interning makes equal decoded strings share one instance.
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;

		logTag = DeviceAppUtils.class.getSimpleName();
		// Built only after strings is assigned, since it reads entries 50 to 52.
		signatureTokens = new HashSet<String>(Arrays.asList(new String[] { strings[51], strings[50], strings[52] }));
		mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
	}

	/**
	 * Returns the value stored under strings[0]. When none is stored, it runs an InstallIdUpdater
	 * through PreferencesStore.update with a shared holder, then returns whatever the holder
	 * contains once update returns. That result stays null if nothing was set.
	 */
	public static String getInstallId(Context context, final ClientConfig clientConfig)
	{
		context = context.getApplicationContext();
		// AtomicReference lets the updater object write its result back into this local.
		final AtomicReference<String> installIdHolder = new AtomicReference<>(null);
		installIdHolder.set(PreferencesStore.getInstance().getString(context, strings[0], null));

		if (installIdHolder.get() == null) {
			PreferencesStore.getInstance().update(context, new InstallIdUpdater(installIdHolder));
		}

		return installIdHolder.get();
	}

	/**
	 * The first call computes both flags; the result is false when package info could not be read.
	 */
	public static boolean isFirstInstall(Context context, ClientConfig clientConfig)
	{
		if (firstInstall == null)
		{
			updateVersionState(context, clientConfig);
		}

		return firstInstall;
	}

	public static boolean isVersionChanged(Context context, ClientConfig clientConfig)
	{
		if (versionChanged == null)
		{
			updateVersionState(context, clientConfig);
		}

		return versionChanged;
	}

	private static void updateVersionState(final Context context, final ClientConfig clientConfig)
	{
		// Defaults are set first so that an early return on a package-info failure leaves both
		// flags false rather than null, which would otherwise make the getters throw when
		// unboxing.
		firstInstall = false;
		versionChanged = false;

		final PackageInfo packageInfo;
		try
		{
			packageInfo = getPackageInfo(context, 0);
		}
		catch (PackageManager.NameNotFoundException | RuntimeException ex)
		{
			Logger.error(logTag, strings[19], ex);
			return;
		}

		// Combines name and code: name 2.1 with code 15 gives "2.1 15", so a new build that keeps
		// the same name still counts as changed.
		final String version = packageInfo.versionName + " " + packageInfo.versionCode;
		final String previousVersion = PreferencesStore.getInstance().getString(context,
				strings[18],
				null);

		// No stored version marks a first install, and a first install also counts as a version
		// change.
		firstInstall = previousVersion == null;

		if (previousVersion == null || !version.equals(previousVersion))
		{
			versionChanged = true;

			PreferencesStore.getInstance().putString(context, strings[20], version);
		}
	}

	/**
	 * Returns null when nothing is stored under strings[3].
	 */
	public static String getStoredKey(Context context)
	{
		return PreferencesStore.getInstance().getString(context, strings[3], null);
	}

	public static void setIdentity(Context context, final String identity)
	{
		PreferencesStore.getInstance().update(context, new IdentityUpdater(identity));
	}

	/**
	 * On a thread without a looper, myLooper is null, so the result is false.
	 */
	public static boolean isMainThread()
	{
		return Looper.getMainLooper() == Looper.myLooper();
	}

	/**
	 * False when no Activity can be found for the context.
	 */
	public static boolean hasWindowFocus(Context context)
	{
		final Activity currentActivity = getCurrentActivity(context);

		return currentActivity != null && currentActivity.hasWindowFocus();
	}

	/**
	 * Scavenge the Activity object for the passed-in context.
	 * @param context A context including one wrapping an Activity in its base context.
	 * @return The Activity object, if one is found. Else null.
	 */

	public static Activity getCurrentActivity(Context context)
	{
		if (context instanceof Activity)
		{
			return (Activity)context;
		}

		// Unwraps only one level; a wrapper around another wrapper falls through to the reflective
		// search.
		if (context instanceof ContextWrapper)
		{
			Context base = ((ContextWrapper)context).getBaseContext();

			if (base instanceof Activity)
			{
				return (Activity)base;
			}
		}

		// The reflective search runs only when MethodHooker.tryAcquire succeeds, and release
		// happens in finally on every exit path; otherwise null is returned at once.
		if(MethodHooker.tryAcquire())
		{
			try
			{
				final Class<?> activityThreadClass = Class.forName(strings[22]);
				// Static method on the loaded class returns the instance whose activities map is
				// read next.
				final Object activityThread = activityThreadClass
						.getMethod(strings[32])
						.invoke(null);

				final Field activitiesField = activityThreadClass.getDeclaredField(strings[26]);
				activitiesField.setAccessible(true);

				final Object activities = activitiesField.get(activityThread);

				if (activities == null)
				{
					return null;
				}

				// Returns the Activity of the first record whose paused field is false, in the
				// map's iteration order; if every record is paused, the result is null.
				for (final Object activityRecord : ((Map) activities).values())
				{
					final Class activityRecordClass = activityRecord.getClass();
					final Field pausedField = activityRecordClass.getDeclaredField(strings[29]);
					pausedField.setAccessible(true);

					if (!pausedField.getBoolean(activityRecord))
					{
						final Field activityField = activityRecordClass.getDeclaredField(strings[27]);
						activityField.setAccessible(true);

						return (Activity) activityField.get(activityRecord);
					}
				}
			}
			catch (ClassNotFoundException ex)
			{
				// Every reflection failure is logged at debug level and ends in a null result.
				Logger.debug(logTag, strings[24], ex);
			}
			catch (IllegalAccessException ex)
			{
				Logger.debug(logTag, strings[30], ex);
			}
			catch (InvocationTargetException ex)
			{
				Logger.debug(logTag, strings[31], ex);
			}
			catch (NoSuchFieldException ex)
			{
				Logger.debug(logTag, strings[25], ex);
			}
			catch (NoSuchMethodException ex)
			{
				Logger.debug(logTag, strings[23], ex);
			}
			catch (ClassCastException ex)
			{
				Logger.debug(logTag, strings[28], ex);
			}
			catch (NullPointerException ex)
			{
				Logger.debug(logTag, strings[33], ex);
			}
			catch (Exception ex)
			{
				Logger.debug(logTag, strings[21], ex);
			}
			finally
			{
				MethodHooker.release();
			}

			return null;
		}

		return null;
	}

	/**
	 * Synchronized so the certificate check runs once even when threads race; the answer is then
	 * cached for the process.
	 */
	public static synchronized boolean isDebuggable(Context context, ClientConfig clientConfig)
	{
		if (debuggable == null)
		{
			debuggable = checkDebuggable(context, clientConfig);
		}

		return debuggable;
	}

	private static boolean checkDebuggable(Context context, ClientConfig clientConfig)
	{
		// The manifest debuggable flag short-circuits the certificate scan.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return true;

		final PackageInfo packageInfo;
		try
		{
			packageInfo = getPackageInfo(context, PackageManager.GET_SIGNATURES);
		}
		catch (PackageManager.NameNotFoundException | RuntimeException ex)
		{
			Logger.warn(logTag, strings[37], ex);
			return false;
		}

		CertificateFactory certificateFactory;
		try
		{
			// Failing to obtain a factory ends the check with false.
			certificateFactory = CertificateFactory.getInstance(strings[36]);
		}
		catch (CertificateException ce)
		{
			Logger.warn(logTag, strings[35], ce);
			return false;
		}
		// Each signing certificate is parsed in turn; a parse failure is logged and the loop moves
		// on to the next one.
		for (final Signature signature : packageInfo.signatures)
		{
			try
			{
				final InputStream certificateStream = new ByteArrayInputStream(signature.toByteArray());
				final X509Certificate certificate = (X509Certificate) certificateFactory
						.generateCertificate(certificateStream);

				// Matches when the set built from the subject name contains every entry of
				// signatureTokens.
				if (new HashSet<String>(Arrays.asList(certificate.getSubjectX500Principal().getName().split("")))
						.containsAll(signatureTokens))
				{
					return true;
				}
				else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && clientConfig != null)
				{
					// Otherwise, for a debuggable package with a config, the certificate is queued
					// to the error reporter at low priority.
					clientConfig.getErrorReporter().enqueue(TaskPriority.LOW, new CertificateReportMap(certificate));
				}
			}
			catch (CertificateException ex)
			{
				Logger.info(logTag, strings[38], ex);
			}
		}

		return false;
	}

	/**
	 * An explicit name in options wins. Otherwise the result is the model plus the first six
	 * characters of instanceID, so instanceID must have at least six characters or substring
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String getDeviceName(ApptimizeOptions options, String instanceID)
	{
		if(options.getDeviceName() != null)
		{
			return options.getDeviceName();
		}

		return Build.MODEL + " " + instanceID.substring(0, 6);
	}

	/**
	 * Five entries: two fixed pairs from the string table, the OS release, the tablet flag and the
	 * app version name, with getVersionName's fallback applying.
	 */
	public static JSONObject buildDeviceInfo(Context context, boolean isTablet) throws JSONException
	{
		JSONObject deviceInfo = new JSONObject();
		deviceInfo.put(strings[17], strings[12]);
		deviceInfo.put(strings[14], strings[15]);
		deviceInfo.put(strings[11], Build.VERSION.RELEASE);
		deviceInfo.put(strings[16], isTablet);
		deviceInfo.put(strings[13], getVersionName(context));
		return deviceInfo;
	}

	public static String getCpuAbi()
	{
		if (cpuAbi != null) return cpuAbi;
		// SUPPORTED_ABIS is ordered by preference, so index 0 is the primary ABI; older releases
		// only offer CPU_ABI.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) cpuAbi = Build.CPU_ABI;
		else cpuAbi = Build.SUPPORTED_ABIS[0];
		return cpuAbi;
	}

	/**
	 * Returns true if the primary ABI is an accepted ARM ABI and the device is not x86.
	 */
	public static boolean isArmDevice()
	{
		// Three checks in order: prefix match, exclusion of one exact ABI, then the x86 test.
		String cpuAbi = getCpuAbi();
		if (!cpuAbi.startsWith(strings[49])) return false;
		if (cpuAbi.equals(strings[48])) return false;
		return !isX86();
	}

	/**
	 * Returns true if the device CPU is x86-based.
	 */
	public static boolean isX86()
	{
		final String abi = getCpuAbi();
		return abi.equals(strings[41]) || abi.startsWith(strings[40]);
	}

	public static boolean isAbi64Bit()
	{
		// Suffix test on the primary ABI only.
		return getCpuAbi().endsWith(strings[1]);
	}

	public static boolean isArmV7() {
		return getCpuAbi().equals(strings[39]);
	}

	/**
	 * Runs the clipboard task inline on the main thread. From any other thread it starts a
	 * NamedThread and blocks until that thread finishes, so the work is done when this returns.
	 */
	public static void runOnMainThread(final Context context, final ClipData clip, final String text)
	{
		Runnable task = new ClipDataRunnable(context, clip, text);

		if(isMainThread())
		{
			task.run();
		}
		else
		{
			Thread thread = new NamedThread(task, text);
			thread.start();

			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				// On interrupt the wait stops early while the worker keeps running, and the
				// interrupt flag is restored for the caller.
				Logger.verbose(logTag, strings[42] + text + strings[43]);
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Compares the manifest process name with the running one; an empty name from a failed
	 * getCurrentProcessName lookup does not match, and package failures give false.
	 */
	public static boolean isMainProcess(Context context)
	{
		try
		{
			final String mainProcessName = getPackageInfo(context, 0).applicationInfo.processName;
			return mainProcessName.equals(getCurrentProcessName(context));
		}
		catch (PackageManager.NameNotFoundException | RuntimeException ex)
		{
			Logger.warn(logTag, strings[10]);
		}

		return false;
	}

	/**
	 * True as soon as one declared activity runs in a process other than the application's default
	 * process.
	 */
	public static boolean hasExternalActivities(Context context)
	{

		try
		{
			PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_ACTIVITIES);

			for(ActivityInfo activityInfo : packageInfo.activities)
			{
				if(!activityInfo.processName.equals(packageInfo.applicationInfo.processName))
				{
					return true;
				}
			}
		}
		catch (PackageManager.NameNotFoundException | RuntimeException ex)
		{
			Logger.warn(logTag, strings[2]);
			// Assume external activities when the package info can't be read
			return true;
		}

		return false;

	}

	public static String getCurrentProcessName(Context context)
	{
		// Matches on pid; returns an empty string when the process list is unavailable or holds no
		// entry for this pid.
		ActivityManager activityManager = (ActivityManager)context.getSystemService(strings[4]);
		List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();

		if(processInfos == null)
		{
			Logger.trace(logTag, strings[6]);
			return "";
		}

		for(ActivityManager.RunningAppProcessInfo processInfo : processInfos)
		{
			if(processInfo.pid == Process.myPid())
			{
				return processInfo.processName;
			}
		}

		Logger.trace(logTag, strings[5]);
		return "";
	}

	/**
	 * Returns the process name of the manifest service whose name equals serviceName exactly; an
	 * empty string means not found or package info unavailable.
	 */
	public static String getServiceProcessName(Context context, final String serviceName)
	{
		try
		{
			PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_SERVICES);

			if(packageInfo != null && packageInfo.services != null) {
				for (ServiceInfo serviceInfo : packageInfo.services) {
					if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
						return serviceInfo.processName;
					}
				}
			}

			Logger.trace(logTag, strings[9] + serviceName + strings[8]);
			return "";
		}
		catch (PackageManager.NameNotFoundException | RuntimeException ex)
		{
			Logger.warn(logTag, strings[7]);
		}

		return "";
	}

	/**
	 * Returns the manifest version name, or strings[47] when package info cannot be read; a
	 * package without a version name yields null.
	 */
	public static String getVersionName(Context context)
	{
		try
		{
			return getPackageInfo(context, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException | RuntimeException ex)
		{
			Logger.error(logTag, strings[46], ex);
		}

		return strings[47];
	}

	public static String getDeviceModelName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// Capitalizes only the first letter of the manufacturer, so "acme" with model "X1" gives
		// "Acme X1"; an empty manufacturer would throw at charAt(0).
		if(Character.isLowerCase(manufacturer.charAt(0)))
		{
			manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
		}

		return manufacturer + " " + model;
	}

	public static String getSdkVersion()
	{
		return Integer.toString(Build.VERSION.SDK_INT);
	}

	public static boolean isExplicitlyEnabled(Activity activity)
	{
		// Checks the Activity's runtime class for the annotation; a null activity gives false.
		return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
	}

	public static void postToMainThread(Completion completion)
	{
		// Always queues the completion, never running it inline, even when already on the main
		// thread.
		final DispatchRunnable runnable = new DispatchRunnable(completion);

		if(mainHandler != null)
		{
			mainHandler.post(runnable);
		}
		else
		{
			SchedulerHolder.executor.submit(runnable);
		}
	}

	public static File getExternalDataDir(Context context)
	{
		// Disk writes are allowed only while the directory is created; finally restores the
		// previous policy even if the path lookup or mkdirs throws.
		StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
		File externalDir = null;
		try
		{
			externalDir = new File(context.getExternalFilesDir(null), strings[34]);
			externalDir.mkdirs();
		}
		finally
		{
			StrictMode.setThreadPolicy(oldThreadPolicy);
		}

		return externalDir;
	}

	public static void setThreadStatsTag()
	{

		// Thread ids that fall into the range -256 to -1 are shifted out of it in steps of 100.
		int tag = (int)Thread.currentThread().getId();
		// Id -150 becomes -50 and then 50; any start in the range ends between 0 and 99 (-256 ends
		// at 44, -1 at 99), and ids outside it pass unchanged.
		while (tag >= -256 && tag <= -1)
		{
			tag += 100;
		}
		TrafficStats.setThreadStatsTag(tag);
	}

	/**
	 * Puts the separator only between elements: a, b, c joined with ", " gives "a, b, c"; an empty
	 * collection gives an empty string.
	 */
	public static String join(Collection<String> list, String separator)
	{
		StringBuilder sb = new StringBuilder();
		Iterator<String> iter = list.iterator();
		while (iter.hasNext())
		{
			sb.append(iter.next());
			if (iter.hasNext())
			{
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	public static Date toDate(Long dateAsMillis)
	{
		// A null argument throws NullPointerException when unboxed.
		return new Date(dateAsMillis);
	}

	public static PackageInfo getPackageInfo(Context context, int flags)
			throws PackageManager.NameNotFoundException
	{
		// Forced-failure counter: while positive, each call decrements it, and only the call that
		// brings it to zero throws. Starting at 3, the first two calls succeed and the third
		// throws RuntimeException; later calls work normally.
		if(BehaviourFlags.forcePackageInfoFail > 0)
		{
			BehaviourFlags.forcePackageInfoFail--;

			if(BehaviourFlags.forcePackageInfoFail == 0)
			{
				Logger.critical(logTag, strings[45]);
				throw new RuntimeException(strings[44]);
			}
		}

		// Queries this app's own package with the given flags, such as GET_SIGNATURES or
		// GET_SERVICES.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
	}
}
