/*
 * Static helpers shared across the app: strings and arrays, device and connectivity checks,
 * dialogs, a progress dialog driven by a worker thread, email and crash reports, files, gzip/zip
 * and Base64, Gson copying and bitmaps. Most helpers catch their own failures and return null, -1,
 * false or an empty result, while the zip and serializing ones wrap IOException in
 * RuntimeException. Several paths fall back to ZTSApplication.getContext(), so they need the
 * application to exist. For crashes, Init installs the handler, uncaughtException writes the
 * report file, and readDebuggerData or popDebuggerData read it on a later start.
 */
package com.library.zts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.core.ZTS.ZTSEmail;
import com.tellevan.strategylibrary.docs.WebDialogHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * android library: the common helpers (strings, arrays, files, zip, images, email, dialogs,
 * crash reports).
 */
public class ZTSPacket {

	/** extra line put into the next crash report (e.g. the map played) */
	public static String CRASH_REPORT_EXTRA_DATA = "";

	/** the installed crash handler, null until ErrorReporter.getInstance() */
	public static ErrorReporter errorReporter;

	/**
	 * Preference key holding the version code whose news was last marked shown; see
	 * getNewsMustShow.
	 */
	private static final String KEY_NEWS_SHOWN_VERSION = "key_zts_news_shown_version";

	/* ------------------------------------ strings ------------------------------------ */

	/**
	 * Null counts as "", so cmpString(null, "") is true.
	 */
	public static boolean cmpString(String a, String b) {
		// Treating null as "" makes cmpString(null, null) and cmpString("", null) true, while
		// cmpString(null, "x") is false.
		if (a == null) a = "";
		if (b == null) b = "";
		return a.equals(b);
	}

	public static boolean isStrEmpty(String str) {
		// True for null as well as for "".
		return cmpString(str, "");
	}

	public static boolean nullSafeEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * The placeholder that repStr replaces with its nth value: repStr("1") is "%1$s".
	 */
	public static String repStr(String nr) {
		return "%" + nr + "$s";
	}

	/**
	 * Replaces %1$s, %2$s ... of the text with the values, in order.
	 */
	public static String repStr(String text, Object... values) {
		if (text == null) return null;
		// Replaces from the highest index down, so a value that itself contains a lower
		// placeholder is filled in too: repStr("%1$s %2$s", "a", "%1$s") gives "a a". Null values
		// become "null", and placeholders without a value stay in the text.
		for (int i = values.length; i >= 1; i--) {
			text = text.replace(repStr(String.valueOf(i)), String.valueOf(values[i - 1]));
		}
		return text;
	}

	public static String repStr(Context context, int resId, Object... values) {
		return repStr(context.getString(resId), values);
	}

	public static String strFormat(String format, Object... values) {
		// Uses the device locale, so number formatting follows it: "%.1f" of 1.5 gives "1,5" under
		// a German locale.
		return String.format(Locale.getDefault(), format, values);
	}

	/** removes the accents: "áéő" gives "aeo" */
	public static String deAccent(String str) {
		if (str == null) return null;
		String nfd = Normalizer.normalize(str, Normalizer.Form.NFD);
		// NFD splits each letter into a base letter plus combining marks, which the regex then
		// drops. Letters with no decomposition, such as "ø" or "ß", stay as they are.
		return nfd.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Holds the key digit for each letter a to z, indexed by the letter's offset from 'a'.
	 */
	private static final String T9_KEYS = "22233344455566677778889999";

	/**
	 * Finds the digits typed on a phone keypad in the text: the pattern "43" is found in "the"
	 * at 1 (h=4, e=3). Digits and other characters of the text match themselves.
	 * @return the position, -1 when not found
	 */
	public static int indexOfT9(byte[] pattern, String text) {
		if (text == null || pattern == null) return -1;
		StringBuilder keys = new StringBuilder(text.length());
		// The text is lower-cased first, so "The" becomes "843" and the pattern "43" is found at
		// 1. Characters outside a to z, accented letters included, are kept and only match
		// themselves.
		for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
			keys.append(c >= 'a' && c <= 'z' ? T9_KEYS.charAt(c - 'a') : c);
		}
		// The pattern bytes are read as ASCII, and the position is counted in the lower-cased
		// text.
		return keys.indexOf(new String(pattern, StandardCharsets.US_ASCII));
	}

