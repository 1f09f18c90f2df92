/*
 * Asks a game server whether creating a game, joining one or taking a turn may go ahead, and hands
 * the parsed answer to a listener. netGameUploadPrecheck builds a GET query from the logged player
 * id, the mode, the version, the multiplayer flag, the URL-encoded game id and the hash from getH.
 * The HTTP callback then parses the reply text into an EResult. If showDialog is set and the
 * result is not OK, it shows a one-button dialog before calling the listener. getDeviceID is
 * separate and returns the Android ID, or a fallback built from build-property lengths.
 */
package com.tellevan.strategylibrary.server;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GameUploadManager {
	
	  // hash of the first signing certificate of the app, sent to the server for verification
	  public static String getH() 
	    {
		  Context context=ZTSApplication.getContext();	
		    
		  try {	    	
		    		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		    		// The certificate text is URL-encoded before String.hashCode is applied, so
		    		// the value sent is the decimal hash of the encoded form and may start with a
		    		// minus sign.
		    		String sCheck = URLEncoder.encode(info.signatures[0].toCharsString(), "UTF-8");		    			    			
		    		return String.valueOf(sCheck.hashCode());		    			
		    } catch (PackageManager.NameNotFoundException e) {
		    	Log.e("AOS TERMINATE","hashget NameNotFoundException");
		    	throw new RuntimeException("AOS TERMINATE - hashget NameNotFoundException");
		    } catch (UnsupportedEncodingException e) {
		    	Log.e("AOS TERMINATE","hashget UnsupportedEncodingException");
		    	throw new RuntimeException("AOS TERMINATE - hashget UnsupportedEncodingException");
		    }
	    }
	
	
	    
	  /**
	   * The constant names are sent verbatim as the op query parameter.
	   */
	  public enum EMode
	  {
		  JOIN,
		  CREATE,
		  TAKETURN
	  }
	  
	  
	  /**
	   * Called once per finished check from the HTTP callback, unless
	   * Tools.handleNetTechnicalError reported a technical failure first.
	   */
	  public interface OnPrecheckArrivedListener
	  {
		void onPrecheckArrived(final EResult result);  
	  }
	  
	  static class ResultHolder
	  {
		  EResult result;
		  
		  public ResultHolder(EResult result)
		  {
			  this.result = result;
		  }
	  }
	  
	  /**
	   * The server's reply must match one of these names exactly, including case; any other text
	   * becomes INVALID_RETURN.
	   */
	  public enum EResult
	  {
		  CHECK_INTERRUPTED,
		  INVALID_RETURN,
		  OK,
		  INVALID_PARAM,
		  JOIN_FAIL_NO_FRIEND,
		  JOIN_FAIL_CREATOR_BANNED_YOU,
		  CREATE_FAIL_YOU_HAVE_NO_FRIENDS,
		  VERSION_DIFF,
		  USER_BANNED,
		  HCHECK_ERROR
	  }
	  
	  
public static void netGameUploadPrecheck(final Activity activity, String gameID, EMode mode, int versionFrom, boolean isMultiplayer, final boolean showDialog, final OnPrecheckArrivedListener listener)
{
	
	// Stays empty when gameID is null, so the query then carries an empty gameid parameter; an
	// encoding failure returns silently without calling the listener.
	String encodedGameID="";	
	try {
		if (gameID!=null)
			encodedGameID = URLEncoder.encode(gameID,"UTF-8");
	} catch (UnsupportedEncodingException e1) {
		e1.printStackTrace();
		return;
	}	
	
		String usID=AccountDataHandler.getLoggedPlayerGlobalID();
		
		// Only gameID is URL-encoded; the player id and the other values are appended as they are,
		// and friend is sent as Y or N.
		String request = Defines.URL_SAVE_GAME_PRECHECK + "?project="+Defines.APP_PREFIX;
			request+="&us=" + usID;	
			request+="&op=" + mode.toString();
			request+="&ver=" + versionFrom;
			request+="&friend=" + (isMultiplayer ? 'Y' : 'N');
			request+="&gameid=" + encodedGameID;
			request+="&h=" + getH();
		
		new ZTSHttp.httpGet(request, new ZTSHttp.OnHttpFinishedListener() {
			
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack response) {
				// A true return means a technical error has already been handled, so the callback
				// exits and the listener is never called.
				boolean b = Tools.handleNetTechnicalError(activity, response);
				if (b) return;
				
				EResult result;
				
				try
				{
				// valueOf throws on null or unknown text, such as a lowercase "ok", and the catch
				// maps that to INVALID_RETURN.
				result = EResult.valueOf(response.result);
				}
				catch(Exception e)
				{
					result = EResult.INVALID_RETURN;
				}
				if (showDialog)
				{
					b = (result == EResult.OK);
					String errorMsg="";
					
					// OK has no case here and leaves errorMsg empty, but the dialog below appears
					// only when b is false.
					switch (result) {
					case INVALID_PARAM: errorMsg = Lang.getString(R.string.game_save_check_INVALID_PARAM); break;
					case INVALID_RETURN: errorMsg = Lang.getString(R.string.game_save_check_INVALID_RETURN) + ":" + response.result; break;
					case JOIN_FAIL_CREATOR_BANNED_YOU: errorMsg = Lang.getString(R.string.game_save_check_JOIN_FAIL_CREATOR_BANNED_YOU); break;
					case JOIN_FAIL_NO_FRIEND: errorMsg = Lang.getString(R.string.game_save_check_JOIN_FAIL_NO_FRIEND); break;
					case USER_BANNED: errorMsg = Lang.getString(R.string.game_save_check_USER_BANNED); break;
					case VERSION_DIFF: errorMsg = Lang.getString(R.string.game_save_check_VERSION_DIFF); break;
					case CHECK_INTERRUPTED: errorMsg = Lang.getString(R.string.game_save_check_VERSION_DIFF); break;
					case CREATE_FAIL_YOU_HAVE_NO_FRIENDS: errorMsg = Lang.getString(R.string.game_save_check_CREATE_FAIL_YOU_HAVE_NO_FRIENDS); break;
					case HCHECK_ERROR: errorMsg = Lang.getString(R.string.game_save_check_HCHECK_ERROR); break;
					}
													
					
					// The dialog offers only OK and cannot be cancelled otherwise, and it does not
					// block, so the listener is called right away rather than after the user
					// closes it.
					if (!b) 
					{
						
						final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
						
						dialog.txtTitle.setText(R.string.ZTS_Information);
						dialog.txtMsg.setText(errorMsg);
						
						dialog.btCancel.setVisibility(View.GONE);
						
						dialog.setCancelable(false);
						
						dialog.btOK.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});
						
						dialog.show();
					}								
				}				
				// Reached for every parsed result, OK or not, whether or not a dialog was shown.
				listener.onPrecheckArrived(result);
			}
		}).execute(new String[]{""});
	
}

public static String getDeviceID() {
    // The secure Android ID is used as it is unless it is null or "0".
    String ANDROID_ID = Settings.Secure.getString(ZTSApplication.getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
    // fallback id built from device build properties
    if (ANDROID_ID==null || "0".equals(ANDROID_ID)) {
    	// The fallback is "35", then one digit per build property (its string length mod 10) in
    	// this fixed order, then "x". For example, a 7-character BOARD and a 12-character BRAND
    	// contribute "72", so devices whose property lengths match get the same ID.
    	ANDROID_ID="35" + 

				Build.BOARD.length()%10+ 

				Build.BRAND.length()%10 + 

				Build.CPU_ABI.length()%10 +

				Build.DEVICE.length()%10 + 

				Build.DISPLAY.length()%10 + 

				Build.HOST.length()%10 + 

				Build.ID.length()%10 + 

				Build.MANUFACTURER.length()%10 + 

				Build.MODEL.length()%10 + 

				Build.PRODUCT.length()%10 + 

				Build.TAGS.length()%10 + 

				Build.TYPE.length()%10 + 

				Build.USER.length()%10 +
				"x"; 

    }
    
    return ANDROID_ID;
}

}
