/*
 * Lets the user share a fixed link on Facebook, log in through a Facebook login button, and earn
 * gems at most once per 24 hours after a successful share. onCreate initialises the SDK and
 * creates the CallbackManager and ShareDialog. onCreateView then wires the buttons and registers
 * the share callback with that manager, so this order of calls is required. Share outcomes arrive
 * in the callback and are shown on the UI thread: a reward dialog on success, a toast on cancel or
 * error. The reward time is kept in the account data as rateTimeFacebook.
 */
package com.tellevan.strategylibrary;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class PromoteFacebookFragment extends Fragment {

	/**
	 * This field is static, so every instance shares it, and each onCreate replaces it with a new
	 * manager.
	 */
	static CallbackManager callbackManager;
	ShareDialog shareDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before the CallbackManager and ShareDialog below are created.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.promote_facebook, container,
				false);
		Button btFb = ((Button) rootView.findViewById(R.id.btFbShare));
		btFb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the dialog cannot show link content, the click does nothing and no message
				// is shown.
				if (ShareDialog.canShow(ShareLinkContent.class)) {

					ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
					builder.setContentUrl(Uri
							.parse(Defines.URL_FACEBOOK_LINK));
					builder.setImageUrl(Uri
							.parse(Defines.URL_FACEBOOK_IMAGE_LINK));
					// The share outcome comes back through the callback registered in
					// onCreateView.
					shareDialog.show(builder.build());
				}
			}
		});
		Button btCancel = ((Button) rootView.findViewById(R.id.btCancel));
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		LoginButton loginButton = (LoginButton) rootView
				.findViewById(R.id.login_button);
		// The user_friends read permission is requested when the user logs in through this button.
		loginButton.setReadPermissions("user_friends");
		// Binding the login button to this fragment makes the login flow start from this fragment.
		loginButton.setFragment(this);

		Log.e("facebook", "init");
		// The callback is registered on each view creation, using the shareDialog that onCreate
		// created earlier.
		shareDialog.registerCallback(callbackManager,
				new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {
						Log.v("facebook", "share success?" + result.getPostId());
						// The dialog and the account update run on the UI thread, whichever thread
						// called the callback.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int messageToShow = R.string.facebook_share_no_gems;
								AccountDataHandler adh = new AccountDataHandler(
										getActivity());

								// reward at most once a day
								Long prev = adh.getAccountData().rateTimeFacebook;
								// 86400000 ms is 24 hours, and the test is strict. For example,
								// with prev = 1000, a share at 86401001 pays the reward, but a
								// share at exactly 86401000 does not.
								if (prev == null || prev == 0
										|| (System.currentTimeMillis() - prev > 86400000L)) {
									adh.getAccountData().gemCount += Defines.GEM_REWARD_FACEBOOK_SHARE;
									adh.getAccountData().rateTimeFacebook = System
											.currentTimeMillis();
									// The new gem count and timestamp are saved together.
									adh.saveAccountData();
									messageToShow = R.string.facebook_share_gems;
								}
								final VisualPack.ArtDialog dialog = new VisualPack.ArtDialog(
										getActivity());
								dialog.txtTitle
										.setText(R.string.ZTS_Information);
								dialog.txtMsg.setText(messageToShow);
								// The Cancel button is hidden because the dialog only reports the
								// outcome.
								dialog.btCancel.setVisibility(View.GONE);
								dialog.btOK
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.cancel();
											}
										});
								dialog.show();
							}
						});
					}

					@Override
					public void onCancel() {
						Log.v("facebook", "share cancel");
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Cancel and error show a short toast and change nothing in the
								// account data.
								Toast.makeText(getActivity(),
										R.string.facebook_share_cancel,
										Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onError(FacebookException error) {
						Log.v("facebook", "share exception");
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(),
										R.string.facebook_share_error,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				});

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				Defines.FONT_MENU);
		Button btButtons[] = { btFb, btCancel };
		for (Button bt : btButtons)
			bt.setTypeface(font);

		return rootView;
	}

}