	public static void log(String tag, String msg) {
		// Prepending "" turns a null message into "null" instead of passing null to Log.d. Nothing
		// is logged unless the debug flag is on.
		if (ZTSConstants.PACKET_DEBUG_MODE) Log.d(tag, "" + msg);
	}

	/* ------------------------------------ arrays ------------------------------------ */

	/** @return the first position of value, -1 when missing or the array is null */
	public static int arrayFind(int[] array, int value) {
		if (array == null) return -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/** @return the position of value in the iteration order, -1 when missing or null */
	public static int arrayFind(Collection<Integer> items, int value) {
		if (items == null) return -1;
		int i = 0;
		for (Integer item : items) {
			// The null check avoids unboxing a null element, which would throw. The index counts
			// every element, nulls included.
			if (item != null && item == value) return i;
			i++;
		}
		return -1;
	}

	/** joins two arrays, either may be null; never returns null */
	public static int[] arrayMergeSafe(int[] a, int[] b) {
		// Null arrays count as empty, so merging two nulls gives a new empty array.
		if (a == null) a = new int[0];
		if (b == null) b = new int[0];
		int[] out = new int[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	public static int[] arrayToIntArray(List<Integer> list) {
		int[] out = new int[list.size()];
		// Each element is unboxed, so a null in the list throws NullPointerException.
		for (int i = 0; i < out.length; i++) out[i] = list.get(i);
		return out;
	}

	/** drops the null items, keeping the order; null stays null */
	@SuppressWarnings("unchecked")
	public static <T> T[] arrayAnyShrink(Class<T> c, T[] array) {
		if (array == null) return null;
		ArrayList<T> list = new ArrayList<T>();
		for (T t : array) if (t != null) list.add(t);
		// The Class argument is needed to create a T[] at run time, since an array can't be
		// created from the type parameter alone. The result is always a new array, even when
		// nothing was dropped.
		return list.toArray((T[]) Array.newInstance(c, list.size()));
	}

	/** joins the arrays in order, null arrays are skipped */
	@SuppressWarnings("unchecked")
	public static <T> T[] arrayJoin(Class<T> c, T[]... arrays) {
		ArrayList<T> list = new ArrayList<T>();
		for (T[] array : arrays) {
			if (array == null) continue;
			// Only null arrays are skipped; null elements inside an array are kept.
			for (T t : array) list.add(t);
		}
		return list.toArray((T[]) Array.newInstance(c, list.size()));
	}

	/* ------------------------------------ device ------------------------------------ */

	public static boolean isInternetConnected(boolean showMessage) {
		// Relies on the application context, so ZTSApplication must already exist.
		return isInternetConnected(ZTSApplication.getContext(), showMessage);
	}

	/**
	 * @param showMessage toast when there is no connection
	 */
	@SuppressWarnings("deprecation")
	public static boolean isInternetConnected(Context context, boolean showMessage) {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
			// Any exception, including a missing service or context, is logged and counts as not
			// connected.
			connected = ni != null && ni.isConnected();
		} catch (Exception e) {
			log("isInternetConnected", "e:" + e);
		}
		if (!connected && showMessage) {
			// The toast is shown only when the check failed and the caller asked for a message.
			Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
		}
		return connected;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Only NameNotFoundException means the package is not installed; any other exception
			// passes to the caller.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back to "unknown" when the secure setting gives null.
		return id == null ? "unknown" : id;
	}

	/** the current time as yyyyMMddHHmmss */
	public static String dbGetSysdate() {
		// Locale.US keeps ASCII digits whatever the device locale. The time is local, and the
		// fixed 14-digit, year-first form sorts in time order as plain text.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	public static String getAppVersionAndUserAndPhoneInfoDataBlock(Context context) {
		StringBuilder sb = new StringBuilder();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("Package: ").append(pi.packageName).append('\n');
			// The number in brackets is the version code, which is -1 when it can't be read.
			sb.append("Version: ").append(pi.versionName).append(" (").append(ZTSApplication.getVersion()).append(")\n");
		} catch (Exception e) {
			// When the package info can't be read, only the package name is written, with no
			// version line.
			sb.append("Package: ").append(context.getPackageName()).append('\n');
		}
		sb.append("Phone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("Locale: ").append(Locale.getDefault()).append('\n');
		return sb.toString();
	}

	/**
	 * The app's own log, as "logcat -d -v format".
	 * @param maxChars only the last this many characters are kept
	 */
	public static String getLogCat(String format, String tag, String priority, int maxChars) {
		StringBuilder sb = new StringBuilder();
		try {
			ArrayList<String> cmd = new ArrayList<String>();
			cmd.add("logcat");
			cmd.add("-d");
			cmd.add("-v");
			cmd.add(format == null ? "time" : format);
			// Without a tag no filter is passed; with a tag, the priority defaults to V.
			if (tag != null) cmd.add(tag + ":" + (priority == null ? "V" : priority));
			Process p = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
				// Trims only once the buffer passes twice the limit, so a large log isn't cut on
				// every line. With maxChars 1000, the buffer grows past 2000 and is then cut back
				// to its last 1000 characters.
				if (sb.length() > 2 * maxChars) sb.delete(0, sb.length() - maxChars);
			}
			br.close();
		} catch (Exception e) {
			// A failure is written into the returned text instead of being thrown.
			sb.append("logcat not available: ").append(e);
		}
		// Final trim, so the result never holds more than maxChars characters.
		if (sb.length() > maxChars) sb.delete(0, sb.length() - maxChars);
		return sb.toString();
	}

	/* ------------------------------------ web / dialogs ------------------------------------ */

	public static void showWebUrl(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// With no app to handle the URL, nothing is shown and the failure is only logged.
			log("showWebUrl", "no browser for " + url);
		}
	}

