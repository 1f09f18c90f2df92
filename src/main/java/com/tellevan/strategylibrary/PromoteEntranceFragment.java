/*
 * Shows a promotion menu with three buttons, each styled with the menu font. The market button
 * runs a chain of three dialogs: the first opens the market page, the second asks the user to
 * confirm, and the third reports whether gems were granted. Each stage's OK handler builds and
 * shows the next dialog before cancelling its own. The gem reward is stored in the account data
 * through AccountDataHandler, and rateTime marks that the reward has already been paid. The other
 * buttons start the Promote activity or close the host activity.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.library.zts.ZTSPacket;

public class PromoteEntranceFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.promote_entrance, container,
				false);

		// market
		Button btMarket = ((Button) rootView.findViewById(R.id.btMarket));
		btMarket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final VisualPack.ArtDialog firstDialog = new VisualPack.ArtDialog(getActivity());
				firstDialog.txtTitle.setText(R.string.ZTS_Information);
				firstDialog.txtMsg.setText(R.string.promote_market_stage1);
				firstDialog.btOK
						.setText(R.string.promote_market_stage1_button);
				firstDialog.btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The web page opens before the second dialog is shown, so the
						// confirmation dialog is waiting when the user comes back to the app.
						ZTSPacket.showWebUrl(getActivity(),
								Defines.URL_MARKET_LINK);
						// This dialog keeps the default OK text; only its message and handler
						// change.
						final VisualPack.ArtDialog secondDialog = new VisualPack.ArtDialog(
								getActivity());
						secondDialog.txtTitle.setText(R.string.ZTS_Information);
						secondDialog.txtMsg
								.setText(R.string.promote_market_stage2);
						secondDialog.btOK
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The failure text is the default and is replaced only
										// when the reward branch below runs.
										int messageToShow = R.string.promote_market_stage3_fail;
										AccountDataHandler adh = new AccountDataHandler(
												getActivity());
										// A null or zero rateTime means the reward was never paid;
										// any other stored value blocks the reward for good.
										if (adh.getAccountData().rateTime == null
												|| adh.getAccountData().rateTime == 0) {
											// reward is granted only once
											adh.getAccountData().gemCount += Defines.GEM_REWARD_GOOGLE_PLAY;
											// The marker is set before saveAccountData so the gem
											// increase and the marker are saved in the same call.
											adh.getAccountData().rateTime = System
													.currentTimeMillis();
											adh.saveAccountData();
											messageToShow = R.string.promote_market_stage3;
										}
										final VisualPack.ArtDialog thirdDialog = new VisualPack.ArtDialog(
												getActivity());
										thirdDialog.txtTitle
												.setText(R.string.ZTS_Information);
										thirdDialog.txtMsg
												.setText(messageToShow);
										// The Cancel button is hidden because this dialog only
										// reports a result.
										thirdDialog.btCancel
												.setVisibility(View.GONE);
										thirdDialog.btOK
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														thirdDialog.cancel();
													}
												});
										thirdDialog.show();
										// The next dialog is shown before this one is cancelled,
										// so a dialog is always on screen during the switch.
										secondDialog.cancel();
									}
								});
						secondDialog.show();
						firstDialog.cancel();
					}
				});
				firstDialog.show();

			}
		});

		// fb
		Button btFb = ((Button) rootView.findViewById(R.id.btFbOrOther));
		btFb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent detailIntent = new Intent(getActivity(), Promote.class);
				// With CLEAR_TOP, a Promote activity already in the back stack is reused and the
				// activities above it are removed, rather than a second copy being stacked.
				detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(detailIntent);
			}
		});

		// cancel
		Button btCancel = ((Button) rootView.findViewById(R.id.btCancel));
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This finishes the whole host activity, not just this fragment.
				getActivity().finish();
			}
		});

		// The font is loaded once from assets and applied to all three buttons in the loop below.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				Defines.FONT_MENU);
		Button btButtons[] = { btFb, btMarket, btCancel };
		for (Button bt : btButtons)
			bt.setTypeface(font);

		return rootView;
	}
}
