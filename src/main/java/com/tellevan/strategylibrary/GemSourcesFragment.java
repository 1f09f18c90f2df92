/*
 * Builds a screen of ways to donate or earn gems, where each button opens another activity, runs a
 * dialog flow or plays a rewarded video. Every reward follows the same pattern: load
 * AccountDataHandler, add to gemCount, then saveAccountData. Defines.DONATE_GP_IN_APP decides
 * which of two Google Play buttons is shown, and Defines.needAdBuddyz decides whether the video
 * section is shown at all. The market-rating flow chains three ArtDialogs, with each step closing
 * the previous one, and it pays once per account, guarded by rateTime. The nested netGifts
 * AsyncTask fetches pending gifts over HTTP on a background thread, maps the server's success
 * string to ENetGiftsResult, and credits any gems on the UI thread.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.library.zts.ZTSPacket;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizRewardedVideoDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizRewardedVideoError;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fragment of Donate
 * 
 *
 */
public class GemSourcesFragment extends Fragment implements AdBuddizRewardedVideoDelegate
{

	// constructor
	public GemSourcesFragment() 
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		//set view
		View rootView = inflater.inflate(R.layout.gemsources, container, false);
		
		// Bt DONATE
		Button btDonate = (Button)rootView.findViewById(R.id.btDonate);
		btDonate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent detailIntent = new Intent(getActivity(), Donate.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing Donate instance in the task and
				// clears the activities above it, so repeated taps do not stack copies.
				detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(detailIntent);
			}
		});

		// Bt DONATE WITH GOOGLE PLAY
		final Button btDonateGP = (Button)rootView.findViewById(R.id.btDonateGP);
		btDonateGP.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				final ArtDialog a = new ArtDialog(getActivity());
				a.txtTitle.setText(R.string.gemsources_entrance_bt_donateGP);
				a.txtMsg.setText(R.string.gemsources_entrance_bt_donateGP_txt);
				// Only OK is offered, and it opens the donation link and then closes the dialog.
				a.btCancel.setVisibility(View.GONE);
				a.btOK.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
				        ZTSPacket.showWebUrl(getActivity(), Defines.URL_DONATE_GP_LINK);
				        a.cancel();
					}            	
				});
				a.show();
			}
		});

		// Bt DONATE WITH GOOGLE PLAY IN_APP ITEM 
		final Button btDonateGPInApp = (Button)rootView.findViewById(R.id.btDonateGPInApp);
		btDonateGPInApp.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
		        // GemSourcesInApp extends the framework DialogFragment, not the support one, so it
		        // must be shown through the activity's framework getFragmentManager.
		        // setRetainInstance keeps it across configuration changes.
		        GemSourcesInApp editNameDialog = new GemSourcesInApp();
		        editNameDialog.setRetainInstance(true);
		        editNameDialog.show(getActivity().getFragmentManager(), "tag");
			}
		});

		// Exactly one of the two Google Play buttons is visible, chosen by this build flag.
		if(Defines.DONATE_GP_IN_APP)
		{
			btDonateGP.setVisibility(View.GONE);
			btDonateGPInApp.setVisibility(View.VISIBLE);
		}
		else
		{
			btDonateGP.setVisibility(View.VISIBLE);
			btDonateGPInApp.setVisibility(View.GONE);
		}

		// Bt PROMOTE
		Button btPromote = (Button)rootView.findViewById(R.id.btPromote);
		btPromote.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent detailIntent = new Intent(getActivity(), Promote.class);
				detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(detailIntent);
			}
		});

		// Bt VIDEO
		Button btVideo = (Button)rootView.findViewById(R.id.btVideo);
		// When ads are not needed, the button and its two text views are hidden and no click
		// listener is attached.
		if(Defines.needAdBuddyz())
		{
			btVideo.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// The delegate must be set before show so that didComplete below reaches this
					// fragment. Fetch and show are both issued from the same click.
					AdBuddiz.RewardedVideo.setDelegate(GemSourcesFragment.this);
					AdBuddiz.RewardedVideo.fetch(getActivity());
					AdBuddiz.RewardedVideo.show(getActivity());
				}
			});
		}
		else
		{
			btVideo.setVisibility(View.GONE);
			rootView.findViewById(R.id.txVideo).setVisibility(View.GONE);
			rootView.findViewById(R.id.txVideoTitle).setVisibility(View.GONE);
		}

		// Bt MARKET
		Button btMarket = (Button)rootView.findViewById(R.id.btMarket);
		btMarket.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				final ArtDialog a = new ArtDialog(getActivity());
				a.txtTitle.setText(R.string.ZTS_Information);
				a.txtMsg.setText(R.string.promote_market_v2_stage1);
				a.btOK.setText(R.string.promote_market_v2_stage1_button);
				a.btOK.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
				        // The link opens first, and a second dialog then asks the user to confirm.
				        // The reward is only checked when the user taps OK in that second dialog.
				        ZTSPacket.showWebUrl(getActivity(), Defines.URL_MARKET_LINK);
						final ArtDialog b = new ArtDialog(getActivity());
						b.txtTitle.setText(R.string.ZTS_Information);
						b.txtMsg.setText(R.string.promote_market_v2_stage2);
						b.btOK.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v) 
							{
								//calc message
								int messageToShow = R.string.promote_market_v2_stage3_fail;
								//dispatch reward (if any)
								AccountDataHandler adh = new AccountDataHandler(getActivity());
								// A null or 0 rateTime means the reward has not been granted yet.
								// Storing the current time makes every later confirm fail this
								// test. Example: the first confirm with gemCount 5 gives 5 +
								// GEM_REWARD_GOOGLE_PLAY and the success text, while a second
								// confirm shows the fail text and adds nothing.
								if(adh.getAccountData().rateTime == null || adh.getAccountData().rateTime == 0)
								{
									//payme
									adh.getAccountData().gemCount += Defines.GEM_REWARD_GOOGLE_PLAY;
									adh.getAccountData().rateTime = System.currentTimeMillis();
									adh.saveAccountData();
									//show
									messageToShow = R.string.promote_market_v2_stage3;
								}
								//show alert with result
								final ArtDialog c = new ArtDialog(getActivity());
								c.txtTitle.setText(R.string.ZTS_Information);
								c.txtMsg.setText(messageToShow);
								c.btCancel.setVisibility(View.GONE);
								c.btOK.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{
								        c.cancel();							
									}            	
								});
								c.show();
						        // The confirm dialog b is closed only after the result dialog c is
						        // shown, so c takes its place.
						        b.cancel();
							}            	
						});
						b.show();
				        a.cancel();
					}            	
				});
				a.show();
			}
		});
		
		// Set default menu font
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), Defines.FONT_MENU);
		// Both Google Play buttons get the font whether or not they are visible.
		Button[] btns = {btDonate, btPromote, btDonateGP, btDonateGPInApp, btMarket, btVideo};
		for(Button bt : btns)
			bt.setTypeface(font);

		//ret view
		return rootView;
	}
	
	////////////////////////////////////
	// Send a message of device not logged
	public void msgNotLogged()
	{
		// A single-button information dialog whose OK only closes it.
		final ArtDialog a = new ArtDialog(getActivity());
		a.txtTitle.setText(R.string.ZTS_Information);
		a.txtMsg.setText(R.string.account_logged_none);
		a.btCancel.setVisibility(View.GONE);
		a.btOK.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
		        a.cancel();							
			}            	
		});
		a.show();
	}

	// request gems for client
	enum ENetGiftsResult { OK_GOT, OK_CLEARED, BAD_USER, NO_NET_CONNECTION };
	/**
	 * Searches the enum constants linearly and compares each name to the server string with
	 * ZTSPacket.cmpString. It returns null when nothing matches, and onPostExecute then shows an
	 * empty message.
	 */
	public ENetGiftsResult getENetGiftsResultFromString(String value)
	{
		ENetGiftsResult[] a = ENetGiftsResult.values();
		for(ENetGiftsResult v : a)
		{
			Log.v("ENUMING", "enumval?:"+v.name()+" ? "+value);
			if(ZTSPacket.cmpString(v.name(), value))
				return v;
		}
		return null;
	}
	/**
	 * Carries the outcome of doInBackground to onPostExecute. result stays null when the body
	 * parses to nothing or fails to parse, and gems defaults to 0.
	 */
	class NetGiftsResult
	{
		ENetGiftsResult result;
		String data;
		int gems;
	}
	
	/**
	 * doInBackground runs on a worker thread and expects the user id as its first argument.
	 * onPostExecute then runs on the UI thread and uses the enclosing fragment's getActivity to
	 * credit gems and show the dialog.
	 */
	class netGifts extends AsyncTask<String, Void, NetGiftsResult> 
	{
		private GemSourcesFragment donateFragment;
		private Exception exception;

	    public netGifts(GemSourcesFragment df)
		{
	    	donateFragment = df;
		}

	    protected void onPostExecute(NetGiftsResult response) 
		{
		    //select text to show
		    String txMsg = "";
		    // A null result skips the switch entirely, and BAD_USER has no case. In both cases
		    // txMsg stays empty, but the dialog below is still shown.
		    if(response.result != null)
		    switch(response.result)
		    {
		    	case OK_GOT:
		    	case OK_CLEARED:
		    	{
		    		// Gems are credited only when the count is positive. For example, gems 3 adds
		    		// 3 to gemCount and saves, while gems 0 only shows the no-gem message.
		    		if(response.gems>0)
		    		{
			    		//send reward
		    			txMsg = ZTSPacket.repStr(getActivity(), R.string.donate_gift_got_n_cleared, response.gems);
			    		AccountDataHandler adh = new AccountDataHandler(getActivity());
			    		adh.getAccountData().gemCount += response.gems;
			    		adh.saveAccountData();
		    		}
		    		else
		    			txMsg = getString(R.string.donate_gift_got_n_cleared_no_gem);
		    		break;
		    	}
		    	case NO_NET_CONNECTION:
		    		txMsg = getString(R.string.account_fail_net);
		    		break;
		    }
		    
			//show
			final ArtDialog a = new ArtDialog(getActivity());
			a.txtTitle.setText(R.string.ZTS_Information);
			a.txtMsg.setText(txMsg);
			a.btCancel.setVisibility(View.GONE);
			a.btOK.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
			        a.cancel();				
				}            	
			});
			a.show();
		}

		protected NetGiftsResult doInBackground(String... info) 
		{
		    // The user id is appended to the query string as given.
		    String userID = info[0];
			NetGiftsResult result = new NetGiftsResult();
			BufferedReader bReader = null;
			HttpURLConnection httpConn = null;
			try
			{
				//where to connect
			    URL url = new URL("https://www.gemservice.example/aos/account_gift_receive.php?task=GET_AND_CLEAR&uid="+userID+"&project="+Defines.APP_PREFIX);

			    //open conn
				httpConn = (HttpURLConnection)url.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.setDoOutput(false);
				// If the connect times out, the resulting SocketTimeoutException is caught below
				// and reported as NO_NET_CONNECTION.
				httpConn.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
				httpConn.connect();

			    //get data
	    	    bReader = new BufferedReader(
		    		new InputStreamReader(httpConn.getInputStream()));
				// Lines are joined with their line breaks dropped. JSON treats line breaks between
				// tokens as whitespace, so they are not needed for parsing.
				String jResp = "";
				while(true)
				{
	    			String line = bReader.readLine();
	    			if(line == null) break;
				    jResp += line;
				}
				Log.v("GETGIFT", "return:"+jResp);
		
				//get object resp
	    		ResultingGifts rg = new Gson().fromJson(jResp, ResultingGifts.class);
	    		// Gson returns null for an empty body, so the result goes back with a null result
	    		// and 0 gems.
	    		if(rg == null) return result;
				Log.v("GETGIFT", "return s:"+rg.success);
				Log.v("GETGIFT", "return g:"+rg.gems);
				//process
				result.result = getENetGiftsResultFromString(rg.success);
				result.gems = 0;
				// A missing or non-numeric gems string leaves the count at 0. For example, "12"
				// becomes 12 and "abc" becomes 0.
				if(rg.gems != null)
				{
					try
					{
						result.gems = Integer.valueOf(rg.gems); 
					}
					catch(Exception e){}
				}
				result.data = rg.data;
			}
			catch(SocketTimeoutException e) { result.result = ENetGiftsResult.NO_NET_CONNECTION; }
			catch(IOException e) { result.result = ENetGiftsResult.NO_NET_CONNECTION; }
			catch(JsonParseException e) { result.result = null; }
			finally
			{
				// The reader is closed and the connection disconnected on every path. Errors while
				// doing so are swallowed so that they cannot replace the result already built.
				try { if(bReader != null) bReader.close(); } catch(IOException e) { }
	 		    try { if(httpConn != null) httpConn.disconnect(); } catch(Exception e) { }
			}
			return result;
		}
		
		/**
		 * Gson fills these fields by matching them to the JSON keys success, gems and data. All
		 * three are read as strings, and gems is parsed to a number above.
		 */
		class ResultingGifts
		{
			String success;
			String gems;
			String data;
		}
	}

	////////////////////////////////////
	// VIDEO
	@Override
	public void didFetch() 
	{
	}

	/**
	 * Failed fetches and unfinished videos do nothing, so no gem is given and no message is shown.
	 */
	@Override
	public void didFail(AdBuddizRewardedVideoError error) 
	{
	}

	@Override
	public void didComplete() 
	{
		// Each completed video adds exactly one gem and saves it straight away, and the toast
		// confirms it to the user.
		Toast.makeText(getActivity(), R.string.gemsources_entrance_video_pay_gem, Toast.LENGTH_LONG).show();
		AccountDataHandler adh = new AccountDataHandler(getActivity());
		adh.getAccountData().gemCount += 1;
		adh.saveAccountData();
	}

	@Override
	public void didNotComplete()
	{
	}

}