	public static DialogWebView showHelpDialog(Activity context, int loadFromFileResID, String loadFromAssetName, CustomDialogParams customDialogParams) {
		// Passing null as the custom HTML makes the dialog load the file resource or the asset.
		return showWebDialog(context, loadFromFileResID, loadFromAssetName, customDialogParams, null);
	}

	/** shows the html text, or with no text the file resource or asset */
	public static DialogWebView showWebDialog(Activity context, int loadFromFileResID, String loadFromAssetName, CustomDialogParams customDialogParams, String customHtml) {
		// The title is always the library's help string resource.
		DialogWebView d = new DialogWebView(context, loadFromFileResID, loadFromAssetName, com.tellevan.ztscore.R.string.ZTS_Help, customDialogParams, customHtml);
		d.show();
		return d;
	}

	/** Optional theme and layout for the dialogs */
	public static class CustomDialogParams extends WebDialogHandler.CustomDialogParams {
		public CustomDialogParams(Integer theme, Integer layout) {
			super(theme, layout);
		}
	}

	/** The web dialog of {@link WebDialogHandler} */
	public static class DialogWebView extends WebDialogHandler.DialogWebView {
		/**
		 * Adds nothing to ZTSPacket.CustomDialogParams; it only lets the params be named through
		 * DialogWebView.
		 */
		public static class CustomDialogParams extends ZTSPacket.CustomDialogParams {
			public CustomDialogParams(Integer theme, Integer layout) {
				super(theme, layout);
			}
		}

		public DialogWebView(Context context, int loadFromFileResID, String loadFromAsset, int titleID, WebDialogHandler.CustomDialogParams customDialogParams, String htmlString) {
			super(context, loadFromFileResID, loadFromAsset, titleID, customDialogParams, htmlString);
		}

		public DialogWebView(Context context, String showContent, EContentInputType contentInputType, int titleID, WebDialogHandler.CustomDialogParams customDialogParams, WebDialogHandler.OnWebNavigationListener wnl) {
			super(context, showContent, contentInputType, titleID, customDialogParams, wnl);
		}
	}

