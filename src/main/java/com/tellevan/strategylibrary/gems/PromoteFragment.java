/*
 * Builds a promotion screen whose buttons open forum and web pages, show an informational note,
 * draft an email to the developer, or fetch pending gem gifts from a server. onCreateView inflates
 * the layout, wires every button, then gives them all a shared menu typeface. The gift button
 * checks connectivity and login first, then starts netGifts, an AsyncTask that runs a GET request
 * on a worker thread and parses the JSON reply with Gson into a NetGiftsResult. Back on the UI
 * thread it credits any gems to the saved account data and reports the outcome in a dialog. Every
 * dialog uses the same ArtDialog pattern, an OK button that cancels it.
 */
package com.tellevan.strategylibrary.gems;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PromoteFragment extends Fragment {

	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay.
	 */
	public PromoteFragment() {

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Button btClose,btMarket,btFb,btForum1,btForum2,btForum3,btForum4,btForum5,btForum6;
		View v = inflater.inflate(R.layout.promote, container, false);

		// Only btClose is null-checked, here and again at the typeface step, because the layout
		// may omit it; every other button is dereferenced directly.
		btClose = (Button)v.findViewById(R.id.btClose);
		if(btClose!=null)
			btClose.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Closing finishes the whole host activity rather than removing just this
					// fragment.
					getActivity().finish();
				}
			});
		btMarket = (Button)v.findViewById(R.id.btMarket);
		btMarket.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),"http://www.google.com");
			}
		});
		// The text fills two placeholders: the web-promotion gem reward constant and the price
		// held statically on PromoteFacebookFragment.
		TextView tx=(TextView)v.findViewById(R.id.txPromote_txt1);
		tx.setText(ZTSPacket.repStr(getActivity(), R.string.promote_txt1_1027
						, ""+ Defines.GEM_REWARD_PROMORE_ON_WEB,
				PromoteFacebookFragment.facebookprice));
		// One listener is shared by the Facebook and Instagram buttons; it opens no page and only
		// shows a note in a dialog.
		OnClickListener onc=new OnClickListener(){
			@Override
			public void onClick(View v) {
				VisualPack.showArtDialogSimpleMessage(
						getActivity(), Tools.tx("ZTS_Information"),Tools.tx("promote_social_note_went_in_game"));
			}
		};

		btFb = (Button)v.findViewById(R.id.btFb);
		btFb.setOnClickListener(onc);
		Button btInsta = (Button)v.findViewById(R.id.btInsta);
		btInsta.setOnClickListener(onc);

		btForum1 = (Button)v.findViewById(R.id.btForum1);
		btForum1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),Defines.URL_PROMO_FORUM1_LINK);
			}
		});
		btForum2 = (Button)v.findViewById(R.id.btForum2);
		btForum2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),Defines.URL_PROMO_FORUM2_LINK);
			}
		});
		btForum3 = (Button)v.findViewById(R.id.btForum3);
		btForum3.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),Defines.URL_PROMO_FORUM3_LINK);
			}
		});
		btForum4 = (Button)v.findViewById(R.id.btForum4);
		btForum4.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),Defines.URL_PROMO_FORUM4_LINK);
			}
		});
		btForum5 = (Button)v.findViewById(R.id.btForum5);
		btForum5.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),Defines.URL_PROMO_FORUM5_LINK);
			}
		});
		btForum6 = (Button)v.findViewById(R.id.btForum6);
		btForum6.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),Defines.URL_PROMO_FORUM6_LINK);
			}
		});


		Button btDonateEmail = (Button) v.findViewById(R.id.btDonateEmail);
		btDonateEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				final String userID = AccountFragment
						.getLoggedPlayerGlobalID(PromoteFragment.this.getActivity());
				final String userName = AccountFragment
						.getLoggedPlayerName(PromoteFragment.this.getActivity());

				// A null global ID means no player is logged in, so the email dialog is replaced
				// by the not-logged message.
				if (userID != null) {
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(
							PromoteFragment.this.getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(R.string.promote_be_dev_notif_email);
					dialog.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							PackageManager pm = PromoteFragment.this.getActivity()
									.getPackageManager();
							PackageInfo pi = null;
							// The version falls back to "?" when the package lookup fails, so the
							// subject always ends in a ver field, e.g. PREFIX PROMOTION! from
							// Name(ID) ver:1.2.
							String ver = "?";
							try {
								pi = pm.getPackageInfo(PromoteFragment.this.getActivity()
										.getPackageName(), 0);
								ver = pi.versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}

							String subject = Defines.APP_PREFIX
									+ " PROMOTION! from  " + userName + "("
									+ userID + ") ver:" + ver;
							ZTSPacket.sendAnyEmail(
									PromoteFragment.this.getActivity(),
									new String[] { Defines.EMAIL_ZTS },
											subject,
											"Hello developer! \n\n"
											+ "I have promoted your app:\n\n"
											+ "<Please write here the link to the post>\n\n"
											+ "please send me the gift for it\n\n"
													+ "Thanks!" + "\n");
							// The confirmation dialog is dismissed once the email request has been
							// handed off.
							dialog.cancel();
						}
					});
					dialog.show();
				} else {
					msgNotLogged();
				}
			}
		});
		Button btDonateGift = (Button) v.findViewById(R.id.btDonateGift);
		btDonateGift.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// rs holds the string resource of the first failed precheck, and 0 means both
				// passed; connectivity is tested first, so an offline, logged-out user sees the
				// network message.
				int rs = 0;
				final String userID = AccountFragment
						.getLoggedPlayerGlobalID(PromoteFragment.this.getActivity());

				if (!ZTSPacket.isInternetConnected(PromoteFragment.this.getActivity(),
						false))
					rs = R.string.account_fail_net_precheck_error;
				else if (userID == null)
					rs = R.string.account_logged_none;

				if (rs != 0) {
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(
							PromoteFragment.this.getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(rs);
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
					return;
				}

				// A fresh task is created on each click because an AsyncTask instance can execute
				// only once; the user ID arrives as params[0].
				new netGifts(PromoteFragment.this).execute(userID);
			}
		});

		Typeface tpf;
		tpf = FileManager.typefaceCreate(this.getActivity().getAssets(),
				Defines.FONT_MENU);
		// btInsta is not in this array, so it keeps the layout's default font.
		Button[] buts = { btDonateEmail, btDonateGift, btFb, btMarket,
				btForum1,
				btForum2,
				btForum3,
				btForum4,
				btForum5,
				btForum6
		};
		for (int i = 0; i < buts.length; i++)
			buts[i].setTypeface(tpf);
		if (btClose != null)
			btClose.setTypeface(tpf);
		return v;
	}

	/**
	 * Shows the not-logged-in notice with the Cancel button hidden, leaving OK as the only way to
	 * close it.
	 */
	public void msgNotLogged() {
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(
				this.getActivity());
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
	 * Scans the enum constants in declaration order and returns the first whose name cmpString
	 * matches, or null when none does; each comparison is logged.
	 */
	public ENetGiftsResult getENetGiftsResultFromString(String nam)
	{
		for(ENetGiftsResult enu : ENetGiftsResult.values())
		{
			Log.v("ENUMING", "enumval?:" + enu.name() + " ? "+ nam);
			if (ZTSPacket.cmpString(enu.name(), nam))
				return enu;
		}
		return null;

	}

	/**
	 * Constant names must match the server's success string, since lookup is by name;
	 * onPostExecute has no case for BAD_USER.
	 */
	enum ENetGiftsResult {
		OK_GOT, OK_CLEARED, BAD_USER, NO_NET_CONNECTION,
	}
	/**
	 * Carries the worker thread's outcome to onPostExecute: the parsed status, the raw data field
	 * and the gem count, defaulting to 0.
	 */
	class NetGiftsResult {
		ENetGiftsResult result;
		String data;
		int gems;
	}
		/**
		 * The activity is captured at construction, so onPostExecute can credit gems through it
		 * even if the fragment is detached by then.
		 */
		class netGifts extends AsyncTask<String, Void, NetGiftsResult> {
		private Exception exception;
		private PromoteFragment donateFragment;
		private final FragmentActivity activity;

		public netGifts(PromoteFragment donateFragment) {
			this.donateFragment = donateFragment;
			this.activity = donateFragment.getActivity();
		}
		/**
		 * Gson target for the reply; every field is a String, so gems is converted to an int
		 * separately.
		 */
		class ResultingGifts {
			String success, gems, data;
		}
		@Override
		protected NetGiftsResult doInBackground(String... params) {
			String userID = params[0];

			HttpURLConnection urlConnection = null;

			BufferedReader reader = null;

			NetGiftsResult rs = new NetGiftsResult();

			try {

				URL url = new URL(
						"http://api.example/aos/account_gift_receive.php?"
								+ "task=GET_AND_CLEAR" + "&uid=" + userID
				+ "&project="+ Defines.APP_PREFIX);

						// Open the connection
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoOutput(false);
						// Only a connect timeout is set, so a slow read after connecting has no
						// limit here.
						urlConnection
								.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
						urlConnection.connect();

						// Read the input stream into a String
						InputStream inputStream = urlConnection.getInputStream();
						reader = new BufferedReader(new InputStreamReader(inputStream));

						String line = "";
						String responseStr = "";
						// readLine drops line breaks, so a multi-line JSON reply is joined into
						// one string, which still parses.
						while ((line = reader.readLine()) != null) {
							responseStr += line;
						}

						Log.v("GETGIFT", "return:" + responseStr);
						Gson gson = new Gson();
						ResultingGifts r = gson.fromJson(responseStr,
								ResultingGifts.class);
						Log.v("GETGIFT", "return s:" + r.success);
						Log.v("GETGIFT", "return g:" + r.gems);

						// An unrecognised success value leaves result null.
						rs.result = getENetGiftsResultFromString(r.success);
						rs.gems = 0;
						// A reply of "gems":"5" gives 5; a non-numeric value such as "x" is
						// swallowed and leaves 0.
						if (r.gems != null)
							try {	rs.gems = Integer.valueOf(r.gems);}catch (Exception e){}
						rs.data = r.data;

					} catch (java.net.SocketTimeoutException e) {
						rs.result = ENetGiftsResult.NO_NET_CONNECTION;
					} catch (IOException e) {
						rs.result = ENetGiftsResult.NO_NET_CONNECTION;
					} catch (RuntimeException e) {
						rs.result = ENetGiftsResult.NO_NET_CONNECTION;
					} finally {
						// --- input reader
						if (reader != null) {
							try {
								reader.close();
							} catch (final IOException e) {
							}
						}
						// --- urlconnection
						if (urlConnection != null)
							try {
								urlConnection.disconnect();
							} catch (final Exception e) {
							}
					}

					return rs;
				}

			@Override
			protected void onPostExecute(NetGiftsResult rs) {
				String msg = "";
				// A null result skips the switch, and BAD_USER has no case, so both show a dialog
				// with an empty message.
				if (rs.result != null)
				switch (rs.result) {
					case OK_GOT:
					case OK_CLEARED:
						// OK_GOT and OK_CLEARED are handled alike: with gems 5, five gems are
						// added under DEVGIFT and the account is saved at once; with 0, only the
						// no-gem text is shown.
						if (rs.gems > 0) {
							msg = ZTSPacket.repStr(
									activity,
									R.string.donate_gift_got_n_cleared, rs.gems);
							AccountDataHandler adh = new AccountDataHandler(
									activity);
							adh.getAccountData().gemAdd(rs.gems, GemIncome.EGemSources.DEVGIFT);
							adh.saveAccountData();
						} else
							msg = Lang.getString(R.string.donate_gift_got_n_cleared_no_gem);
						break;
					case NO_NET_CONNECTION:
						msg = Lang.getString(R.string.account_fail_net);

						break;
				}
				// Gems are credited before this check, so they stay saved even when the fragment
				// has no activity; only the dialog is skipped.
				if (PromoteFragment.this.getActivity() == null)
					return;
				final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(
						PromoteFragment.this.getActivity());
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

}
