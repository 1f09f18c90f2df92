/*
 * Builds the donation screen, whose three buttons open a donation web page, compose an email to
 * the developer, or fetch gifts that are waiting for the logged-in player. The gift path checks
 * network and login first and shows a one-button information dialog if either check fails.
 * Otherwise it runs netGifts off the UI thread: doInBackground fetches and parses a JSON reply
 * into a NetGiftsResult, and onPostExecute adds any gems to the stored account data and reports
 * the outcome in a dialog. Login state comes from AccountFragment's static lookups, which return a
 * null global ID when nobody is logged in.
 */
package com.tellevan.strategylibrary;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.library.zts.ZTSPacket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class DonateFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.donate, container, false);
		
		// Donating needs no login; the button only hands Defines.URL_DONATELINK to
		// ZTSPacket.showWebUrl.
		Button btDonate = (Button) rootView.findViewById(R.id.btDonate);
		btDonate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(), Defines.URL_DONATELINK);
			}
		});
		
		Button btDonateEmail = (Button) rootView.findViewById(R.id.btDonateEmail);
		btDonateEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userId = AccountFragment.getLoggedPlayerGlobalID(getActivity());
				String userName = AccountFragment.getLoggedPlayerName(getActivity());
				// The email is composed only when a global ID exists. Its subject carries the app
				// prefix, the player's name and the ID, and its body is a template the user fills
				// in before sending.
				if (userId != null) {
					String text = Defines.APP_PREFIX;
					text += " DONATION! from  "+userName+"("+userId+")";
					String text_mail = "Hello developer! \n\n"+
											"I gave you donation:\n"+
											"<Please write here the sender name you used to donate>\n"+
											"please send me the gift for it\n\n"+
											"Thanks!\n";
					ZTSPacket.sendAnyEmail(getActivity(),new String[]{Defines.EMAIL_ZTS}, text, text_mail);
				} else {
					msgNotLogged();
				}
			}
		});
		
		Button btDonateGift = (Button) rootView.findViewById(R.id.btDonateGift);
		btDonateGift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// msg stays 0 when both checks pass; otherwise it holds the string resource shown
				// instead of starting the request. The network check runs first, so a user who is
				// offline and logged out sees the network message. When msg is 0, netGifts runs
				// with the user ID as its only parameter.
				int msg = 0;
				final String UserId = AccountFragment.getLoggedPlayerGlobalID(getActivity());
				if (!ZTSPacket.isInternetConnected(getActivity(), false))
					msg = R.string.account_fail_net_precheck_error;
				else
				if (UserId == null)
					msg = R.string.account_logged_none;
				
				if (msg != 0) {
					final VisualPack.ArtDialog dialog = new VisualPack.ArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(msg);
					
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View v) {
				            dialog.cancel();
				        }
				    });

					dialog.show();
				} else
					new netGifts(DonateFragment.this).execute(new String[]{UserId});
			}
		});
		
		//font adjust
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), Defines.FONT_MENU);
		// The same menu font from Defines.FONT_MENU is applied to all three buttons each time the
		// view is created.
		Button[] btns = new Button[]{btDonate, btDonateEmail, btDonateGift};
		for (Button btn : btns)
			btn.setTypeface(font);
		
		return rootView;
	}
	
    /**
     * Shows the not-logged-in notice in a dialog whose only button closes it; the email button
     * uses it when the global ID is null.
     */
    public void msgNotLogged() {
		final VisualPack.ArtDialog dialog = new VisualPack.ArtDialog(getActivity());
		dialog.txtTitle.setText(R.string.ZTS_Information);
		dialog.txtMsg.setText(R.string.account_logged_none);
		
		dialog.btCancel.setVisibility(View.GONE);
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            dialog.cancel();
	        }
	    });
		
		dialog.show();
    }

    /**
     * Takes the user ID as params[0] and produces a NetGiftsResult whose result field is null when
     * the server's status text matches no ENetGiftsResult name.
     */
    class netGifts extends AsyncTask<String, Void, NetGiftsResult> {
    	private Exception exception;
    	private DonateFragment donateFragment;

        public netGifts(DonateFragment donateFragment) {
			super();
			this.donateFragment = donateFragment;
		}

		/**
		 * Gson fills these fields from the reply's JSON; every field is a String, so gems arrives
		 * as text and is parsed later, and keys missing from the reply stay null.
		 */
		class ResultingGifts {
    		String success;
    		String gems;
    		String data;
    	}
    	
        protected NetGiftsResult doInBackground(String ... params) {
        	String userID = params[0];
        	NetGiftsResult result = new NetGiftsResult();
        	HttpURLConnection urlConnection = null;
        	BufferedReader reader = null;
            try {
            	// The query asks the server to return the player's pending gifts and clear them
            	// (task=GET_AND_CLEAR). The user ID is URL-encoded, and the project is the app
            	// prefix.
            	URL urlCheck = new URL("http://www.giftserver.example/aos/account_gift_receive.php?task=GET_AND_CLEAR"
	        			+"&uid="+URLEncoder.encode(userID, "UTF-8")+"&project="+Defines.APP_PREFIX);

	            urlConnection = (HttpURLConnection) urlCheck.openConnection();
	            urlConnection.setRequestMethod("GET");
	            urlConnection.setDoOutput(false);
	            urlConnection.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
	            urlConnection.connect();
	            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	            String sRet = "";
	            String line;
	            // readLine strips line breaks, so a multi-line reply is joined into one string
	            // before parsing.
	            while ((line = reader.readLine()) != null)
	                sRet += line;
	            Log.v("GETGIFT", "return:" + sRet);
	            Gson gson = new Gson();
	            ResultingGifts resultingGifts = gson.fromJson(sRet, ResultingGifts.class);
	            // Gson returns null for an empty body; an empty object is used instead, so the
	            // lines below read null fields rather than throwing.
	            if (resultingGifts == null) {
	            	resultingGifts = new ResultingGifts();
	            }
	            Log.v("GETGIFT", "return s:" + resultingGifts.success);
	            Log.v("GETGIFT", "return g:" + resultingGifts.gems);
	            // Maps the status text to an enum value by name; unknown text gives null.
	            result.result = getENetGiftsResultFromString(resultingGifts.success);
	            result.gems = 0;
	            // gems defaults to 0, and text that fails to parse also leaves 0: "5" gives 5,
	            // while "abc" throws inside the empty catch and leaves 0.
	            if (resultingGifts.gems != null) try {
	            	result.gems = Integer.valueOf(resultingGifts.gems);
	            } catch (Exception e) { }
	            result.data = resultingGifts.data;

            } catch (SocketTimeoutException ste) {
            	result.result = ENetGiftsResult.NO_NET_CONNECTION;
            } catch (IOException e) {
            	result.result = ENetGiftsResult.NO_NET_CONNECTION;
            } catch (JsonParseException e) {
            	result.result = ENetGiftsResult.NO_NET_CONNECTION;
            } finally {
                // Runs on success and on failure; the reader is closed before disconnecting, and
                // errors while closing are ignored.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
			return result;
        }

        /**
         * Runs on the UI thread. For BAD_USER or a null result, msg stays empty and the dialog is
         * still shown with no text.
         */
        protected void onPostExecute(NetGiftsResult result) {
        	String msg = "";
        	if (result.result != null) switch (result.result) {
        	case BAD_USER:
        	break;
        	case NO_NET_CONNECTION:
        		msg = getString(R.string.account_fail_net);
        	break;
        	case OK_GOT:
        	case OK_CLEARED:
        		// A positive count is added to the saved gem total, so 5 gems on top of 20 stored
        		// saves 25. A zero count only shows the no-gem message.
        		if (result.gems > 0) {
	        		msg = ZTSPacket.repStr(getActivity(), R.string.donate_gift_got_n_cleared, result.gems);
	        		AccountDataHandler adh = new AccountDataHandler(getActivity());
	        		adh.getAccountData().gemCount += result.gems;
	        		adh.saveAccountData();
        		} else
        			msg = getString(R.string.donate_gift_got_n_cleared_no_gem);
        	break;
        	}
    		final VisualPack.ArtDialog dialog = new VisualPack.ArtDialog(getActivity());
    		dialog.txtTitle.setText(R.string.ZTS_Information);
    		dialog.txtMsg.setText(msg);
    		
    		dialog.btCancel.setVisibility(View.GONE);
    		dialog.btOK.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            dialog.cancel();
    	        }
    	    });
    		dialog.show();
        }
    }
    
	/**
	 * Server status strings are matched against these constant names through ZTSPacket.cmpString.
	 */
	enum ENetGiftsResult { OK_GOT, OK_CLEARED, BAD_USER, NO_NET_CONNECTION };
	
	class NetGiftsResult {
		ENetGiftsResult result;
		int gems;
		String data;
	}
	
    /**
     * Linear search over all constants that logs every comparison and returns null when none
     * matches.
     */
    public ENetGiftsResult getENetGiftsResultFromString(String s) {
        for (ENetGiftsResult enumval : ENetGiftsResult.values()) {
        	Log.v("ENUMING", "enumval?:"+enumval.name()+" ? "+s);
            if (ZTSPacket.cmpString(enumval.name(), s))
                return enumval;
        }
        return null;
    }

}
