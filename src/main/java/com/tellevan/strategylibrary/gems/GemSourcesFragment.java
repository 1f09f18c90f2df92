/*
 * Builds the gem-earning screen: it inflates a layout, wires each earning option (shop, donate,
 * promote, invites, questionnaires, video ads, my-apps, market review, promo) to its handler, and
 * applies one menu font to the buttons. Rewards arrive through callbacks such as the ad reward
 * listener, questionnaire collection and the gift task, and each one credits gems on a fresh
 * AccountDataHandler and then saves it. The market and my-apps checkmarks use fields set while the
 * view is built and are refreshed in onResume, so onCreateView must run first. A nested AsyncTask
 * fetches a server gift over HTTP, parses the JSON with Gson and maps its status string to an enum
 * for the result dialog.
 */
package com.tellevan.strategylibrary.gems;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.invites.InviteListActivity;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gems.gift.GiftPromoManager;
import com.tellevan.strategylibrary.server.Questions.Questionnaires;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GemSourcesFragment extends Fragment {
	/**
	 * Both checkmark images are assigned in addButtonMarket and addButtonMyApps during
	 * onCreateView, and the update methods read them later; calling those methods before the view
	 * exists would dereference null.
	 */
	ImageView checkBoxApps;
	ImageView checkBoxMarket;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it to the container.
		final View rootView = inflater.inflate(R.layout.gemsources, container,
				false);

		// Only this button is null-checked, so the layout may omit it; the same check guards the
		// font step below.
		Button btClose = ((Button) rootView.findViewById(R.id.btClose));
		if (btClose != null) {
			btClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View tv) {

					getActivity().finish();
				}
			});
		}

		// toggles the list of all free options
		View btFree = rootView.findViewById(R.id.btFree);
		// The panel is looked up on every click from the captured rootView, and each click flips
		// it between GONE and VISIBLE.
		btFree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View tv) {
				View llAllOptions = rootView.findViewById(R.id.llAllOptions);
				if (llAllOptions.getVisibility() == View.GONE) {
					llAllOptions.setVisibility(View.VISIBLE);
				} else {
					llAllOptions.setVisibility(View.GONE);
				}
			}
		});
		ToolsForAndroid.viewPressEffect(btFree);

		// creating buttons
		addButtonShop(rootView);
		addButtonDonate(rootView);
		// Shop returns a plain View and Donate is never stored, so neither is in the font array
		// below.
		Button btFinish = addButtonPromote(rootView);

		Button btInvites = addButtonInvite(rootView);
		Button btQue = addButtonQue(rootView);
		Button btQueColl = addButtonQueCollect(rootView);
		Button btVideo = addButtonVideo(rootView);
		Button btMyApps = addButtonMyApps(rootView);
		Button btMarket = addButtonMarket(rootView);
		Button btPollFish = addButtonPollfish(rootView);
		Button btPromoOrGift = addButtonPromo(rootView);

		// set special font (from file) to every buttons
		Typeface tf = FileManager.typefaceCreate(getActivity().getAssets(),
				Defines.FONT_MENU);
		// Every entry must exist in the layout, because the loop calls setTypeface without a null
		// check; buttons hidden by a feature flag still receive the font.
		Button[] bts = { btFinish, btInvites, btQue, btQueColl, btMarket,
				btVideo, btMyApps, btPollFish, btPromoOrGift };
		for (Button bt : bts) {
			bt.setTypeface(tf);
		}
		if (btClose != null) {
			btClose.setTypeface(tf);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshing on resume picks up rewards granted while another screen or dialog was in
		// front, for example after returning from the review flow.
		updateCheckBoxMarket();
		updateCheckBoxApps();
	}

	/**
	 * Click on: Shop
	 */
	public View addButtonShop(View parentView) {
		View bt = parentView.findViewById(R.id.btPaid);
		ToolsForAndroid.viewPressEffect(bt);

		// in-app shop listener
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btPaid) {
				// This dialog is shown through the activity's platform FragmentManager, not the
				// support manager this fragment belongs to.
				GemSourcesInApp shopIn = new GemSourcesInApp();
				shopIn.show(getActivity().getFragmentManager(), "tag");
			}
		});
		// starterpack label draw
		TextView txShopLabel = (TextView) parentView
				.findViewById(R.id.txShopLabel);
		// Draws the starter-pack countdown under the shop button, or leaves it hidden if no
		// starter offer applies.
		starterPackLabelDraw(txShopLabel);

		return bt;
	}

	/**
	 * Click on: Donate
	 */
	public Button addButtonDonate(View parentView) {
		Button bt = (Button) parentView.findViewById(R.id.btDonate);

		// setting listener for button "Donate"
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View btPaid) {
				Intent i = new Intent(getActivity(), Donate.class);
				// With CLEAR_TOP, an existing Donate instance in the task is brought forward and
				// the activities above it are removed, so repeated clicks do not stack copies.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		};
		bt.setOnClickListener(listener);

		return bt;
	}

	/**
	 * The Button for "Market review"
	 */
	public Button addButtonMarket(View parentView) {
		Button bt = (Button) parentView.findViewById(R.id.btMarket);
		checkBoxMarket = (ImageView) parentView.findViewById(R.id.checkBoxMarket);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View btPaid) {
				// The completion callback refreshes the checkmark right away, without waiting for
				// onResume.
				GemsourceCallManager.callMarketReview(getActivity(),
						new GemsourceCallManager.OnMarketReviewFinishedListener() {
							@Override
							public void onMarketReviewFinished() {
								updateCheckBoxMarket();
							}
						});
			}
		};
		bt.setOnClickListener(listener);

		return bt;
	}

	/**
	 * The image is only ever set to checked, never reset, so a checkmark stays for the life of
	 * this view once the review is rewarded.
	 */
	private void updateCheckBoxMarket() {
		// DRAWING "CHECKED" ON RECEIVED BUTTONS

		boolean isRewarded = GemsourceCallManager
				.isMarketReviewRewarded(new AccountDataHandler());

		if (isRewarded) {
			checkBoxMarket.setImageResource(R.drawable.checkmark_check);
		}
	}

	/**
	 * The Button for "MyApps"
	 */
	public Button addButtonMyApps(View parentView) {
		Button bt = (Button) parentView.findViewById(R.id.btMyApps);
		checkBoxApps = (ImageView) parentView.findViewById(R.id.checkBoxApps);

		// The feature flag decides between wiring the dialog and hiding the whole my-apps row.
		if (Defines.hasGemSourceMyApps()) {
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					GemSourcesMyApps dialog = GemSourcesMyApps
							.callMyAppsDialog(getActivity());
					// The dialog gets a back-reference to this fragment, which is why
					// updateCheckBoxApps is public.
					dialog.gemSourcesFragment = GemSourcesFragment.this;
				}
			};

			bt.setOnClickListener(listener);
		} else {
			// The button, its checkmark and both labels are hidden together so no empty row is
			// left behind.
			bt.setVisibility(View.GONE);

			parentView.findViewById(R.id.checkBoxApps)
					.setVisibility(View.GONE);
			parentView.findViewById(R.id.txMyApps).setVisibility(View.GONE);
			parentView.findViewById(R.id.txMyAppsTitle).setVisibility(
					View.GONE);
		}

		return bt;
	}

	public void updateCheckBoxApps() {
		// The flag is tested first, so the rewarded check is skipped when the feature is off;
		// checkBoxApps is assigned in both branches of addButtonMyApps, so it is not null here.
		if (Defines.hasGemSourceMyApps()
				&& GemSourcesMyApps.isAllOfMyAppRewarded(null)) {
			checkBoxApps.setImageResource(R.drawable.checkmark_check);
		}
	}

	/**
	 * The Button for "Video"
	 */
	public Button addButtonVideo(View parentView) {
		final Button btVideo = (Button) parentView.findViewById(R.id.btVideo);
		// The original label is captured once, because the countdown overwrites the button text.
		final String btVideoTxt = btVideo.getText().toString();

		// countdown shown on the button text
		final Timer t = new Timer();
		// Fires at once and then every second: with cnt starting at 5, the text becomes
		// "label(5)", "label(4)" … "label(1)", and on the sixth tick it goes back to the plain
		// label and the timer cancels itself.
		t.schedule(new TimerTask() {
			int cnt = 5;

			@Override
			public void run() {
				String s;
				if (cnt == 0) {
					s = btVideoTxt;
					t.cancel();
				} else {
					s = btVideoTxt + "(" + cnt + ")";
					cnt--;
				}

				// The text change is posted to the UI thread because TimerTask runs on a
				// background thread; any exception, such as when no activity is attached, is
				// swallowed so a tick cannot crash.
				try {
					final String finalS = s;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btVideo.setText(finalS);
						}
					});
				} catch (Exception e) {
				}

			}

		}, 0, 1000);

		// When ads are disabled, the else branch hides the video row the same way the my-apps row
		// is hidden.
		if (Defines.needAdAppLovin()) {
			// -- APPLOVIN ---------------------------------------
			final AppLovinIncentivizedInterstitial myIncent = AppLovinIncentivizedInterstitial
					.create(getActivity());

			// load next video
			myIncent.preload(new AppLovinAdLoadListener() {
				@Override
				public void adReceived(AppLovinAd appLovinAd) {

					Log.e("VIDEO", "received!");
				}

				@Override
				public void failedToReceiveAd(int errorCode) {
					// A msgID of 0 means there is no dedicated message; the two recognised codes
					// get specific strings and any other code gets the generic failure text with
					// the code appended.
					int msgID = 0;
					if (errorCode == 204) {
						msgID = R.string.gemsources_entrance_video_no_more;
					} else if (errorCode == -1009) {
						msgID = R.string.gemsources_entrance_video_no_net;
					}
					// Toasts are shown only while the activity is alive, because the load can fail
					// after the user has left the screen.
					if (Tools.isActivityAlive(getActivity())) {
						if (msgID > 0) {
							Toast.makeText(getActivity(), msgID,
									Toast.LENGTH_LONG).show();
							Log.e("VIDEO",
									"fail receive code: " + errorCode + " msg:"
											+ Lang.getString(msgID));

						} else {
							Toast.makeText(
									getActivity(),
									Lang.getString(R.string.gemsources_entrance_video_fail)
											+ errorCode, Toast.LENGTH_LONG)
									.show();
							Log.e("VIDEO", "fail receive code: " + errorCode);

						}
					}
				}
			});

			btVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btPaid) {

					// callback reward handler object
					AppLovinAdRewardListener adListenerReward = new AppLovinAdRewardListener() {
						@Override
						public void validationRequestFailed(AppLovinAd appLovinAd,
								int errorCode) {
							Log.e("VIDEO", "validation falied");

						}

						@Override
						public void userRewardVerified(AppLovinAd appLovinAd,
								Map map) {
							// ADDING GEMS
							AccountDataHandler accountDataHandler = new AccountDataHandler(
									getActivity());
							// Each verified reward credits exactly one gem tagged as a video
							// source, and the data is saved immediately.
							accountDataHandler.getAccountData().gemAdd(1,
									GemIncome.EGemSources.VID);
							accountDataHandler.saveAccountData();

							// Starts the cooldown for this provider; the click handler below
							// checks the same key before it shows another video.
							GemSourcesVideoFragment
									.videoSuccessfulStartTimer(Defines.APP_AD_APPLOVIN_PRODUCT_KEY);

							// inform and log about the reward
							Toast.makeText(
									getActivity(),
									Tools.getTextFromStringID("gemsources_entrance_video_pay_gem"),
									Toast.LENGTH_LONG).show();

							Log.e("VIDEO", "gem added!");
						}

						@Override
						public void userRewardRejected(AppLovinAd appLovinAd,
								Map map) {
							Log.e("VIDEO", "reward rejected");
						}

						@Override
						public void userOverQuota(AppLovinAd appLovinAd, Map map) {
							Log.e("VIDEO", "exceeded quota");
						}
					};

					// callback display listener object
					AppLovinAdDisplayListener adDisplayListener = new AppLovinAdDisplayListener() {
						@Override
						public void adDisplayed(AppLovinAd ad) {
							// one video started to view
							Log.e("VIDEO", "displaying");
						}

						@Override
						public void adHidden(AppLovinAd ad) {
							// one video finished viewing - close or reward
							// chosen -
							// load next ad
							myIncent.preload(null);
							Log.e("VIDEO", "hidden, loading next");
						}
					};

					// video ready and still appropriate time?
					Log.e("VIDEO",
							"ready?" + myIncent.isAdReadyToDisplay() + "uid:"
									+ myIncent.getZoneId());

					// A video plays only when the SDK has one ready and the provider cooldown
					// allows it; otherwise the user is asked to wait.
					if (myIncent.isAdReadyToDisplay()
							&& GemSourcesVideoFragment
									.getIfVideoProviderCanProvideVideo(Defines.APP_AD_APPLOVIN_PRODUCT_KEY)) {
						Log.e("VIDEO", "showing now");
						// the actual start of video
						myIncent.show(getActivity(), adListenerReward, null,
								adDisplayListener);

					} else {
						// NOT READY TO LOAD YET...
						Toast.makeText(getActivity(),
								R.string.gemsources_entrance_video_wait_more1,
								Toast.LENGTH_LONG).show();
					}
				}
			});
		} else {
			btVideo.setVisibility(View.GONE);

			parentView.findViewById(R.id.checkBoxVideo).setVisibility(
					View.GONE);
			parentView.findViewById(R.id.txVideo).setVisibility(View.GONE);
			parentView.findViewById(R.id.txVideoTitle).setVisibility(
					View.GONE);
		}

		return btVideo;
	}

	public Button addButtonPromote(View parentView) {
		Button bt = (Button) parentView.findViewById(R.id.btPromote);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View btPaid) {
				Intent i = new Intent(getActivity(), Promote.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		};
		bt.setOnClickListener(listener);

		return bt;
	}

	public Button addButtonInvite(View parentView) {
		Button bt = (Button) parentView.findViewById(R.id.btInvites);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View btPaid) {
				InviteListActivity.startInviteListActivity(getActivity());
			}
		};
		bt.setOnClickListener(listener);

		return bt;
	}

	// QUE
	public Button addButtonQue(View parentView) {
		Button bt = (Button) parentView.findViewById(R.id.btQue);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View btPaid) {
				Questionnaires.showQueView(getActivity());
			}
		};
		bt.setOnClickListener(listener);

		return bt;
	}

	// QUE COLLECT
	public Button addButtonQueCollect(View parentView) {
		Button bt = (Button) parentView.findViewById(R.id.btQueCollect);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View btPaid) {
				// Collection requires a logged-in player ID; without one the not-logged dialog is
				// shown instead of contacting the network.
				if (!Tools.isStrEmpty(AccountFragment
						.getLoggedPlayerGlobalID(ZTSApplication.getContext()))) {
					Questionnaires
							.netCollectQue(
									getActivity(),
									new Questionnaires.OnNetCollectQueFinishedListener() {
										@Override
										public void OnNetCollectQueFinished(
												String strLocal, String strNet,
												Questionnaires.RewardPayload rp) {
											// A null payload shows nothing; zero or fewer
											// collectable gems shows the nothing-to-collect
											// message, and a positive amount is credited as OTHER
											// and reported with its number, e.g. 3 gems gives the
											// collected text followed by 3.
											if (rp != null) {
												if (rp.totalCollectableGems > 0) {
													AccountDataHandler accountDataHandler = new AccountDataHandler();
													accountDataHandler
															.getAccountData()
															.gemAdd(
																	rp.totalCollectableGems,
																	GemIncome.EGemSources.OTHER);
													accountDataHandler
															.saveAccountData();

													// inform it.
													VisualPack
															.showArtDialogSimpleMessage(
																	getActivity(),
																	Tools.getTextFromStringID("gemsources_collect"),
																	Tools.getTextFromStringID("gemsources_que_collected")
																			+ rp.totalCollectableGems);
												} else {
													// inform it.
													VisualPack
															.showArtDialogSimpleMessage(
																	getActivity(),
																	Tools.getTextFromStringID("ZTS_Information"),
																	Tools.getTextFromStringID("gemsources_que_nothing_to_collect"));
												}
											}
										}

									});
				} else {
					msgNotLogged();
				}
			}
		};
		bt.setOnClickListener(listener);

		return bt;
	}

	/**
	 * Shows a single-button info dialog; Cancel is hidden and OK just dismisses it.
	 */
	public void msgNotLogged() {
		// showing a message
		// creating the dialog instance
		final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());

		a.txtTitle.setText(R.string.ZTS_Information);
		a.txtMsg.setText(R.string.account_logged_none);

		a.btCancel.setVisibility(View.GONE);
		a.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				a.cancel();
			}
		});

		// showing it
		a.show();

	}

	/**
	 * Scans the enum values in declaration order and returns the first whose name matches by
	 * ZTSPacket.cmpString, or null if none does, e.g. "OK_GOT" maps to OK_GOT and an unknown
	 * string maps to null.
	 */
	public ENetGiftsResult getENetGiftsResultFromString(String st) {

		for (ENetGiftsResult cost : ENetGiftsResult.values()) {
			Log.v("ENUMING", "enumval?:" + cost.name() + " ? " + st);
			if (ZTSPacket.cmpString(cost.name(), st)) {
				return cost;
			}
		}

		return null;
	}

	/**
	 * Status values the gift server can report, plus NO_NET_CONNECTION, which is set locally when
	 * the request or the parsing fails.
	 */
	enum ENetGiftsResult {
		OK_GOT, OK_CLEARED, BAD_USER, NO_NET_CONNECTION;
	}

	/**
	 * Carries the parsed gift response from the background thread to onPostExecute.
	 */
	class NetGiftsResult {
		String data;
		int gems;

		ENetGiftsResult result;
	}

	/**
	 * The button is returned disabled and without a listener; it is still returned so that it
	 * receives the menu font.
	 */
	private Button addButtonPollfish(View parentView) {
		Button btAdd = ((Button) parentView.findViewById(R.id.btPollfish));

		btAdd.setEnabled(false);

		return btAdd;
	}

	private void showPollfishDialog(final String addMsg) {
		// Posting to the UI thread lets this be called from any thread, since the dialog must be
		// built on the main thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// creating the dialog instance
				final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());

				a.txtTitle.setText(R.string.ZTS_Information);
				a.txtMsg.setText("Pollfish:" + addMsg);

				a.btCancel.setVisibility(View.GONE);
				a.btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						a.cancel();
					}
				});

				// showing it
				a.show();

			}
		});
	}

	private Button addButtonPromo(View parentView) {
		// Tapping hands control to GiftPromoManager, which owns the promo or gift flow.
		Button addMainGem = ((Button) parentView.findViewById(R.id.btPromo));

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View btPaid) {
				GiftPromoManager.promoClicking(getActivity());

			}
		};
		addMainGem.setOnClickListener(listener);

		return addMainGem;
	}

	/**
	 * Responsible for drawing the "Shop" label on the BUY GEM button in main menu
	 * 
	 * @param popupTips
	 *            Android View Text object
	 */
	public static void starterPackLabelDraw(TextView popupTips) {
		if (popupTips == null) {
			return;
		}

		// hiding
		popupTips.setVisibility(View.GONE);

		if (!Defines.DONATE_SHOW_STARTER_PACK) {
			return;
		}

		// looping for each Donate-data, to search for appropriate one
		for (Defines.IAPBaseData data : Defines.PAYMENT_IAP_BASE_DATA_AND_ORDER) {
			// has to be starter
			if (data.isStarter()) {
				// in time to be visible?
				if (data.isInTime()) {
					// not bought yet?
					if (!new AccountDataHandler().getAccountData().isOTOwned(
							data.productID)) {
						popupTips.setText(data.getTimeLeftString());
						popupTips.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	// =============================================================================================
	// receiving gift
	class netGifts extends AsyncTask<String, Void, NetGiftsResult> {
		private Exception exception;
		private GemSourcesFragment donateFragment;

		public netGifts(GemSourcesFragment c) {
			super();
			donateFragment = c;
		}

		@Override
		protected void onPostExecute(NetGiftsResult inParam) {
			String msg = "";
			if (inParam.result != null) switch (inParam.result) {
			case BAD_USER:
				break;
			case NO_NET_CONNECTION:
				msg = Lang.getString(R.string.account_fail_net);
				break;
			case OK_CLEARED:
			case OK_GOT:
				// Only a positive amount is credited, tagged DEVGIFT and saved; OK_GOT and
				// OK_CLEARED are handled the same way.
				if (inParam.gems > 0) {
					msg = ZTSPacket.repStr(getActivity(),
							R.string.donate_gift_got_n_cleared, inParam.gems);

					// ADD TO MAIN VALUE
					AccountDataHandler accountDataHandler = new AccountDataHandler(
							getActivity());
					accountDataHandler.getAccountData().gemAdd(inParam.gems,
							GemIncome.EGemSources.DEVGIFT);
					accountDataHandler.saveAccountData();
				} else {
					msg = Lang.getString(R.string.donate_gift_got_n_cleared_no_gem);
				}

				break;
			}

			// showing a message
			// creating the dialog instance
			final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());

			a.txtTitle
					.setText(com.tellevan.strategylibrary.R.string.ZTS_Information);
			a.txtMsg.setText(msg);

			a.btCancel.setVisibility(View.GONE);
			a.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					a.cancel();
				}
			});

			// showing it
			a.show();
		}

		@Override
		protected NetGiftsResult doInBackground(String... choice) {
			// The first argument is the user ID and is placed directly into the query string.
			String uid = choice[0];

			NetGiftsResult ret = new NetGiftsResult();

			BufferedReader reader = null;
			HttpURLConnection conn = null;
			try {
				// The GET query carries the task name, the user ID and the app prefix.
				URL url = new URL(
						"http://www.gamehost.example/aos/account_gift_receive.php?"
								+ "task=GET_AND_CLEAR&uid=" + uid + "&project="
								+ Defines.APP_PREFIX);
				conn = (HttpURLConnection) url.openConnection();

				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				// Only the connect timeout is set; a slow response after the connection is made is
				// not limited here.
				conn.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);

				conn.connect();

				reader = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));

				String line;
				String jsonActualInfo = "";
				// Lines are joined without separators, which is harmless for JSON.
				while ((line = reader.readLine()) != null) {
					jsonActualInfo += line;
				}

				Log.v("GETGIFT", "return:" + jsonActualInfo);

				// CONVERTING IN-PARAM JSON TO VALUES
				ResultingGifts rg = new Gson().fromJson(jsonActualInfo,
						ResultingGifts.class);
				// If Gson yields null, an empty ResultingGifts is used so the field reads below
				// cannot throw.
				if (rg == null) {
					rg = new ResultingGifts();
				}

				Log.v("GETGIFT", "return s:" + rg.success);
				Log.v("GETGIFT", "return g:" + rg.gems);

				// transformation
				ret.result = getENetGiftsResultFromString(rg.success);
				ret.gems = 0;
				if (rg.gems != null) {
					try {
						// The gem count arrives as a string: "5" becomes 5, while a non-numeric
						// value is ignored and leaves the count at 0.
						ret.gems = Integer.valueOf(rg.gems);
					} catch (Exception e) {
					}
				}

				ret.data = rg.data;

			} catch (SocketTimeoutException e) {
				// Timeout, I/O and JSON errors are all reported as NO_NET_CONNECTION, so the user
				// sees the network-failure message in each case.
				ret.result = ENetGiftsResult.NO_NET_CONNECTION;
			} catch (IOException e) {
				ret.result = ENetGiftsResult.NO_NET_CONNECTION;
			} catch (JsonParseException e) {
				ret.result = ENetGiftsResult.NO_NET_CONNECTION;
			} finally {
				// The reader and the connection are closed separately, so a failure closing one
				// does not stop the other from being released.
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
				}
				try {
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {
				}
			}

			return ret;
		}

		/**
		 * Gson target for the server reply; every field is a string, and gems is converted to an
		 * int after parsing.
		 */
		class ResultingGifts {
			String data;
			String gems;
			String success;
		}

	}

}