	/**
	 * A yes/no (Question) or ok (Message) dialog; the neutral button shows only with a listener.
	 * @return the shown dialog
	 */
	public static AlertDialog ztsDialog(Context context, ZTSDialogType type, String title, String message, int neutralTextResId,
			DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo, DialogInterface.OnClickListener onNeutral,
			DialogInterface.OnCancelListener onCancel, int iconResId) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(title);
		b.setMessage(message);
		// Zero or a negative id means no icon.
		if (iconResId > 0) b.setIcon(iconResId);
		if (type == ZTSDialogType.Question) {
			// A Question gets Yes and No buttons. Any other type gets a single Ok wired to onYes,
			// and onNo is not attached.
			b.setPositiveButton(android.R.string.yes, onYes);
			b.setNegativeButton(android.R.string.no, onNo);
		} else {
			b.setPositiveButton(android.R.string.ok, onYes);
		}
		// The neutral button needs both a listener and a positive text id.
		if (onNeutral != null && neutralTextResId > 0) b.setNeutralButton(neutralTextResId, onNeutral);
		if (onCancel != null) b.setOnCancelListener(onCancel);
		return b.show();
	}

	/**
	 * true when the news of this version was not shown yet
	 * @param markShown remember that it is shown now
	 */
	public static boolean getNewsMustShow(Context context, boolean markShown) {
		int version = ZTSApplication.getVersion();
		// Compares the version last marked shown with the current version code; the call passes -1
		// as the value for nothing stored yet. With 41 stored and a current version of 42, it
		// returns true and, if markShown is set, stores 42, so the next call returns false. When
		// the version can't be read (-1) and nothing is stored, it returns false.
		boolean mustShow = Prefs.getInt(context, KEY_NEWS_SHOWN_VERSION, -1) != version;
		if (mustShow && markShown) Prefs.setInt(context, KEY_NEWS_SHOWN_VERSION, version);
		return mustShow;
	}

	/* ------------------------------------ progress thread ------------------------------------ */

	public interface OnThreadRunListener {
		void onThreadRun();
	}

	public interface OnThreadHandleMessageListener {
		/**
		 * killMessage is passed through unchanged from sendMessageToThread; the dialog itself
		 * doesn't use it.
		 */
		void onThreadHandleMessage(int maxProgress, int curProgress, boolean end, String msg, String killMessage);
	}

	/**
	 * Shows a progress dialog and runs the work on a thread; the work reports through
	 * {@link ZTSProgressThread#sendMessageToThread}. The dialog closes on the end message.
	 * @param style ProgressDialog.STYLE_SPINNER (0) or STYLE_HORIZONTAL (1)
	 */
	@SuppressWarnings("deprecation")
	public static ZTSProgressThread progressInit2(Activity activity, OnThreadHandleMessageListener onMessage, OnThreadRunListener onRun, int style) {
		// The dialog is built and shown on the calling thread, which therefore has to be the UI
		// thread. It is not cancelable, so only the end message closes it.
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(style);
		pd.setMessage(activity.getString(com.tellevan.ztscore.R.string.ZTS_Preparing));
		pd.setCancelable(false);
		pd.show();
		// The thread is started at once and returned, so the caller can keep a reference to it or
		// join it.
		ZTSProgressThread t = new ZTSProgressThread(pd, onMessage, onRun);
		t.start();
		return t;
	}

	@SuppressWarnings("deprecation")
	public static class ZTSProgressThread extends Thread {
		/**
		 * Volatile, so the value set on the worker thread is seen by every thread calling
		 * sendMessageToThread. It stays set after the work ends, until another progress thread
		 * runs.
		 */
		static volatile ZTSProgressThread current;
		final ProgressDialog pd;
		final OnThreadHandleMessageListener onMessage;
		final OnThreadRunListener onRun;
		final Handler handler;

		ZTSProgressThread(ProgressDialog pd, OnThreadHandleMessageListener onMessage, OnThreadRunListener onRun) {
			this.pd = pd;
			this.onMessage = onMessage;
			this.onRun = onRun;
			// Bound to the main looper, so the dialog and onMessage are always updated on the UI
			// thread, whichever thread sends the message.
			this.handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message m) {
					// arg1 carries the maximum, arg2 the progress, and obj the array {end, msg,
					// killMessage}, as packed by sendMessageToThread.
					Object[] o = (Object[]) m.obj;
					boolean end = (Boolean) o[0];
					// Maximum and progress are both set from every message, so each call must pass
					// both values, not only the one that changed.
					ZTSProgressThread.this.pd.setMax(m.arg1);
					ZTSProgressThread.this.pd.setProgress(m.arg2);
					if (o[1] != null) ZTSProgressThread.this.pd.setMessage((String) o[1]);
					// The end message closes the dialog before onMessage is told, so the listener
					// finds it already dismissed.
					if (end && ZTSProgressThread.this.pd.isShowing()) ZTSProgressThread.this.pd.dismiss();
					if (ZTSProgressThread.this.onMessage != null)
						ZTSProgressThread.this.onMessage.onThreadHandleMessage(m.arg1, m.arg2, end, (String) o[1], (String) o[2]);
				}
			};
		}

		@Override
		public void run() {
			// Set at the start of run, so calls made from onRun reach this thread's handler.
			// Before the first progress thread runs, calls are dropped.
			current = this;
			if (onRun != null) onRun.onThreadRun();
		}

		/** reports the progress of the running work to its dialog */
		public static void sendMessageToThread(int maxProgress, int curProgress, boolean end, String msg, String killMessage) {
			ZTSProgressThread t = current;
			if (t == null) return;
			// sendMessage only queues the message, so the worker doesn't wait; messages are
			// handled in order on the main thread.
			t.handler.sendMessage(t.handler.obtainMessage(0, maxProgress, curProgress, new Object[]{end, msg, killMessage}));
		}
	}

	/* ------------------------------------ email ------------------------------------ */

	public enum ESendAnyEmailTypes {
		Text,
		Html,
		Message,
		MessageAsAttachment
	}

	/** the attachments of {@link #sendAnyEmail} */
	public static class EmailAttachments extends ZTSEmail.EmailAttachments {
		public EmailAttachments(String filename, String text) { super(filename, text); }
		public EmailAttachments(ArrayList<Uri> uris) { super(uris); }
		public EmailAttachments(Uri uri) { super(uri); }
	}

	public static EsendAnyEmailErrors sendAnyEmail(Context context, String[] emailAddresses, String subject, String body) {
		// A plain message body with no attachments.
		return sendAnyEmail(context, emailAddresses, subject, body, null, ESendAnyEmailTypes.Message);
	}

	public static EsendAnyEmailErrors sendAnyEmail(Context context, String[] emailAddresses, String subject, String body, EmailAttachments attachments, ESendAnyEmailTypes bodyType) {
		// Delegates entirely; the error value and the sending come from ZTSEmail.
		return ZTSEmail.sendAnyEmail(context, emailAddresses, subject, body, attachments, bodyType);
	}

	public static Uri sendMailHelperMakeFileFromText(String fileContents, String fileName) {
		return ZTSEmail.sendMailHelperMakeFileFromText(fileContents, fileName);
	}

	public static void sendDebugMail(Activity act, boolean isCrash) {
		ToolsForAndroid.sendDebugMail(act, isCrash);
	}

	/* ------------------------------------ crash reports ------------------------------------ */

	public static boolean ErrorReporterInitAndShow(Activity act) {
		return ToolsForAndroid.ErrorReporterInitAndShow(act);
	}

	public static void clearCrashData(Context context) {
		// Deletes the saved report.
		ErrorReporter.getCrashFile(context).delete();
	}

	/**
	 * @return the saved crash report, null when there is none
	 * @param clear delete it after reading
	 */
	public static String readDebuggerData(Context context, boolean clear) {
		File f = ErrorReporter.getCrashFile(context);
		if (!f.exists()) return null;
		// The file is read as UTF-8. If reading fails the result is null, but the file is still
		// deleted when clear is set.
		String s = Files.readStringFileFromLocation(f.getPath());
		if (clear) f.delete();
		return s;
	}

	/** the saved crash report (or "") with the phone data, for a debug mail */
	public static String popDebuggerData(Context context, boolean clear) {
		String s = readDebuggerData(context, clear);
		// With no saved report, the text starts with two line breaks followed by the phone block.
		return (s == null ? "" : s) + "\n\n" + getAppVersionAndUserAndPhoneInfoDataBlock(context);
	}

	/**
	 * Saves every uncaught exception as a report file, read on the next start.
	 */
	public static class ErrorReporter implements Thread.UncaughtExceptionHandler {
		/**
		 * Name of the report file inside the app's private files directory.
		 */
		static final String CRASH_FILE = "zts_crash_report.txt";
		/**
		 * Public, so callers can turn off the mail chooser and keep only the saved file.
		 */
		public boolean sendEmailImmediatelyOnCrash = true;
		Thread.UncaughtExceptionHandler previousHandler;
		Context context;

		public static ErrorReporter getInstance() {
			// Created on first use and kept in the static errorReporter field.
			if (errorReporter == null) errorReporter = new ErrorReporter();
			return errorReporter;
		}

		static File getCrashFile(Context context) {
			return new File(context.getFilesDir(), CRASH_FILE);
		}

		/**
		 * Installs the handler when enabled.
		 * @return true when a crash of an earlier run is saved
		 */
		public boolean Init(Context context, boolean enabled) {
			// The application context is kept, so the handler doesn't hold on to an activity. It
			// is stored even when the handler is disabled.
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			if (!enabled) return false;
			Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
			// The identity check keeps a second Init from chaining the handler to itself, which
			// would make uncaughtException call itself without end.
			if (h != this) {
				previousHandler = h;
				Thread.setDefaultUncaughtExceptionHandler(this);
			}
			// A report from an earlier crash stays on disk until it is cleared, so its presence is
			// the return value.
			return getCrashFile(this.context).exists();
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			// The report is written before the previous handler runs, since that handler normally
			// ends the process.
			uncaughtExceptionCreateText(e, CRASH_REPORT_EXTRA_DATA);
			if (previousHandler != null) previousHandler.uncaughtException(thread, e);
		}

		/** saves the report of e; mails it at once when sendEmailImmediatelyOnCrash */
		public void uncaughtExceptionCreateText(Throwable e, String extraData) {
			Context c = context != null ? context : ZTSApplication.getContext();
			// The phone block is left out when no context is known, so a report can still be built
			// before the app is set up.
			String text = "Date: " + new Date() + "\nExtra: " + extraData + "\n\n"
					+ (c == null ? "" : getAppVersionAndUserAndPhoneInfoDataBlock(c)) + "\n" + Log.getStackTraceString(e);
			saveAsFile(text);
			if (sendEmailImmediatelyOnCrash && c != null) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_SUBJECT, c.getPackageName() + " crash report");
				i.putExtra(Intent.EXTRA_TEXT, text);
				Intent chooser = Intent.createChooser(i, c.getString(com.tellevan.ztscore.R.string.ZTS_Select_email_application));
				// NEW_TASK is required because the context may be the application rather than an
				// activity.
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try { c.startActivity(chooser); } catch (Exception ex) { log("ErrorReporter", "no mail app:" + ex); }
			}
		}

		/** writes the report to the crash file, replacing the former one */
		public static void saveAsFile(String text) {
			Context c = ZTSApplication.getContext();
			try {
				// Uses the application context; if that is null or the write fails, the error is
				// logged and nothing is saved. Each report overwrites the previous one.
				FileOutputStream out = new FileOutputStream(getCrashFile(c));
				out.write(text.getBytes(StandardCharsets.UTF_8));
				out.close();
			} catch (Exception e) {
				Log.e("ErrorReporter", "saveAsFile:" + Log.getStackTraceString(e));
			}
		}
	}

	/* ------------------------------------ files ------------------------------------ */

	public static class Files {
		public static String readStream(InputStream in) throws IOException {
			try {
				// Reads to the end as UTF-8 and always closes the stream, even on failure.
				return new String(Zip.readAll(in), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		}

		/** @return the text, null when it can't be read */
		public static String readAssetTextFile(AssetManager am, String fileName) {
			try {
				// Any failure, including a missing asset, gives null, and it is logged only in
				// debug mode.
				return readStream(am.open(fileName));
			} catch (Exception e) {
				log("readAssetTextFile", "not found:" + fileName);
				return null;
			}
		}

		public static String readAssetTextFile(Context context, String fileName) {
			return readAssetTextFile(context.getAssets(), fileName);
		}

		public static String readRawTextFile(Context context, int resId) {
			try {
				return readStream(context.getResources().openRawResource(resId));
			} catch (Exception e) {
				log("readRawTextFile", "not found:" + resId);
				return null;
			}
		}

		public static String readStringFileFromLocation(String path) {
			try {
				return readStream(new FileInputStream(path));
			} catch (Exception e) {
				log("readStringFileFromLocation", "not found:" + path);
				return null;
			}
		}

		/** @param relPath path under the external storage */
		@SuppressWarnings("deprecation")
		public static String readStringFileFromSD(String relPath) {
			// The path is relative to the root of external storage.
			return readStringFileFromLocation(new File(Environment.getExternalStorageDirectory(), relPath).getPath());
		}

		public static BufferedInputStream getBufferedInputStreamOfFile(String path) throws FileNotFoundException {
			// The caller owns the returned stream and must close it.
			return new BufferedInputStream(new FileInputStream(path));
		}

		/** @return the names in the asset folder, an empty array when there are none */
		public static String[] listAssetFileNames(AssetManager am, String dir) {
			try {
				String[] names = am.list(dir);
				// AssetManager.list may return null; both that and an IOException give an empty
				// array.
				return names == null ? new String[0] : names;
			} catch (IOException e) {
				return new String[0];
			}
		}
	}

	/* ------------------------------------ zip ------------------------------------ */

	public static class Zip {
		public static class TextFileListItem {
			public String fileName;
			public String fileContent;

			public TextFileListItem(String fileName, String fileContent) {
				this.fileName = fileName;
				this.fileContent = fileContent;
			}
		}

		/** gzips the text as UTF-8 */
		public static byte[] compress(String text) throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Closing the gzip stream writes its trailer; taking the bytes before close would give
			// an incomplete stream.
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(text.getBytes(StandardCharsets.UTF_8));
			gz.close();
			return bos.toByteArray();
		}

		public static String decompress(byte[] zipped) throws IOException {
			// Reads and closes the gunzip stream, decoding its bytes as UTF-8.
			return Files.readStream(decompressStream(zipped));
		}

		public static InputStream decompressStream(byte[] zipped) throws IOException {
			return new GZIPInputStream(new ByteArrayInputStream(zipped));
		}

		public static ZipInputStream getZipInputStream(byte[] zipFile) {
			return new ZipInputStream(new ByteArrayInputStream(zipFile));
		}

		/** @return the text of the first file of the zip, null when there is none or on error */
		public static String readZipStream(ZipInputStream zis) {
			try {
				ZipEntry e;
				while ((e = zis.getNextEntry()) != null) {
					// Only the first non-directory entry is read, and later entries are skipped.
					// The stream is closed on every path, and an IOException gives null.
					if (!e.isDirectory()) return Files.readStream(zis);
				}
			} catch (IOException e) {
				log("readZipStream", "e:" + e);
			} finally {
				try { zis.close(); } catch (IOException e) { }
			}
			return null;
		}

		/** every file of the zip with its text, in the zip's order */
		public static ArrayList<TextFileListItem> unzipMultipleTextFilesFromStream(InputStream in) {
			ArrayList<TextFileListItem> out = new ArrayList<TextFileListItem>();
			ZipInputStream zis = new ZipInputStream(in);
			try {
				ZipEntry e;
				while ((e = zis.getNextEntry()) != null) {
					if (e.isDirectory()) continue;
					// readAll stops at the end of the current entry without closing the stream, so
					// getNextEntry can move on to the next file.
					out.add(new TextFileListItem(e.getName(), new String(readAll(zis), StandardCharsets.UTF_8)));
				}
			} catch (IOException e) {
				// Any read error aborts the whole unzip as an unchecked exception, and the files
				// read so far are dropped.
				throw new RuntimeException("unzip failed", e);
			} finally {
				try { zis.close(); } catch (IOException e) { }
			}
			return out;
		}

		public static ArrayList<TextFileListItem> unzipFromAssetMultipleTextFiles(AssetManager am, String fileName) {
			try {
				return unzipMultipleTextFilesFromStream(am.open(fileName));
			} catch (IOException e) {
				// A missing asset also surfaces as a RuntimeException.
				throw new RuntimeException("asset zip not found:" + fileName, e);
			}
		}

		/** reads the current entry without closing the stream */
		static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// read returns -1 at the end of the stream, which for a ZipInputStream is the end of
			// the current entry, and that ends the loop.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
			return bos.toByteArray();
		}
	}

	/* ------------------------------------ serializing ------------------------------------ */

	/** base64 of the gzipped text, as {@link Serializing#getStringZipped} */
	public static String fileGetStringFromB64zip(String b64zipped) {
		// Reverses getStringZipped: decodes the Base64, gunzips the bytes and decodes them as
		// UTF-8.
		return Serializing.getStringUnzipped(b64zipped);
	}

	public static class Serializing {
		/** base64 of the gzipped text; null stays null */
		public static String getStringZipped(String text) {
			if (text == null) return null;
			try {
				// Base64.DEFAULT breaks the output into lines, and getStringUnzipped accepts them.
				return Base64.encodeToString(Zip.compress(text), Base64.DEFAULT);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/** the text of {@link #getStringZipped}; null stays null */
		public static String getStringUnzipped(String b64zipped) {
			if (b64zipped == null) return null;
			try {
				// Invalid Base64 makes decode throw IllegalArgumentException, and bad gzip data
				// becomes a RuntimeException.
				return Zip.decompress(Base64.decode(b64zipped, Base64.DEFAULT));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/** a deep copy through Gson, the form the game's saves take (units hold classes that java serialization can't write) */
		public static Object safeCopy(Object o) {
			// Round-trips through JSON into the object's run-time class. Only the fields Gson
			// writes are copied, so static and transient fields are skipped by default. A null
			// object throws NullPointerException.
			return new Gson().fromJson(new Gson().toJson(o), o.getClass());
		}

		public static class GsonFactory {
			/**
			 * Fields of the given classes are written only when their name is allowed; other
			 * classes are written whole.
			 */
			public static Gson buildOnlyInclusion(final Collection<String> fieldsAllowed, final Collection<Class<?>> classesFiltered) {
				return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
					@Override
					public boolean shouldSkipField(FieldAttributes f) {
						// A field is dropped only when one of the filtered classes declares it and
						// its name is not allowed. Inherited fields are judged by the class that
						// declares them, so a field of an unlisted superclass is always written.
						return classesFiltered.contains(f.getDeclaringClass()) && !fieldsAllowed.contains(f.getName());
					}

					@Override
					public boolean shouldSkipClass(Class<?> clazz) {
						// No class is excluded whole; filtering works on fields only.
						return false;
					}
				}).create();
			}
		}
	}

	/* ------------------------------------ images ------------------------------------ */

	public static class imgHandle {
		/** JPEG, quality 90 */
		public static byte[] convertToByteArray(Bitmap bitmap) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG has no alpha channel, so transparent areas lose their transparency.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			return bos.toByteArray();
		}

		/** reads and closes the stream; null when it can't be read */
		public static byte[] inputStreamToByteArray(InputStream in) {
			try {
				// readAll reads to the end, and finally closes the stream on both success and
				// failure. A null stream gives null after the logged NullPointerException.
				return Zip.readAll(in);
			} catch (Exception e) {
				log("inputStreamToByteArray", "e:" + e);
				return null;
			} finally {
				try { if (in != null) in.close(); } catch (IOException e) { }
			}
		}

		public static Drawable getDrawableFromBufferedInputStream(InputStream in) {
			// Closes the stream after decoding, and data that can't be decoded gives null. The
			// resources come from the application context.
			Bitmap b = BitmapFactory.decodeStream(in);
			try { in.close(); } catch (IOException e) { }
			return b == null ? null : new BitmapDrawable(ZTSApplication.getContext().getResources(), b);
		}

		/** @return null when the asset is missing */
		public static Drawable getDrawableFromAsset(AssetManager am, String file) {
			try {
				// Only the IOException from opening the asset is caught; the callee closes the
				// opened stream.
				return getDrawableFromBufferedInputStream(new BufferedInputStream(am.open(file)));
			} catch (IOException e) {
				log("getDrawableFromAsset", "not found:" + file);
				return null;
			}
		}

		/** the count of the fully transparent rows at the top */
		public static int getTransparentRowCountOnTop(Bitmap b) {
			// Scans row by row and stops at the first pixel with any alpha. A bitmap whose first
			// visible pixel is in row 3 gives 3, and a fully transparent one gives its height.
			for (int y = 0; y < b.getHeight(); y++) {
				for (int x = 0; x < b.getWidth(); x++) {
					if (Color.alpha(b.getPixel(x, y)) != 0) return y;
				}
			}
			return b.getHeight();
		}

		/** a copy at half brightness, alpha kept */
		public static Bitmap darkenBitMap(Bitmap b) {
			// The result is a new ARGB_8888 bitmap, and the source is left unchanged.
			Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);
			Paint p = new Paint();
			// MULTIPLY with an opaque mid grey scales each colour channel by 128/255, so 200
			// becomes about 100. The grey's full alpha keeps the source alpha unchanged.
			p.setColorFilter(new PorterDuffColorFilter(Color.argb(255, 128, 128, 128), PorterDuff.Mode.MULTIPLY));
			canvas.drawBitmap(b, 0, 0, p);
			return out;
		}
	}

	/* ------------------------------------ misc ------------------------------------ */

	/** a news or info message of the app: its number and the text resources */
	public static class BufferedMessage {
		public int id;
		public int titleResId;
		public int textResId;

		public BufferedMessage(int id, int titleResId, int textResId) {
			this.id = id;
			this.titleResId = titleResId;
			this.textResId = textResId;
		}
	}

	public static class Prefs extends com.library.zts.Prefs {
	}

	/** an EditTextPreference whose summary is set from code */
	public static class ZtsEditTextPreference extends EditTextPreference {
		public ZtsEditTextPreference(Context context) { super(context); }

		public void setCurrentSummary(String summary) { setSummary(summary); }
	}

	/** a ListPreference whose summary is set from code */
	public static class ZtsListPreference extends ListPreference {
		public ZtsListPreference(Context context) { super(context); }

		public void setCurrentSummary(String summary) { setSummary(summary); }
	}
}
