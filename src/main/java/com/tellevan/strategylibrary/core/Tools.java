/*
 * Static helpers shared across the app: locale and right-to-left checks, reflection lookups,
 * string parsing and formatting that fall back instead of throwing, array and collection filters,
 * view styling, immersive mode for activities and dialogs, and SAX reading of mod or asset XML.
 * Network failures and caught crashes go through handleNetTechnicalError and runtimeCrashHandler,
 * which build an ArtDialog whose buttons send a report by e-mail, with network detail first run
 * through getResponsePackMessageEscaped. Text lookup runs from tx to getTextFromStringID, which
 * prefers a mod's XML text over the app's string resources. The only mutable shared state is
 * timeMeasureStartTime, which every elapsedTimeSinceLastCall call resets. AesEncryptionHelper
 * pairs encrypt and decrypt over one 16-byte key.
 */
package com.tellevan.strategylibrary.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.unit.inventory.InventoryActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Tools {
	
	/**
	 * Starts at class-load time, so the first elapsedTimeSinceLastCall measures from then; every
	 * later call resets it to the call time.
	 */
	static long timeMeasureStartTime = System.currentTimeMillis();
	public static final String DEFAULT_LANGUAGE = "en";

	public static String[] getEnumNames(Class<? extends Enum<?>> e) {
		// Arrays.toString gives "[RED, GREEN]", the regex strips the first and last character to
		// "RED, GREEN", and the split returns {"RED", "GREEN"}. An enum with no constants turns
		// "[]" into "", so the result is one empty string.
		return Arrays.toString(e.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
	}

	public static String logObjectToStringSafe(Object obj) {
		return obj == null ? "null" : obj.toString();
	}

	/**
	 * Check if the current locale is RTL (right-to-left).
	 * @return true if RTL, false otherwise.
	 */
	public static boolean isRTL() {
		// Check the directionality of the current locale
		return isRTL(Tools.getCurrentLocale());
	}

	/**
	 * Check if the given locale is RTL (right-to-left).
	 * @param locale locale to check.
	 * @return true if RTL, false otherwise.
	 */
	public static boolean isRTL(Locale locale) {
		// Get the directionality of the first character of the locale's display name
		byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));

		// Check if the directionality is RTL (right-to-left) or Arabic RTL
		switch (directionality) {
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
				return true;
		}
		return false;
	}

	/**
	 * Gets the current locale from the device's configuration.
	 * @return The current {@link Locale} of the app.
	 */
	public static Locale getCurrentLocale() {
		// The locale comes from the application context, not from any activity, so it reflects the
		// application's resource configuration.
		Context context = ZTSApplication.getContext();
		// From API 24 a configuration holds a LocaleList and only its first entry is used; older
		// levels have only the single locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Retrieve the first available locale in the LocaleList
			return context.getResources().getConfiguration().getLocales().get(0);
		} else {
			// For API levels below N
			return context.getResources().getConfiguration().locale;
		}
	}

	/**
	 * Retrieves the value of a specified field from the given object.
	 * <p>
	 * This method uses reflection to get the value of a field by its name and returns it
	 * as the specified type. If the field does not exist or the type cast fails, it returns {@code null}.
	 *
	 * @param <T1>       the generic type of the object
	 * @param <T2>       the generic type of the field and the returned value
	 * @param object     the object containing the field
	 * @param fieldName  the name of the field to retrieve
	 * @param fieldType  the expected type of the field's value
	 * @return the value of the field as the specified type, or {@code null} if not found or invalid
	 */
	public static <T1, T2> T2 getFieldValue(T1 object, String fieldName, Class<T2> fieldType) {
		Field field = null;
		T2 result = null;

		try {
			// getField finds only public fields, inherited ones included; a private or protected
			// field leaves field null and the method returns null.
			field = object.getClass().getField(fieldName);
		} catch (NoSuchFieldException ignored) {
		}
		if (field != null)
		try {
			// field.get boxes primitives, so an int field needs Integer.class; int.class never
			// matches, cast throws ClassCastException, and null comes back.
			result = fieldType.cast(field.get(object));
		} catch (IllegalAccessException | ClassCastException ignored) {
		}
		return result;

	}

	/**
	 * Collects the declared fields of every visibility, first from type itself and then from each
	 * superclass up to Object. The fields are appended to the list that is passed in, so a
	 * non-empty list keeps its entries, and that same list is returned.
	 */
	public static List<Field> getAllFields(List<Field> fields, Class<?> type) {
		if (fields == null) {
			fields = new ArrayList<Field>();
		}
		fields.addAll(Arrays.asList(type.getDeclaredFields()));

		if (type.getSuperclass() != null) {
			getAllFields(fields, type.getSuperclass());
		}

		return fields;
	}

	public static String getURLEncodedString(String param) {
		String res = "";
		try {
			// Form encoding turns a space into '+' and escapes reserved characters, so "a b&c"
			// becomes "a+b%26c". If the encoding throws, the result stays "".
			res = URLEncoder.encode(param,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Maps HTTP status codes to fixed user messages. Any code not listed returns null, and
	 * handleNetTechnicalError then uses its generic text instead.
	 */
	public static String getHttpErrorMessage(int responseCode) {
		switch (responseCode) {
			case 400:
				// Bad request
				return "Connection error (400), please press the Send Report button!";
			case 401:
				// Unauthorized
				return "Authentication error, please press the Send Report button!";
			case 403:
				// Forbidden
				return "Access denied, please press the Send Report button!";
			case 404:
				// Page not found
				return "Server not found (404), please press the Send Report button!";
			case 408:
				// Request timeout
				return "Connection timeout. Check your internet.";
			case 409:
				// Conflict
				return "Request conflict (409). Please try again.";
			case 410:
				// Gone (Resource permanently removed)
				return "Content no longer available (410), please press the Send Report button!";
			case 429:
				// Too many requests
				return "Too many requests. Please wait a moment.";
			case 500:
				// Internal server error
				return "Server error (500). Please try again later if persist please press the Send Report button!";
			case 501:
				// Not implemented
				return "Server does not support this request (501), please press the Send Report button!";
			case 502:
				// Bad gateway
				return "Server unavailable (502). Please try again later.";
			case 503:
				// Service unavailable
				return "Server under maintenance (503). Please try again later.";
			case 504:
				// Gateway timeout
				return "Server timeout (504). Please try again later.";
			case 507:
				// Insufficient storage
				return "Server storage error (507), please press the Send Report button!";
			case 508:
				// Loop detected
				return "Server busy (508). Please try again later.";
			case 509:
				// Bandwidth limit exceeded
				return "Server traffic limit reached (509). Please try again later.";
			default:
				return null;
		}
	}

	/**
	 * Returns false when the response has no technical error, so the caller keeps handling it.
	 * Otherwise the error is logged and the method returns true, even when the activity is already
	 * finishing and no dialog is shown.
	 */
	public static boolean handleNetTechnicalError(Activity activity, ZTSHttp.ResponsePack response) {
		if (response.hasTechnicalError()){
			Log.e("NET ERROR", Lang.getString(R.string.ZTS_Warning) + " " + response.resultInternal + "\n" + response.result + "-" + response.resultData);
		} else {
			return false;
		}

		if (!isActivityAlive(activity)) return true;

		String message;
		String messageAboutTechnicalDetail = "";
		String chopped = "";
		String title;
		boolean reportVisible;

		title = tx("ZTS_Information");
		// A missing connection shows only the no-internet text with no report button. Every other
		// failure gets an HTTP-code message and a report button.
		if (response.hasInternetConnectionError()) {
			message = tx("ZTS_no_internet_connection");
			reportVisible = false;
		} else {
			// Only the part from the first "<!DOCTYPE html>" onward is kept for the report and the
			// web preview. Without that marker the whole response body is kept.
			int openDocStartTagIdx = response.resultData.indexOf("<!DOCTYPE html>");
			chopped = response.resultData;
			if (openDocStartTagIdx != -1) {
				chopped = chopped.substring(openDocStartTagIdx);
			}
			// The RuntimeException is never thrown; it is built only so that getStackTraceString
			// can record the call path that led here.
			messageAboutTechnicalDetail = getResponsePackError(response) + " stack:" + getResponsePackMessageEscaped(android.util.Log.getStackTraceString(new RuntimeException("a")));

			message = getHttpErrorMessage(response.resultResponseCode);
			// Codes that getHttpErrorMessage does not map give null, which falls through to this
			// generic message.
			if (Tools.isStrEmpty(message)) {
				message = "Something went wrong while connecting… 😕 \n";
			}

			reportVisible = true;
		}

		VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
		artDialog.txtMsg.setText(message);
		artDialog.txtTitle.setText(title);

		if (reportVisible) {
			// In DEV builds the Cancel button is reused to show the chopped server HTML in a web
			// dialog, for inspecting the raw response.
			if (ToolsForAndroid.isDEVVersion()) {
				artDialog.btCancel.setVisibility(View.VISIBLE);
				artDialog.btCancel.setText("Captcha1");
				String finalChopped = chopped;
				artDialog.btCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ZTSPacket.showWebDialog(activity, 0, null, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news), finalChopped);
					}
				});
			}
			String sendMe = messageAboutTechnicalDetail + "chopped:" + chopped;
			sendMe = getResponsePackMessageEscaped(sendMe);
			// The Send Report button stays labelled as loading until the public-IP lookup answers,
			// because the report subject carries that IP or its error text.
			artDialog.btNeutral.setText("(loading...)");
			artDialog.btNeutral.setVisibility(View.VISIBLE);
			String finalSendMe = sendMe;
			ToolsNet.getPublicIP(new ToolsNet.IPCallback() {
				@Override
				public void onResult(boolean error, String ipOrError, String errorMessage) {
					if (!error) {
						System.out.println("Public IP: " + ipOrError);
					} else {
						System.out.println("Error: " + errorMessage);
					}

					// The callback can arrive after the user has left. This checks isDestroyed as
					// well, which isActivityAlive does not, before touching the dialog.
					if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

					// The button is changed through runOnUiThread because the callback may run on
					// a thread other than the one that owns the dialog's views.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On failure ipOrError is still appended, so the subject then carries
							// whatever the lookup returned in that argument.
							String finalIpData = " i:" + ipOrError;
							artDialog.btNeutral.setText("Send Report");
							artDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									ZTSPacket.sendAnyEmail(activity, new String[]{"support@studio.example"},
											Defines.APP_PREFIX + " Net Exception report" + finalIpData, finalSendMe);
								}
							});
							artDialog.btNeutral.setVisibility(View.VISIBLE);
						}
					});
				}
			});

		} else {
			artDialog.btCancel.setVisibility(View.GONE);
		}
		artDialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				artDialog.cancel();
			}
		});
		artDialog.show();
		return true;
	}

	/**
	 * Builds the same warning text as the log line in handleNetTechnicalError, but passes it
	 * through the masking below before it can reach a report.
	 */
	private static String getResponsePackError(ZTSHttp.ResponsePack response) {
		return getResponsePackMessageEscaped(Lang.getString(R.string.ZTS_Warning) + " " + response.resultInternal + "\n" + response.result + "-" + response.resultData);
	}

	private static String getResponsePackMessageEscaped(String msg) {
		// Order matters. '&' and ".php" become commas before the pass= regex runs, so
		// "pass=abc&x=1" becomes "pass=abc,x=1" and then "pass=XXX,x=1", with the value ending at
		// the first comma. "h=-" is replaced before "h=" so that the longer key is matched first.
		return msg
				.replace("://www.gameserver.example/aos/", "(msg.replace,gameserver)")
				.replace("&", ",")
				.replace(".php", ",")
				.replaceAll("pass=[^,]+", "pass=XXX")
				.replace("h=-", "793675")
				.replace("h=", "99572")
				.replace("user=", "11235");
	}






	/**
	 * Applies the menu font from assets and then the fixed text colour from getTextColor.
	 */
	static public void setButtonOrTextFontAndColor(TextView textView) {
		setButtonOrTextFont(textView);
		textView.setTextColor(getTextColor());
	}

	public static void setButtonImage(Context context, ImageButton imageButton, String pictureName) {
		// Loads the picture from the assets under Defines.basePath, not from the drawable
		// resources.
		Drawable pictureDrawable = FileManager.getDrawable(context.getAssets(), Defines.basePath + pictureName);
		setButtonImage(imageButton, pictureDrawable);
	}

	public static void setButtonBgImage(Context context, ImageButton imageButton, String pictureName) {
		Drawable pictureDrawable = FileManager.getDrawable(context.getAssets(), Defines.basePath + pictureName);
		setButtonBgImage(imageButton, pictureDrawable);
	}

	public static void setButtonImage(ImageButton imageButton, Drawable icon) {
		imageButton.setImageDrawable(icon);
		// CENTER draws the icon at its own size without scaling, and adjustViewBounds lets the
		// button resize to the drawable's aspect ratio.
		imageButton.setScaleType(ImageView.ScaleType.CENTER);
		imageButton.setAdjustViewBounds(true);
	}

	public static int getDrawableIdByName(String resName) {
		int resId = ZTSApplication.getContext().getResources().getIdentifier(resName, "drawable", ZTSApplication.getContext().getPackageName());
		// getIdentifier returns 0 for a missing name; this maps it to -1, so callers test for -1,
		// not 0.
		return resId != 0 ? resId : -1;
	}

	public static void setButtonBgImage(ImageButton imageButton, Drawable icon) {
		imageButton.setBackground(icon);
	}

	public static void setButtonOrTextFont(TextView textView) {
		// A typeface is created from the assets on every call; setButtonFonts creates one and
		// shares it across the whole list.
		Typeface tf = FileManager.typefaceCreate(ZTSApplication.getContext().getAssets(), Defines.FONT_MENU);
		textView.setTypeface(tf);
	}

	static public void setButtonFontsAndColor(ArrayList<Button> buttons) {
		setButtonFonts(buttons);
		for (Button button : buttons) {
			button.setTextColor(getTextColor());
		}
	}

	static public int getTextColor(){
		return Color.BLACK;
	}

	public static void setButtonFonts(ArrayList<Button> buttons) {
		// Button font
		Typeface tf = FileManager.typefaceCreate(ZTSApplication.getContext().getAssets(), Defines.FONT_MENU);

		for (Button button : buttons) {
			button.setTypeface(tf);
		}
	}

	/**
	 * Hides the navigation and status bars of the given activity on its UI thread.
	 * @param activity Activity to hide NavBar.
	 */
	public static void hideSystemUI(Activity activity) {
		hideSystemUI(activity, false);
	}

	/**
	 * Enables fullscreen mode by hiding the navigation and status bars.
	 *
	 * @param activity The activity to apply fullscreen mode to.
	 * @param forGameScreensOnly Hide only on game screens ({@link GameForm} and {@link InventoryActivity}).
	 */
	public static void hideSystemUI(Activity activity, boolean forGameScreensOnly) {
		hideSystemUI(activity, activity.getWindow(), forGameScreensOnly, true);
	}

	public static void hideSystemUI(Activity activity, Window window, boolean forGameScreensOnly, boolean onUiThread) {
		// With forGameScreensOnly set, every activity except GameForm and InventoryActivity keeps
		// its system bars.
		if (forGameScreensOnly
				&& !(activity instanceof GameForm || activity instanceof InventoryActivity)
		) {
			return;
		}

		// A user setting turns hiding off entirely, so in that case no flags are changed on any
		// screen.
		if (Prefs.get(SettingsFragment.PREF_KEY_NO_HIDE_NAVIGATION_BAR, false)) {
			return;
		}

		// Pass false only when already on the UI thread. The flags must be set on the decor view
		// from the thread that owns it.
		if (onUiThread) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// IMMERSIVE_STICKY lets a swipe show the bars for a moment, after which they
					// hide again without another call here.
					window.getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_IMMERSIVE
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
									| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}
			});
		} else {
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
							| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Builds one report from the optional message and the stack trace. Either part may be null or
	 * empty, and both empty give an empty report.
	 */
	public static void runtimeCrashHandler(final Activity activityToParentDialog, final Activity activityToClose, final String message, final Exception e) {
		String completeMessage = "";
		if (!ZTSPacket.isStrEmpty(message)) {
			completeMessage += "\n" + message;
		}
		if (e != null) {
			completeMessage += "\n" + android.util.Log.getStackTraceString(e);
		}

		// With no activity to host a dialog the report is only saved to a file and activityToClose
		// is finished straight away.
		if (activityToParentDialog == null) {
			// no dialog parent: save the report to a file
			ZTSPacket.ErrorReporter.saveAsFile(completeMessage);
			finishActivity(activityToClose);
		} else {
			final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activityToParentDialog);
			artDialog.txtTitle.setText(R.string.ZTS_Warning);
			String dialogMessage = Lang.getString(R.string.crash_hnd_msg) + "\n" + completeMessage;
			artDialog.txtMsg.setText(dialogMessage);
			artDialog.btCancel.setVisibility(View.GONE);
			artDialog.btNeutral.setText("Send");
			artDialog.btNeutral.setVisibility(View.VISIBLE);
			final String messageToSend = completeMessage;
			// Send does not dismiss this dialog. After the e-mail intent it opens a second dialog
			// whose OK finishes activityToClose, unless that activity is already finishing.
			artDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ZTSPacket.sendAnyEmail(activityToParentDialog, new String[]{"support@studio.example"}, Defines.APP_PREFIX + " Exception handled", messageToSend);

					if (!isActivityAlive(activityToClose)) return;

					// show close app dialog
					final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activityToParentDialog);
					artDialog.txtTitle.setText(R.string.ZTS_Warning);
					artDialog.txtMsg.setText(Lang.getString(R.string.crash_hnd_close_msg));
					artDialog.btCancel.setVisibility(View.GONE);
					artDialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							artDialog.cancel();
							finishActivity(activityToClose);
						}
					});
					artDialog.show();

				}
			});
			// OK closes the activity without sending anything.
			artDialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					artDialog.cancel();
					finishActivity(activityToClose);
				}
			});
			artDialog.show();
		}
	}













	/**
	 * Converts the icon to grayscale.
	 *
	 * @param drawable The icon to be converted.
	 * @return The converted icon in grayscale.
	 */
	public static Drawable convertToGrayscale(Drawable drawable) {
		// Create a ColorMatrix that sets saturation to 0 (grayscale)
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation 0 maps every colour to its luminance, giving a grey icon that keeps its
		// alpha.
		colorMatrix.setSaturation(0);

		// Create a ColorMatrixColorFilter from the ColorMatrix
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

		// Mutate the drawable to make it safe to apply the color filter
		Drawable mutableDrawable = drawable.mutate();

		// Apply the color filter to the drawable
		mutableDrawable.setColorFilter(colorFilter);

		return mutableDrawable;
	}

	public static String capitalize(String text) {
		// Null passes through unchanged. Any other value must hold at least one character, because
		// substring(0, 1) needs one.
		if (text == null) return text;
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/**
	 * Alive means non-null and not finishing. A destroyed activity that never reported finishing
	 * still counts as alive here.
	 */
	public static boolean isActivityAlive(Activity activity) {
		boolean res = activity != null;
		if (res) {
			res = !activity.isFinishing();
		}
		return res;
	}

	public static boolean isActivityOfFragmentAlive(DialogFragment fragment) {
		boolean res = fragment != null;
		if (res) {
			res = isActivityAlive(fragment.getActivity());
		}
		return res;
	}

	/**
	 * Safe to call with null or an activity that is already finishing; in those cases nothing
	 * happens.
	 */
	public static void finishActivity(Activity activity) {
		if (isActivityAlive(activity)) {
			activity.finish();
		}
	}

	/**
	 * Defines.getTargetLocale decides the language; when it is null the context is returned as it
	 * is. Failures are appended to MainMenu.throwAnyException, and the original context is
	 * returned.
	 */
	public static Context constrainConfigurationLocale(Context context) {
		String localeStr = Defines.getTargetLocale();
		if (localeStr != null) {
			try {
				return constrainConfigurationLocale(context, localeStr);
			} catch (Exception e) {
				MainMenu.throwAnyException.append("Locale set exception1:" + android.util.Log.getStackTraceString(e));
			}
		}
		return context;
	}

	/**
	 * Same flow as the Context overload, but for a Configuration, with its own label in the
	 * exception text.
	 */
	public static Configuration constrainConfigurationLocale(Configuration pConfiguration) {
		String localeStr = Defines.getTargetLocale();
		if (localeStr != null){
			try {
				return constrainConfigurationLocale(pConfiguration, localeStr);
			} catch (Exception e) {
				MainMenu.throwAnyException.append("Locale set exception2:" + android.util.Log.getStackTraceString(e));
			}
		}
		return pConfiguration;
	}

	/**
	 * Kills the application process after ruining the resource terrains of {@link GameForm}.
	 */
	public static void killApplication() {
		// The GameForm cleanup runs first because exit(0) ends the process and nothing after it
		// runs.
		GameForm.ruinResourceTerrains();
		Runtime.getRuntime().exit(0);
	}

	/**
	 * Starts the launch activity of the app in a new task and then kills the current process.
	 * Without a context it only kills the application.
	 */
	public static void killApplicationAndRestart() {
		// Get the current context
		Context context = ZTSApplication.getContext();

		// If the context is null, fallback to killing the application
		if (context == null) {
			killApplication();
		} else {
			// Create a task to restart the activity
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// makeRestartActivityTask gives an intent that starts the launch activity as the root
			// of a new, cleared task. startActivity asks for it before the process is killed.
			ComponentName componentName = i.getComponent();
			Intent mainIntent = Intent.makeRestartActivityTask(componentName);
			context.startActivity(mainIntent);

			// Kill the current process
			killApplication();
		}
	}


	/**
	 * When the activity's nav bar is hidden, makes the dialog not focusable and hides its system bars too.
	 * Call before showing the dialog, then pass the result to {@link Tools#dialogHideNavPostShow(Dialog, boolean)}.
	 */
	public static boolean dialogHideNavPreShow(Activity activity, Dialog dlg) {
		// check if nav bar hidden currently
		View nView = activity.getWindow().getDecorView();
		// Only the hide-navigation bit is tested. An activity that hides only the status bar
		// counts as not hidden, and the dialog is left as it is.
		boolean isHidden = (nView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		if (isHidden) {
			// hide for user immediately
			dlg.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			);
			dlg.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		return isHidden;
	}

	/**
	 * See {@link Tools#dialogHideNavPreShow(Activity, Dialog)}
	 */
	public static void dialogHideNavPostShow(Dialog dlg, boolean isHidden) {
		if (isHidden) {
			// Make the dialog focusable again after it is on the screen
			dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	// String.format that returns the format itself when formatting fails
	public static String stringFormat(String format, String param1) {
		// Each overload returns the format string unchanged when formatting throws. For example,
		// "%d items" with the String "5" fails the %d conversion and comes back as "%d items".
		String result = format;
		try {
			result = String.format(format, param1);
		} catch (Exception e) {
		}
		return result;
	}

	public static String stringFormat(String format, String param1, String param2) {
		String result = format;
		try {
			result = String.format(format, param1, param2);
		} catch (Exception e) {
		}
		return result;
	}

	public static String stringFormat(String format, String param1, String param2, String param3) {
		String result = format;
		try {
			result = String.format(format, param1, param2, param3);
		} catch (Exception e) {
		}
		return result;
	}

	public static String stringFormat(String format, float param1) {
		String result = format;
		try {
			result = String.format(format, param1);
		} catch (Exception e) {
		}
		return result;
	}

	public static String stringFormat(String format, long param1) {
		String result = format;
		try {
			result = String.format(format, param1);
		} catch (Exception e) {
		}
		return result;
	}

	public static String stringFormat(String format, String param1, Integer param2) {
		String result = format;
		try {
			result = String.format(format, param1, param2);
		} catch (Exception e) {
		}
		return result;
	}


	/**
	 * Two passes: first count the values to keep, then copy them, so the array is sized exactly.
	 * Every occurrence is removed: {1,2,1,3} without 1 gives {2,3}.
	 */
	public static int[] arrayRemoveItem(int[] initialArray, int removeValue) {
		int countIncluded = 0;
		for (int unit : initialArray) {
			if(unit != removeValue) {
				countIncluded++;
			}
		}
		int[] resultArray = new int[countIncluded];
		int idx = 0;
		for (int unit : initialArray) {
			if(unit != removeValue) {
				resultArray[idx] = unit;
				idx++;
			}
		}
		return resultArray;
	}

	public static ArrayList<Integer> arrayToArrayList(int[] initialArray) {
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		// Null and empty arrays both give an empty list, never null.
		if (initialArray != null && initialArray.length > 0) {
			for (int i : initialArray) {
				arrayList.add(i);
			}
		}
		return arrayList;
	}


	/**
	 * String to int with default value.
	 * @param number string to parse
	 * @param defaultValue default value returned in case parse fail
	 * @return parsed int or default value
	 */
	public static int stringToInt(String number, int defaultValue) {
		try {
			// No trimming is done, so " 12" gives the default. Null also gives the default,
			// because Integer.valueOf(null) throws NumberFormatException.
			return Integer.valueOf(number);
		}
		catch (final NumberFormatException e) {
			return defaultValue;
		}
	}


	//** get language string of our root folder */
	static public int getTextID(String name){
		// Returns 0 for an empty name or when no string resource matches, so callers test for 0.
		if (ZTSPacket.isStrEmpty(name)) return 0;
		Context context = ZTSApplication.getContext();
		int rid = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (rid == 0) {
			// in case of lower case start char problems
			name = name.toLowerCase();
        	rid = context.getResources().getIdentifier(name, "string", context.getPackageName());
		}
		return rid;
	}

	//** Text to */
	public static String tx(String name){
		// Short form of getTextFromStringID. A missing name gives "notfound:" followed by the
		// name, not null.
		return getTextFromStringID(name);
	}

	public static String getTextFromStringID(String name) {
		return getTextFromStringID(name, "notfound:" + name);
	}

	public static String getTextFromStringID(String name, String defaultText) {
		// mod check first
		if (FileManager.isModded()) {
			String modded = FileManager.findTextInXMLStringFile(name);
			if (!ZTSPacket.isStrEmpty(modded)) {
				return modded;
			}
		}
		int restextId = getTextID(name);

		// Any id above 0 is a resource id from getTextID; 0 means nothing was found, and then
		// defaultText is returned.
		if (restextId > 0) {
			return Lang.getString(restextId);
		} else {
			return defaultText;
		}
	}












	/**
	 * Every element is followed by "-", so {a, b} gives "a-b-". An empty array gives "" and null
	 * gives "empty"; the other logArray and logIntArray overloads follow the same rules.
	 */
	public static <T> String logArray(T[] arr){
		String res = "";
		if (arr != null) {
			for (T test : arr) {
				res += test + "-";
			}
		} else {
			res = "empty";
		}
		return res;
	}

	public static <T> String logArray(ArrayList<T> arr){
		String res = "";
		if (arr != null) {
			for (T test : arr) {
				res += test + "-";
			}
		} else {
			res = "empty";
		}
		return res;
	}

	public static String logIntArray(int[] arr) {
		String res = "";
		if (arr != null) {
			for (int test : arr) {
				res += test + "-";
			}
		} else {
			res = "empty";
		}
		return res;
	}

	public static String logIntArray(Integer[] arr) {
		String res = "";

		if (arr != null) {
			for (Integer test : arr) {
				res += test + "-";
			}
		} else {
			res = "empty";
		}
		return res;
	}



	// Reads an XML file with SAX from the mod folder or the assets
	static void xmlReadFromFile(String path, String fileName, ContentHandler contentHandler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = null;
			try {
				parser = factory.newSAXParser();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			XMLReader xmlreader = parser.getXMLReader();
			// Do not resolve external entities
			try {
				// Switching off external general and parameter entities stops the parser from
				// loading outside resources named in the document. A parser that rejects these
				// features keeps its defaults.
				xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			xmlreader.setContentHandler(contentHandler);

			BufferedInputStream bis;

			// The source is picked in this order: a mod directory on disk, then a mod folder
			// reached by URI, then the app's assets. The same relative path is used in all three.
			if (FileManager.isModdedByPath()) {
				bis = new BufferedInputStream(ZTSPacket.Files.getBufferedInputStreamOfFile(FileManager.getModDir() + "/" + path));
			}

			// Read from the mod URI folder or from the assets
			else if (FileManager.isModdedByURI()) {
				bis = FileManager.getBufferedInputStreamFromModUri(path);
				// A file missing from the URI mod folder is turned into an IOException, caught
				// below, and the parse is skipped.
				if (bis == null) {
					throw new IOException("File not found in modded URI folder: " + path);
				}
			} else {
				bis = new BufferedInputStream(ZTSApplication.getContext().getAssets().open(path));
			}

			xmlreader.parse(new InputSource(bis));
		} catch (SAXException | IOException e) {
				e.printStackTrace();
		}
	}

	//random not seeded
	public static int getRandomItemOfSize0Based(int size) {
		// Math.random is in [0, 1), so for size 5 the product is in [0, 5) and the cast gives 0 to
		// 4. Size 0 always gives 0.
		return (int)(Math.random() * size);
	}

	/**
	 * Get elapsed time from start time since Epoch to now, for admin users only.
	 * @param context context
	 * @param startTime start time since Epoch
	 * @return  human-readable string for debug purpose in seconds
	 */
	public static String elapsedTime(Context context, long startTime) {
		// Non-admin users get "", so timing text appears only for admins.
		if (AccountFragment.isUserAdmin(context)) {
			long difference = System.currentTimeMillis() - startTime;
			// Integer division cuts off to whole seconds: 2500 ms gives " dT:2".
			difference /= 1000;
			return " dT:" + difference;
		} else return "";
	}

	/**
	 * Elapsed time since the previous call; resets the measure start time.
	 * @return see {@link #elapsedTime(Context, long)}
	 */
	public static String elapsedTimeSinceLastCall() {
		String res = elapsedTime(ZTSApplication.getContext(), timeMeasureStartTime);
		// Resets the shared start time even when the result was empty for a non-admin, so the next
		// call measures from here.
		timeMeasureStartTime = System.currentTimeMillis();
		return res;
	}

	/**
	 * Logs the message with the elapsed time since the previous call.
	 * @param message message to log
	 */
	public static void logElapsedTimeSinceLastCall(String message) {
		// Logs only when Defines.isL() is true. When it is false the start time is not reset
		// either, because elapsedTimeSinceLastCall is not reached.
		if (Defines.isL()) {
			Defines.loge("TIME", message + " deltaT:" + elapsedTimeSinceLastCall() + " ts:" + System.currentTimeMillis());
		}
	}

	/**
	 * Round to the given number of digits after comma.
	 * @param value value to round
	 * @param afterComma digits after comma
	 * @return rounded value
	 */
	public static float round(float value, int afterComma) {
		// For round(3.14159f, 2): power is 100, 314.159 rounds to 314, and 314 / 100f gives 3.14.
		// A negative afterComma makes power 0 after the int cast.
		float power = (int)Math.pow(10, afterComma);
		return Math.round(value * power) / power;
	}

	/**
	 * Return substring of string or null safe
	 * @param str string
	 * @param maxLength max allowed length
	 * @return null safe str[:len]
	 */
	public static String strToLength(String str, int maxLength) {
		// Cuts to at most maxLength characters: ("hello", 3) gives "hel", and ("hi", 3) gives
		// "hi".
		return str == null ? null : str.substring(0, Math.min(maxLength, str.length()));
	}

	/**
	 * Same as {@link ZTSPacket#cmpString(String, String)}.
	 * @param a first string
	 * @param b second string
	 * @return true when the strings match
	 */
	public static boolean cmpString(String a, String b) {
		return ZTSPacket.cmpString(a, b);
	}

	/**
	 * Compares the string with the empty string using {@link #cmpString(String, String)}.
	 * @param str string to test
	 * @return true when the string counts as empty
	 */
	public static boolean isStrEmpty(String str) {
		// Whatever cmpString counts as equal to "" counts as empty here.
		return cmpString(str, "");
	}


	/**
	 * Keeps the order and duplicates of items. filterSetBySet below drops duplicates and gives no
	 * fixed order.
	 */
	public static ArrayList<Integer> filterArrayListByArrayList(Collection<Integer> items, Collection<Integer> allowedItems) {
		ArrayList<Integer> newArrayListItems = new ArrayList<>();
		for (Integer item : items) {
			if (allowedItems.contains(item)) {
				newArrayListItems.add(item);
			}
		}
		return newArrayListItems;
	}

	public static Set<Integer> filterSetBySet(Collection<Integer> items, Collection<Integer> allowedItems) {
		Set<Integer> newArrayListItems = new HashSet<>();
		for (Integer item : items) {
			if (allowedItems.contains(item)) {
				newArrayListItems.add(item);
			}
		}
		return newArrayListItems;
	}


	public static Boolean arraysHaveCommonElement(List<String> lst1, List<String> lst2) {
		// Every pair is compared with cmpString, so the cost grows with the product of the two
		// list sizes. Returns on the first match.
		for (String item1 : lst1) {
			for (String item2 : lst2) {
				if (Tools.cmpString(item1, item2)) return true;
			}
		}
		return false;
	}




	/**
	 * Method to constrain Context with locale configuration
	 * @param context context to constrained
	 * @param language locale configuration as string. e.g. "en"
	 * @return constrained context
	 */
	public static Context constrainConfigurationLocale (Context context, String language) {
		// Below API 25 the configuration taken from the resources is changed in place and the
		// original context is returned. From API 25 a copy is changed and wrapped in a new context
		// by createConfigurationContext.
		Configuration configuration = context.getResources().getConfiguration();
		configuration = constrainConfigurationLocale(configuration, language);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			context = context.createConfigurationContext(configuration);
		}
		return context;
	}

	/**
	 * Method to constrain Configuration with locale
	 * @param configuration configuration to constrain
	 * @param language locale language as string. e.g. "en"
	 * @return constrained configuration
	 */
	public static Configuration constrainConfigurationLocale (Configuration configuration, String language) {
		// The copy is made only from API 25. On API 24 setLocales changes the configuration object
		// that was passed in.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			configuration = new Configuration(configuration);
		}

		// Only a language is set, with no country: "de" gives a locale with empty country and
		// variant.
		Locale locale = new Locale(language);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			configuration.setLocales(new LocaleList(locale));
		} else {
			//setting locale to a Context will lead to reset resources cache and issue onConfigurationChanged. Avoid triggering it if possible
			if ((configuration.locale == null || locale.getLanguage() == null) || configuration == null || configuration.locale == null || !locale.getLanguage().contentEquals(configuration.locale.getLanguage())) {
				configuration.setLocale(locale);
			}
		}

		return configuration;
	}








	public static boolean isNumeric(String str){
		if (str == null) {
			return false;
		}
		try
		{
			// Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3" and
			// "NaN", so all of these count as numeric.
			Double.parseDouble(str);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}

	public static boolean isInteger(String str){
		if (str == null) {
			return false;
		}
		try
		{
			// Decimals and values outside int range fail: "12.0" and "2147483648" both give false.
			Integer.parseInt(str);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}





	/**
	 * Depth-first. A child is tested before its own descendants, and a ViewGroup that matches the
	 * type is added and then searched as well.
	 */
	public static <T extends View> ArrayList<T> getAllViewsOfType(ViewGroup viewGroup, Class<T> classType) {
		ArrayList<T> nlInputs = new ArrayList<T>();
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View nlChild = viewGroup.getChildAt(i);
			if (classType.isInstance(nlChild)) {
				nlInputs.add(classType.cast(nlChild));
			}
			if (nlChild instanceof ViewGroup) {
				nlInputs.addAll(getAllViewsOfType((ViewGroup) nlChild, classType));
			}
		}

		return nlInputs;
	}


	public static boolean isFloatInteger(float value) {
		// The float remainder is 0 only for whole values: 3.0f gives true, 3.5f gives false.
		return value % 1 == 0;
	}



	public static String makeSpecNiceReadable(String str) {
		String str11 = str;
		str11 = str11.toLowerCase();
		str11 = str11.replace("_", " ");
		str11.substring(0, 1).toUpperCase();
		str11.substring(1);
		// For example "HEAVY_TANK" becomes "heavy tank" and then "Heavy tank". The input needs at
		// least one character.
		str11 = str11.substring(0, 1).toUpperCase() + str11.substring(1);
		return str11;
	}
	
	
	
	public static String cleanStringTrailLeadCommas(String initialStr) {
		// Strips runs of commas and whitespace from both ends only: " ,a, b,, " gives "a, b", and
		// inner commas stay.
		return (initialStr == null) ? null : initialStr.replaceAll("^[,\\s]+|[,\\s]+$", "");
	}


	/**
	 * Returns the name of the file located at the given URI.
	 * The method extracts the filename from the URI by attempting to query the ContentResolver
	 * for the display name (typically the filename) if the URI scheme is "content".
	 * If that fails, it falls back to the last segment of the URI path.
	 *
	 * @param uri The URI of the file.
	 * @return The name of the file, or null if it cannot be determined.
	 */
	public static String getFileNameFromUri(Uri uri) {
		Context context = ZTSApplication.getContext();
		String result = null;
		// Only content URIs are asked for a display name. Any other scheme, a missing cursor or a
		// missing column falls back to the last path segment.
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (nameIndex >= 0) {
						result = cursor.getString(nameIndex);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (result == null) {
			result = uri.getLastPathSegment();
			// getLastPathSegment decodes escapes, so an encoded segment such as "mods%2Ffile.xml"
			// comes back as "mods/file.xml" and is cut to "file.xml".
			if (result != null && result.contains("/")) {
				result = result.substring(result.lastIndexOf('/') + 1);
			}
		}
		return result;
	}



	/**
	 * Converts a list of strings to a comma-delimited string.
	 *
	 * @param colors The list of color strings.
	 * @return A comma-delimited string of color strings.
	 */
	public static String listToDelimited(List<String> colors) {
		if (colors == null || colors.isEmpty()) {
			return "";
		}

		StringBuilder delimitedColorsBuilder = new StringBuilder();

		// Elements are joined with no spaces: ["red", "blue"] gives "red,blue". Null and empty
		// lists both give "".
		for (int i = 0; i < colors.size(); i++) {
			delimitedColorsBuilder.append(colors.get(i));
			// Add a comma after each element, except the last one
			if (i < colors.size() - 1) {
				delimitedColorsBuilder.append(",");
			}
		}

		return delimitedColorsBuilder.toString();
	}


	/**
	 * Validates a filename using a single regular expression.
	 * @param fullPath Full path on source file.
	 * @return True if the filename is valid, otherwise false.
	 */
	public static boolean isValidFilename(String fullPath) {
		if (fullPath == null || fullPath.isEmpty()) {
			return false;
		}
		// Extract the filename from the full path
		String filename = fullPath.substring(fullPath.lastIndexOf('/') + 1);

		// Regex to match valid filename
		// ^[a-z0-9_]+: One or more occurrences of lowercase letters, numbers, or underscores before the extension.
		// \.: A literal period.
		// [a-z0-9]+$: One or more occurrences of lowercase letters or numbers after the period.
		String regex = "^[a-z0-9_]+\\.[a-z0-9]+$";
		// Exactly one dot and only lowercase letters, digits and underscores: "my_icon.png"
		// passes, while "Icon.png" and "a.b.png" fail.
		return filename.matches(regex);
	}

	/**
	 * Converts a comma-delimited string of color names into a list of trimmed color strings.
	 *
	 * @param delimitedColors The comma-delimited string of color names.
	 * @param excludeValue Value to leave out of the result, or null.
	 * @return A list of the non-empty trimmed elements.
	 */
	public static ArrayList<String> commaDelimitedToArrayList(String delimitedColors, String excludeValue) {
		ArrayList<String> result = new ArrayList<>();

		if (delimitedColors == null || delimitedColors.trim().isEmpty()) {
			return result;
		}

		String[] parts = delimitedColors.split(",");
		for (String part : parts) {
			String trimmedPart = part.trim();
			// Blank parts are skipped and duplicates kept: " red, ,blue ,red" with excludeValue
			// "blue" gives ["red", "red"].
			if (!trimmedPart.isEmpty() && (excludeValue == null || !trimmedPart.equals(excludeValue))) {
				result.add(trimmedPart);
			}
		}
		return result;
	}

	public static void darkModeTurnoff(Activity activity) {
	}


	/**
	 * Returns the text unchanged.
	 * @param defString text to use
	 * @return the same text
	 */
	public static String localeSafeText(String defString) {
		return defString;
	}

	public static class AesEncryptionHelper {

		// Converting the key into a 16-byte array key for AES128
		private static byte[] getKey(String key) {
			// The key bytes are cut to 16 or padded with zero bytes up to 16, so "abc" becomes its
			// 3 bytes followed by 13 zeros. getBytes uses the platform default charset.
			return Arrays.copyOf(key.getBytes(), 16); // Ensure 16-byte length
		}

		// Method for encrypting text
		public static String encrypt(String plainText, String rawKey) throws Exception {
			byte[] key = getKey(rawKey);

			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			// The same key string and the same transformation must be used in decrypt. Every error
			// from the cipher or the encoding is passed to the caller as a checked exception.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] encryptedBytes = cipher.doFinal(plainText.getBytes("UTF-8"));
			// The output is Base64 without line breaks, which is what decrypt expects with
			// NO_WRAP.
			return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
		}

		// Method for decrypting text
		public static String decrypt(String encryptedText, String rawKey) throws Exception {
			byte[] key = getKey(rawKey);

			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			byte[] decodedBytes = Base64.decode(encryptedText, Base64.NO_WRAP);
			// doFinal strips the PKCS5 padding and then checks it. Input that was not made by
			// encrypt with the same key usually makes it throw instead of returning text.
			byte[] decryptedBytes = cipher.doFinal(decodedBytes);
			return new String(decryptedBytes, "UTF-8");
		}
	}


}
