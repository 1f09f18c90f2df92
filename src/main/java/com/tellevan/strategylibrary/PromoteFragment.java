/*
 * Shows a promotion screen with buttons that open forum pages, start the PromoteFacebook activity,
 * compose an email to the developer, or collect gifts waiting on a server. The email and gift
 * actions need a logged-in player id from AccountFragment. The gift button first checks
 * connectivity and login, then runs the netGifts AsyncTask. Its doInBackground fetches and parses
 * the JSON reply off the UI thread into a NetGiftsResult. onPostExecute then credits the gems to
 * the account data and shows the outcome in a dialog. The ENetGiftsResult enum carries the server
 * status from the background thread to the UI thread.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class PromoteFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.promote, container, false);
		Button btPublicForum = ((Button) rootView.findViewById(R.id.btMarket));
		btPublicForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button opens a fixed web page.
				ZTSPacket.showWebUrl(getActivity(), "http://www.google.com");
			}
		});
		Button btFb = ((Button) rootView.findViewById(R.id.btFb));
		btFb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent detailIntent = new Intent(getActivity(),
						PromoteFacebook.class);
				detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(detailIntent);
			}
		});
		Button btForum1 = ((Button) rootView.findViewById(R.id.btForum1));
		btForum1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),
						Defines.URL_PROMO_FORUM1_LINK);
			}
		});
		Button btForum2 = ((Button) rootView.findViewById(R.id.btForum2));
		btForum2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),
						Defines.URL_PROMO_FORUM2_LINK);
			}
		});
		Button btForum3 = ((Button) rootView.findViewById(R.id.btForum3));
		btForum3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),
						Defines.URL_PROMO_FORUM3_LINK);
			}
		});
		Button btForum4 = ((Button) rootView.findViewById(R.id.btForum4));
		btForum4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),
						Defines.URL_PROMO_FORUM4_LINK);
			}
		});
		Button btForum5 = ((Button) rootView.findViewById(R.id.btForum5));
		btForum5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),
						Defines.URL_PROMO_FORUM5_LINK);
			}
		});
		Button btForum6 = ((Button) rootView.findViewById(R.id.btForum6));
		btForum6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(getActivity(),
						Defines.URL_PROMO_FORUM6_LINK);
			}
		});
		Button btEmail = ((Button) rootView.findViewById(R.id.btDonateEmail));
		btEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A null id means no player is logged in; the name is read only so it can go into
				// the email subject.
				final String userId = AccountFragment
						.getLoggedPlayerGlobalID(getActivity());
				final String userName = AccountFragment
						.getLoggedPlayerName(getActivity());

				if (userId == null) {
					msgNotLogged();
				} else {
					final VisualPack.ArtDialog dialog = new VisualPack.ArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(R.string.promote_be_dev_notif_email);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							PackageManager pm = getActivity()
									.getPackageManager();
							PackageInfo pInfo;
							// The version stays "?" when the package lookup throws.
							String version = "?";
							try {
								pInfo = pm.getPackageInfo(getActivity()
										.getPackageName(), 0);
								version = pInfo.versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}

							// For example, with name Ann, id 42 and version 1.0, the subject ends
							// in "PROMOTION! from  Ann(42) ver:1.0", with two spaces after "from".
							String mySubj = Defines.APP_PREFIX
									+ " PROMOTION! from  " + userName + "("
									+ userId + ")" + " ver:" + version;

							// The body contains a placeholder line that the user is meant to
							// replace with the link to their post.
							String text = "Hello developer! \n\n"
									+ "I have promoted your app:\n\n"
									+ "<Please write here the link to the post>\n\n"
									+ "please send me the gift for it\n\n"
									+ "Thanks!\n";
							ZTSPacket.sendAnyEmail(getActivity(),
									new String[] { Defines.EMAIL_ZTS }, mySubj,
									text);
							dialog.cancel();
						}
					});
					dialog.show();
				}
			}
		});
		Button btGift = ((Button) rootView.findViewById(R.id.btDonateGift));
		btGift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connectivity is checked before login, so a user who is both offline and logged
				// out sees the network error.
				int msg = 0; // no message needed
				String UserId = AccountFragment
						.getLoggedPlayerGlobalID(getActivity());
				if (!ZTSPacket.isInternetConnected(getActivity(), false))
					msg = R.string.account_fail_net_precheck_error;
				else if (UserId == null)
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
				} else {
					// The task starts only when both checks pass; the user id becomes params[0] in
					// doInBackground.
					new netGifts(PromoteFragment.this).execute(UserId);
				}
			}
		});

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				Defines.FONT_MENU);
		Button btButtons[] = { btEmail, btGift, btFb, btPublicForum, btForum1,
				btForum2, btForum3, btForum4, btForum5, btForum6 };
		for (Button bt : btButtons)
			bt.setTypeface(font);

		return rootView;
	}

	/**
	 * Shows the not-logged-in notice with only an OK button. The email button uses it when no
	 * player id is found.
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

	///////////////////////////////////////////////////////////////////

	class NetGiftsResult {
		/**
		 * This is null when the server's success string matches no enum name.
		 */
		ENetGiftsResult result;
		/**
		 * Holds the reply's data field; onPostExecute does not read it.
		 */
		String data;
		/**
		 * This is 0 unless the reply held a gems value that parses as an integer.
		 */
		int gems;
	}

	/**
	 * The constant names must match the server's success strings as compared by cmpString.
	 */
	enum ENetGiftsResult {
		OK_GOT, OK_CLEARED, BAD_USER, NO_NET_CONNECTION
	}

	/**
	 * Scans the constants in declaration order, returns the first whose name matches, and returns
	 * null when none does.
	 */
	public ENetGiftsResult getENetGiftsResultFromString(String resultName) {

		for (ENetGiftsResult val : ENetGiftsResult.values()) {
			Log.v("ENUMING", "enumval?:" + val.name() + " ? " + resultName);
			if (ZTSPacket.cmpString(val.name(), resultName))
				return val;
		}
		return null;
	}

	class netGifts extends AsyncTask<String, Void, NetGiftsResult> {
		private Exception exception;
		/**
		 * The fragment passed in is used for string lookups; getActivity comes from the enclosing
		 * fragment.
		 */
		private PromoteFragment donateFragment;

		public netGifts(PromoteFragment donateFragment) {
			this.donateFragment = donateFragment;
		}

		@Override
		protected void onPostExecute(NetGiftsResult result) {
			// msg stays empty for BAD_USER or an unmatched status, because no case below sets it.
			String msg = "";
			if (result.result != null)
			switch (result.result) {
			case NO_NET_CONNECTION:
				msg = donateFragment.getString(R.string.account_fail_net);
				break;
			case OK_GOT:
			case OK_CLEARED:
				// OK_GOT and OK_CLEARED are handled the same way, and gems are credited only when
				// the count is positive.
				if (result.gems > 0) {
					msg = ZTSPacket.repStr(getActivity(),
							R.string.donate_gift_got_n_cleared, result.gems);
					AccountDataHandler adh = new AccountDataHandler(
							getActivity());
					// Gems are added on the UI thread, after the server has already cleared them.
					adh.getAccountData().gemCount += result.gems;
					adh.saveAccountData();
				} else {
					msg = donateFragment
							.getString(R.string.donate_gift_got_n_cleared_no_gem);
				}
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

		// fetches the pending gifts of the user from the server and clears them there
		@Override
		protected NetGiftsResult doInBackground(String... params) {
			String userID = params[0];
			NetGiftsResult ret = new NetGiftsResult();
			BufferedReader reader = null;
			HttpURLConnection connection = null;
			try {
				// task=GET_AND_CLEAR asks the server to return the pending gifts and clear them in
				// one call; the uid and project identify the account.
				URL url = new URL("http://www.promo-server.example/aos/"
						+ "account_gift_receive.php?task=GET_AND_CLEAR&uid="
						+ userID + "&project=" + Defines.APP_PREFIX);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				// Only the connect timeout is set. When it expires, the SocketTimeoutException
				// below maps the result to NO_NET_CONNECTION.
				connection
						.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
				connection.connect();
				reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				StringBuilder buf = new StringBuilder();
				String line = "";
				// Lines are joined without separators, which is harmless for a JSON body.
				while ((line = reader.readLine()) != null) {
					buf.append(line);
				}
				Log.v("GETGIFT", "return:" + buf.toString());
				Gson gson = new Gson();
				// Gson fills the ResultingGifts fields by matching their names, as strings, to the
				// JSON keys.
				ResultingGifts rg = gson.fromJson(buf.toString(),
						ResultingGifts.class);
				// An empty body makes Gson return null, which is treated as an I/O failure.
				if (rg == null)
					throw new IOException("empty response");
				Log.v("GETGIFT", "return s:" + rg.success);
				Log.v("GETGIFT", "return g:" + rg.gems);
				ret.result = getENetGiftsResultFromString(rg.success);
				// gems stays 0 for a missing or non-numeric value: "5" gives 5, while "abc" throws
				// and is ignored.
				ret.gems = 0;
				if (rg.gems != null)
					try {
						ret.gems = Integer.valueOf(rg.gems);
					} catch (Exception e) {
					}
				ret.data = rg.data;
			} catch (SocketTimeoutException ex) {
				ret.result = ENetGiftsResult.NO_NET_CONNECTION;
			} catch (IOException e) { // Error
				ret.result = ENetGiftsResult.NO_NET_CONNECTION;
			} catch (JsonParseException e) {
				ret.result = ENetGiftsResult.NO_NET_CONNECTION;
			} finally {
				// The reader and connection are closed whether or not the request succeeded, and
				// errors during cleanup are ignored.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
					}
				}
			}
			return ret;
		}

		/**
		 * The field names must match the keys of the server's JSON reply; all three are read as
		 * strings.
		 */
		class ResultingGifts {
			String success;
			String gems;
			String data;
		}
	}

}
