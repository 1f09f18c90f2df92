/*
 * Runs the account screen. onCreateView looks up every view, then refreshView builds one
 * AccountDataHandler and passes it to the gem, account, email and save/load setup methods, which
 * fill the widgets and attach listeners. Each server action builds a GET URL from Defines
 * constants and the app prefix, then runs ZTSHttp.httpGet. Its callback first lets
 * Tools.handleNetTechnicalError handle transport failures, then maps the result string to a
 * message shown in a VisualPack.ArtDialog. Renaming chains three steps: a server name check, a
 * local gem spend plus account upload, then the server rename. The static methods at the end
 * decide user rights from the stored account name or UserPermissions.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.account.shop.GemSpend;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.server.GameUploadManager;

/**
 * Widgets are filled from an AccountDataHandler, while account identity lives in preferences under
 * the key constants below, so the static helpers can read it without a fragment instance.
 */
public class AccountFragment extends Fragment
{
	ImageView btClose;
	Button btCreate, btLogin, btSaveAcc, btLoadAcc, btEmailCodeValidate, btEmailAssign;
	/**
	 * The name, password, repeat-password and referral inputs are held as TextView, and only their
	 * text and visibility are used.
	 */
	TextView lbLoggedOrNot,edName, edPass, edPassAgain, edReferral, txtGems, txEmailValid, txForgot, txRename, txShowLogin, txAskPassword, txXp, txReferralLink;
	EditText edEmail, edVerificationCode;
	LinearLayout llLoginCreate, llEmailCode, llEmail;
	RadioButton rbLogin;
	ImageView imgStaticGem;
	
	public static final String ARG_ITEM_ID = "item_id";
	/**
	 * Name of a separate shared-preferences file that only the two ...FromStoredPref helpers read,
	 * apart from whatever store Prefs uses.
	 */
	public static final String PREFERENCE_FILE_NAME_CRITICAL = "critical_prefs";
	/**
	 * Both keys are written only when the user taps OK on a successful login or creation dialog.
	 * The name is rewritten after a successful rename, and every name-based permission check below
	 * compares against it.
	 */
	public static final String PREF_KEY_ACC_ID = "acc_id";
	public static final String PREF_KEY_ACC_NAME = "acc_name";
	/**
	 * Same key strings as the two above, but they are looked up in the
	 * PREFERENCE_FILE_NAME_CRITICAL file, so the values can differ from those read through Prefs.
	 */
	public static final String STORED_PREF_KEY_ACC_ID = "acc_id";
	public static final String STORED_PREF_KEY_ACC_NAME = "acc_name";

	/**
	 * Empty public constructor, which the fragment framework needs when it recreates the fragment.
	 */
	public AccountFragment()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching, because the framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.account_fragment, container, false);

		// Must run before any listener setup or refresh, since every widget field is null until it
		// is looked up here.
		initFindComponents(rootView);

		btClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Close ends the whole host activity, not just this fragment.
				getActivity().finish();
			}
		});
		
		// Fills the widgets from the current account data. The same method runs again after a
		// login and after an email validation.
		refreshView();

		// The background is set in code, so it overrides whatever the layout defines.
		rootView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
		
		return rootView;
	}

	/**
	 * Each call makes a new AccountDataHandler, so the widgets show the data as currently stored,
	 * and re-attaches every listener. setOnClickListener replaces earlier click listeners, but the
	 * email text watcher is added once more on each call.
	 */
	private void refreshView()
	{
		AccountDataHandler adh = new AccountDataHandler(getActivity());
		
		initGemControls(adh);

		initAccountControls(adh);
		
		initEmailValidatorControls(adh);

		initSaveLoadButtons(adh);	
	}

	/**
	 * Plain lookup. An id absent from the layout leaves its field null, and the first method that
	 * uses that field fails.
	 */
	private void initFindComponents(View rootView)
	{
		llLoginCreate = ((LinearLayout) rootView.findViewById(R.id.llLoginCreate));
		txShowLogin = ((TextView) rootView.findViewById(R.id.txShowLogin));
		txAskPassword = ((TextView) rootView.findViewById(R.id.txAskPassword));
		txRename = ((TextView) rootView.findViewById(R.id.txRename));
		rbLogin = ((RadioButton) rootView.findViewById(R.id.rbLogin));
		btCreate = (Button) rootView.findViewById(R.id.btCreate);
		btClose = (ImageView) rootView.findViewById(R.id.btClose);
		edPassAgain = (TextView) rootView.findViewById(R.id.edPassAgain);
		edReferral = (TextView) rootView.findViewById(R.id.edReferral);
		edPass = (TextView) rootView.findViewById(R.id.edPass);
		edName = (TextView) rootView.findViewById(R.id.edName);
		btLogin = (Button) rootView.findViewById(R.id.btLogin);
		btSaveAcc = (Button) rootView.findViewById(R.id.btSaveAcc);
		btLoadAcc = (Button) rootView.findViewById(R.id.btLoadAcc);
		
		btEmailAssign = (Button) rootView.findViewById(R.id.btEmailAssign);
		btEmailCodeValidate = (Button) rootView.findViewById(R.id.btEmailCodeValidate);
		edEmail = (EditText) rootView.findViewById(R.id.edEmail);
		edVerificationCode = (EditText) rootView.findViewById(R.id.edVerificationCode);
		llEmailCode = (LinearLayout) rootView.findViewById(R.id.llEmailCode);
		llEmail = (LinearLayout) rootView.findViewById(R.id.llEmail);
		
		lbLoggedOrNot = ((TextView) rootView.findViewById(R.id.lbLoggedOrNot));
		imgStaticGem = (ImageView) rootView.findViewById(R.id.imgStaticGem);
		txtGems = (TextView) rootView.findViewById(R.id.textGems);
		txEmailValid = ((TextView) rootView.findViewById(R.id.txEmailValid));
		txForgot = ((TextView) rootView.findViewById(R.id.txForgot));
		txReferralLink = (TextView) rootView.findViewById(R.id.txReferralLink);
		txXp = ((TextView)rootView.findViewById(R.id.txXp));
	}

	/**
	 * The constant names match result strings that the login callback compares as plain text. That
	 * callback does not go through this enum, and it also accepts WRONG_REFERRAL_CODE, which has
	 * no constant here.
	 */
	enum ENetLoginOrCreateAccountResults
	{
		OK_LOGGED,
		OK_CREATED,
		NO_NET_CONNECTION,
		USERNAME_ALREADY_EXISTS,
		BAD_USER_OR_PASS		
	}

	/**
	 * Shows the stored valid email and sets visibility. The email row shows only with an account,
	 * and the not-validated hint only with an account but no validated email. Everything is hidden
	 * when the email module switch is off. The code row starts closed and opens only after a
	 * successful change request.
	 */
	private void initEmailValidatorControls(AccountDataHandler adh)
	{

		String mail = adh.getAccountData().validEmail;
		// The field is filled before this call adds its own watcher, so the first fill does not
		// enable the assign button. On later calls, watchers added by earlier calls do fire here.
		edEmail.setText(mail);
		enableEmailValidate(false);
		
		llEmail.setVisibility(AccountDataHandler.hasAccount() ? View.VISIBLE : View.GONE);
		// Disabled after setText so that any watcher triggered by the fill is overruled. The user
		// must edit the address to enable the button.
		btEmailAssign.setEnabled(false);
		txEmailValid.setVisibility(AccountDataHandler.hasAccount() && !adh.hasEmail()? View.VISIBLE : View.GONE);
		
		
		// The module switch overrides the account checks above by hiding the same views again.
		if (!Defines.SWITCH_ENABLE_ACCOUNT_EMAIL_MODULE)
		{
			llEmail.setVisibility(View.GONE);
			btEmailAssign.setEnabled(false);
			txEmailValid.setVisibility(View.GONE);
			edEmail.setVisibility(View.GONE);
			txForgot.setVisibility(View.GONE);
		}
		
		edEmail.addTextChangedListener(new TextWatcher()
		{
					public void afterTextChanged(Editable s)
					{
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after)
					{
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count)
					{
						// Any edit hides and clears the code row and enables assign. The code
						// field therefore stays open only while the address is unchanged since the
						// last successful send.
						enableEmailValidate(false);
						btEmailAssign.setEnabled(true);
					}
				});		

		btEmailAssign.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Sent as typed, because netChangeEmailAddress does the URL encoding.
				String mail = String.valueOf(edEmail.getText());
				netChangeEmailAddress(mail);
			}

		});
		
		btEmailCodeValidate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String mail = String.valueOf(edEmail.getText());
				String code = String.valueOf(edVerificationCode.getText());
				// On success, netValidateEmailAddress writes the address into this same adh and
				// then rebuilds these controls from it.
				netValidateEmailAddress(mail, code, adh);
			}

		});
		
	}
	
	
	/**
	 * Shows the gem count and the XP level line from the account data. It is also called after a
	 * rename, to show the count reduced by the rename cost.
	 */
	private void initGemControls(AccountDataHandler adh)
	{
		txtGems.setText(String.valueOf(adh.getAccountData().gemCount));
		
		txXp.setText(adh.getAccountData().getXp().getLevelAndLevelXpPerTotalXP());

		imgStaticGem.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Tapping the gem icon grants gems only to names on the isUserTester list, and
				// other users get no response. Example: 35 gems become 45, the label updates, and
				// the data is saved at once.
				if (isUserTester())
				{
					adh.getAccountData().gemAdd(10, GemIncome.EGemSources.TESTER);
					txtGems.setText(String.valueOf(adh.getAccountData().gemCount));
					adh.saveAccountData();
				}
			}

		});

	}

	/**
	 * Two layouts. With an account, the login/create form is hidden and the name label, rename
	 * link and password-lookup link are set up. Without one, save/load are disabled and a name
	 * remembered in the critical preferences file is prefilled. The code after the branch wires
	 * the login/create buttons, mode radio button, forgot-password link and referral link in both
	 * cases.
	 */
	private void initAccountControls(final AccountDataHandler adh)
	{
		if (AccountDataHandler.hasAccount())
		{
			// Only logged. The displayed name comes from Prefs in refreshUsernameDisplay, not from
			// this value.
			String userName = getLoggedPlayerNameFromStoredPref();
			if (!Tools.isStrEmpty(userName))
			{
				Log.e("CLOUD", "Logged. Has saved username:" + userName);
			}

			refreshUsernameDisplay();
			

			// The logout link gets its text and listener below but starts hidden here.
			txShowLogin.setVisibility(View.GONE);
			txAskPassword.setVisibility(View.VISIBLE);
			llLoginCreate.setVisibility(View.GONE);

			// An underline over the whole text makes the plain TextView look like a link. Every
			// link on this screen uses the same pattern.
			CharSequence text = Lang.getString(R.string.account_show_login);
			SpannableString content = new SpannableString(text);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			txShowLogin.setText(content);

			showForgotPasswordLink();

			SpannableString contentRename = new SpannableString(Lang.getString(R.string.account_rename));
			contentRename.setSpan(new UnderlineSpan(), 0, contentRename.length(), 0);
			txRename.setText(contentRename);
			
			txShowLogin.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(R.string.account_logout_confirm);
					dialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Confirming does not clear any stored account data. It only reveals
							// the login/create form and hides the link.
							llLoginCreate.setVisibility(View.VISIBLE);
							txShowLogin.setVisibility(View.GONE);
							dialog.cancel();
						}
					});
					dialog.show();
				}
			});
			
			
			txRename.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Passes this fragment so that the last rename step can refresh its labels.
					dialogUserRename(getActivity(), AccountFragment.this);					
				}
			});
			
		}
		else
		{
			lbLoggedOrNot.setText(R.string.account_logged_none);
			btSaveAcc.setEnabled(false);
			btLoadAcc.setEnabled(false);
			txAskPassword.setVisibility(View.GONE);
			Log.e("CLOUD", "You are Not logged in");
			String userName = getLoggedPlayerNameFromStoredPref();
			if (!Tools.isStrEmpty(userName))
			{
				Log.e("CLOUD", "Has saved username:" + userName);				
				edName.setText(userName);
				// The password-lookup link is wired only when an ID is also stored, because
				// netUserGetPass falls back to these stored values when nobody is logged in. The
				// link itself stays hidden, as set above.
				if (!Tools.isStrEmpty(getLoggedPlayerGlobalIDFromStoredPref()))
				{
					Log.e("CLOUD", "Has saved user ID");
					showForgotPasswordLink();
				}
			}
			else
			{
				Log.e("CLOUD", "Have no saved username");
			}
		}

		View.OnClickListener l = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// One listener serves both buttons. The radio button decides between login and
				// creation, not which button was tapped.
				boolean isLoggingIn = rbLogin.isChecked(); 
				// Checks run in order and the first failure wins: no connection, then a name
				// shorter than 3 characters, then, for creation only, a password under 5
				// characters and a repeat that does not match. Example: creating 'ab' with
				// password '1234' reports the name length, not the password.
				String text = !ZTSPacket.isInternetConnected(getActivity(), false) ? Tools.tx("account_fail_net_precheck_error") :
					usernameLenghtError(edName.getText().toString()) ? Tools.tx("account_fail_name_length") :
					isLoggingIn ? "" :
					edPass.getText().toString().length() < 5 ? Tools.tx("account_fail_pass_length") :
					!ZTSPacket.cmpString(edPass.getText().toString(), edPassAgain.getText().toString()) ? Tools.tx("account_fail_reenter") :
					"";
				
				// For creation, the username check can replace the message above. Leading or
				// trailing spaces, a short name or a profane word override it, even a
				// no-connection message. Example: ' bob' passes the length check (trimmed length
				// 3) but gets the spaces message.
				if (!isLoggingIn) text = getUsernameCheckError(edName.getText().toString(), text);
				
				if (!Tools.isStrEmpty(text))
				{
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(text);
					dialog.btCancel.setVisibility(View.GONE);

					dialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.cancel();
						}
					});

					dialog.show();
				}
				else
				{
					// Passing null makes the request create its own AccountDataHandler.
					netLoginOrCreateAccount(null, isLoggingIn, edName.getText().toString(), edPass.getText().toString(), edReferral.getText().toString());
				}
			}
		};

		btLogin.setOnClickListener(l);
		btCreate.setOnClickListener(l);
		
		rbLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Login mode enables only Login and hides the repeat field and the referral link;
				// create mode does the reverse. The referral field is hidden on every switch, and
				// only the referral link reopens it.
				btCreate.setEnabled(!isChecked);
				btLogin.setEnabled(isChecked);
				edPassAgain.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				edReferral.setVisibility(View.GONE);
				txReferralLink.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		
		
		
		txForgot.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{	
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(R.string.account_forgot_password_ask);
					dialog.btCancel.setVisibility(View.VISIBLE);
					// The address field is prefilled with the stored validated email and can be
					// changed before sending.
					final EditText ed = new EditText(getActivity());
					dialog.llInject.addView(ed);
					ed.setText(adh.getAccountData().validEmail);

					dialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							String mail = ed.getText().toString();
							netSendForgotPassEmail(adh, mail);
							dialog.cancel();
						}
					});

					dialog.show();
					
				}
			}
		);
		
		txReferralLink.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
		{	
			// Cleared each time it is opened. A mode switch only hides the field, and the
			// login/create listener always reads it. Text typed before a switch is therefore still
			// sent with a creation request until this link clears it.
			edReferral.setText(null);
			edReferral.setVisibility(View.VISIBLE);
			txReferralLink.setVisibility(View.GONE);
		}});
		
		// Forgot-password link text is set in both layouts. Only the email module switch in
		// initEmailValidatorControls hides it.
		SpannableString content = new SpannableString(Lang.getString(R.string.account_forgot_password));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		txForgot.setText(content);
			
		
	}

	/**
	 * Sets only the password-lookup link's text and tap action. Callers decide its visibility.
	 */
	private void showForgotPasswordLink()
	{
		SpannableString content = new SpannableString(Lang.getString(R.string.account_ask_password));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		txAskPassword.setText(content);
		txAskPassword.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				netUserGetPass(getActivity());
				
			}
		});
	}

	/**
	 * True when either the raw or the trimmed name is under 3 characters, so padding spaces cannot
	 * make a short name pass. Example: '  ab  ' has length 6 but trims to 2, giving true.
	 */
	private static boolean usernameLenghtError(String name)
	{
		return name.length() < 3 || name.trim().length() < 3;
	}

	private void refreshUsernameDisplay()
	{
		// Reads the name through Prefs. With no stored name, the label ends in the word null,
		// because string concatenation prints a null reference that way.
		String cu = Prefs.getString(getActivity(), PREF_KEY_ACC_NAME, null);
		lbLoggedOrNot.setText(Lang.getString(R.string.account_logged_as) + " " + cu);
	}

	/**
	 * Both buttons act only when AccountDataHandler returns a logged-in global ID, and otherwise a
	 * tap does nothing. Without an account they are already disabled in initAccountControls.
	 */
	private void initSaveLoadButtons(final AccountDataHandler adh)
	{
		btSaveAcc.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String uID = AccountDataHandler.getLoggedPlayerGlobalID(getActivity());
				if (uID != null)
				{
					AccountDataHandler.netSaveAccountToServer(getActivity(), adh);
				}
			}
		});

		btLoadAcc.setOnClickListener(new View.OnClickListener()	{
					public void onClick(View v)
					{
						String uID = AccountDataHandler.getLoggedPlayerGlobalID(getActivity());
						if (uID != null)
						{
							AccountDataHandler.netLoadAccountFromServer(getActivity(), adh);
						}
					}
				});
	}

	/**
	 * The module switch forces the closed state whatever is asked. The code field is cleared on
	 * both opening and closing, so no earlier code is carried over.
	 */
	private void enableEmailValidate(boolean enable)
	{
		if (!Defines.SWITCH_ENABLE_ACCOUNT_EMAIL_MODULE) enable = false;
		llEmailCode.setVisibility(enable ? View.VISIBLE : View.GONE);
		btEmailCodeValidate.setEnabled(enable);
		edVerificationCode.setEnabled(enable);
		edVerificationCode.setText("");
	}

	/**
	 * Name, password and referral are URL-encoded and sent as GET parameters with task LOGIN or
	 * CREATE. The body is unzipped and parsed into AccountDataPack before the result string is
	 * examined, so a body that parses to null throws even for an error result. The return value is
	 * always true; the outcome only arrives later, in the callback.
	 */
	public boolean netLoginOrCreateAccount(AccountDataHandler adhf, final boolean isLogin, final String userName, String pass, String referral)
	{
		final Activity activity = getActivity();		

		if (adhf == null)
		{
			adhf = new AccountDataHandler(activity);
		}

		final AccountDataHandler adh = adhf;
		// Reassigning pass and referral keeps only their encoded forms. userName stays raw,
		// because the plain name is what gets stored in preferences on success.
		pass = getEncodedString(pass);
		String us = getEncodedString(userName);
		referral = getEncodedString(referral);
		
		String url = Defines.URL_ACC_CREATE_LOGIN + "?project=" + Defines.APP_PREFIX + "&name=" + us + "&pass=" + pass+ "&task="+(isLogin ? "LOGIN" : "CREATE")+"&r="+referral;

		new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener()
		{
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result)
			{
				if (!Tools.handleNetTechnicalError(activity, result))
				{
					String zipp = ZTSPacket.Serializing.getStringUnzipped(result.resultData);
					

					AccountDataPack adp = adh.getGson().fromJson(zipp, AccountDataPack.class);
					if (adp == null) throw new RuntimeException("netLoginOrCreateAccount AccountDataPack is null");

					int msgID = 0;

					// Known result strings map to message ids. Any other value leaves 0, which
					// shows the unknown-result text with the raw result inserted.
					msgID =
						ZTSPacket.cmpString(result.result, "BAD_USER_OR_PASS") ? R.string.account_fail_username__or_pass_error :
						ZTSPacket.cmpString(result.result, "NO_NET_CONNECTION") ? R.string.account_fail_net :
						ZTSPacket.cmpString(result.result, "USERNAME_ALREADY_EXISTS") ? R.string.account_fail_username_not_avail :
						ZTSPacket.cmpString(result.result, "WRONG_REFERRAL_CODE")? R.string.account_fail_referral_not_existst:
						ZTSPacket.cmpString(result.result, "OK_CREATED") ? R.string.account_ok_created :
						ZTSPacket.cmpString(result.result, "OK_LOGGED") ? R.string.account_ok_logged_in : 0;

					// activity was captured when the request started, so it is null if the
					// fragment was not attached then, and then no dialog is shown.
					if (activity != null)
					{
		
						final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
						dialog.txtTitle.setText(R.string.ZTS_Information);
						if (msgID != 0)
						{
							dialog.txtMsg.setText(msgID);
						}
						else
						{
							dialog.txtMsg.setText(ZTSPacket.repStr(activity, R.string.account_fail_unknown_result, result.result));
						}
		
						dialog.btCancel.setVisibility(View.GONE);
		
						final ZTSHttp.ResponsePack resF = result;
						dialog.btOK.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Nothing about the login is stored until OK is tapped on a
								// success dialog.
								if (ZTSPacket.cmpString(resF.result, "OK_CREATED")
										|| ZTSPacket.cmpString(resF.result, "OK_LOGGED"))
								{
									// The ID comes from the parsed response. The name is the one
									// the user typed, not one returned by the server.
									Prefs.setString(activity, PREF_KEY_ACC_ID, adp.userid);
									Prefs.setString(activity, PREF_KEY_ACC_NAME, userName);
		
									// logged now event fired
									new AccountDataHandler(activity).userLoggedInEvent(adp.userid);
		
									// Only a login restores account data. userdata holds zipped
									// JSON of AccountData, and it replaces the local data when it
									// parses. A creation keeps the local data as it is.
									if (ZTSPacket.cmpString(resF.result, "OK_LOGGED"))
									{
										if (!ZTSPacket.isStrEmpty(adp.userdata))
										{
											String zipp = ZTSPacket.Serializing.getStringUnzipped(adp.userdata);
											AccountDataHandler.AccountData ad = adh.getGson().fromJson(zipp, AccountDataHandler.AccountData.class);
											
											if (ad != null)
												adh.setAccountData(ad);
										}
									}
		
									// Rebuilds every widget from stored data, so the screen
									// switches to the logged-in layout.
									refreshView();
									
									Application.getPreferredAppVersionInBackgroundIfNeeded(true);
								}
								dialog.cancel();
							}
						});
		
						dialog.show();
					}
				}
			}
		}).execute("");
		
		return true;
	}	
	
	/**
	 * Single point for URL-encoding the login fields; it delegates to Tools.
	 */
	public String getEncodedString(String s)
	{
		return Tools.getURLEncodedString(s);
	}
	

	/**
	 * Sends the new address for the logged-in global ID. Success does not mark the address as
	 * valid. It opens the code row for the emailed code, and validEmail changes only in
	 * netValidateEmailAddress.
	 */
	public void netChangeEmailAddress(String mail)
	{
		final String us = AccountDataHandler.getLoggedPlayerGlobalID();
		final FragmentActivity act = getActivity();

		String url = Defines.URL_ACC_CHANGE_EMAIL + "?project=" + Defines.APP_PREFIX + "&us=" + us + "&email=" + Tools.getURLEncodedString(mail);

		new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener()
		{
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result)
			{
				if (!Tools.handleNetTechnicalError(act, result))
				{
					// Default text for a result string not listed below. Each match replaces it.
					String text = "Email change: unknown error code:" + result.result;
					

					final boolean success = ZTSPacket.cmpString(result.result, "OK");
					
					if (success) text = Lang.getString(R.string.account_email_chg_success);
					else if (ZTSPacket.cmpString(result.result, "INVALID_PARAM")) text = Lang.getString(R.string.account_email_chg_fail_user_not_found);
					else if (ZTSPacket.cmpString(result.result, "INVALID_EMAIL")) text = Lang.getString(R.string.account_email_chg_fail_wrong_email);
					else if (ZTSPacket.cmpString(result.result, "FAIL_ADDING_EMAIL")) text = Lang.getString(R.string.account_email_chg_fail_email_send);
					
					
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(act);
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(text);
					dialog.btCancel.setVisibility(View.GONE);

					dialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The code row opens only on OK in a success dialog. The assign button
							// then stays disabled until the address is edited again.
							if (success) 
							{
								enableEmailValidate(true);
								btEmailAssign.setEnabled(false);
							}
							dialog.cancel();
						}
					});

					dialog.show();

				}
			}
		}).execute("");

	}

	/**
	 * Sends the address and code together. On success, the address becomes the account's
	 * validEmail and is saved locally, then the email controls are rebuilt, which hides the
	 * not-validated hint and closes the code row.
	 */
	public void netValidateEmailAddress(String mail, String code, final AccountDataHandler adh)
	{		

		final String us = AccountDataHandler.getLoggedPlayerGlobalID();
		final FragmentActivity act = getActivity();

		String url = Defines.URL_ACC_VALIDATE_EMAIL + "?project=" + Defines.APP_PREFIX + "&us=" + us + "&email=" + Tools.getURLEncodedString(mail) + "&code=" + Tools.getURLEncodedString(code);

		new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener()
		{
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result)
			{
				if (!Tools.handleNetTechnicalError(act, result))
				{
					String text = "Email validation: unknown error code:" + result.result;

					final boolean success = ZTSPacket.cmpString(result.result, "OK");
					
					if (success) text = Lang.getString(R.string.account_email_validate_success);
					else if (ZTSPacket.cmpString(result.result, "INVALID_PARAM")) text = Lang.getString(R.string.account_email_chg_fail_user_not_found);
					else if (ZTSPacket.cmpString(result.result, "INVALID_EMAIL_USER_MATCH")) text = Lang.getString(R.string.account_email_validate_fail_no_user_match);
					else if (ZTSPacket.cmpString(result.result, "WRONG_CODE")) text = Lang.getString(R.string.account_email_validate_fail_wrong_code);
					
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(act);
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(text);
					dialog.btCancel.setVisibility(View.GONE);
					dialog.setCancelable(false);
					dialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (success)
							{
								// mail is the address captured when validate was tapped, not
								// whatever the field holds now.
								adh.getAccountData().validEmail = mail;
								adh.saveAccountData();
								
								initEmailValidatorControls(adh);
								
							}
							
							dialog.cancel();
						}
					});

					dialog.show();

				}
			}
		}).execute("");
		
		
	}
	
	/**
	 * Asks the server to send password help to the given address. Nothing local changes; the
	 * dialog only reports the result string.
	 */
	public void netSendForgotPassEmail(final AccountDataHandler adh, String mail)
	{		
		final FragmentActivity act = getActivity();

		String url = Defines.URL_ACC_FORGOT_PASS_ASK_FOR + "?project=" + Defines.APP_PREFIX + "&email=" + Tools.getURLEncodedString(mail);

		new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener()
		{
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result)
			{
				if (!Tools.handleNetTechnicalError(act, result))
				{
					String text = "Email validation: unknown error code:" + result.result;

					if (ZTSPacket.cmpString(result.result, "OK")) text = Lang.getString(R.string.account_forgot_password_success);
					else if (ZTSPacket.cmpString(result.result, "INVALID_PARAM")) text = Lang.getString(R.string.account_forgot_password_fail_user_not_found);
					else if (ZTSPacket.cmpString(result.result, "USER_NO_EMAIL_ADDRESS")) text = Lang.getString(R.string.account_forgot_password_fail_no_valid_email2);
					else if (ZTSPacket.cmpString(result.result, "EMAIL_SEND_ERROR")) text = Lang.getString(R.string.account_forgot_password_fail_email_send_error);
					else if (ZTSPacket.cmpString(result.result, "INVALID_EMAIL")) text = Lang.getString(R.string.account_fail_wrong_email);
					
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(act);
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(text);
					dialog.btCancel.setVisibility(View.GONE);
					dialog.setCancelable(false);
					dialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.cancel();
						}
					});

					dialog.show();

				}
			}
		}).execute("");
		
		
	}	
	
	/**
	 * Static, so it can be called without this screen. targetUserId goes into the URL as is (a
	 * null Integer becomes the text null), with the acting user's global ID alongside and isBan
	 * sent as Y or N.
	 */
	public static void netUserBanUnban(final AccountDataHandler adh, final Activity act, final Integer targetUserId, boolean isBan)
	{		

		String logUserId = AccountDataHandler.getLoggedPlayerGlobalID();

		String url = Defines.URL_USER_BAN_OR_UNBAN + "?project=" + Defines.APP_PREFIX + "&us=" + targetUserId + "&us_id_log="+ logUserId +"&is_ban="+ (isBan ? "Y" : "N");

		new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener()
		{
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result)
			{
				if (!Tools.handleNetTechnicalError(act, result))
				{
					String text = "BAnning : unknown error code:" + result.result;

					// INVALID_PARAM reuses the forgot-password user-not-found text, and any other
					// result shows its raw code.
					if (ZTSPacket.cmpString(result.result, "OK")) text = Lang.getString(R.string.account_user_status_updated);
					else if (ZTSPacket.cmpString(result.result, "INVALID_PARAM")) text = Lang.getString(R.string.account_forgot_password_fail_user_not_found);
					
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(act);
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(text);
					dialog.btCancel.setVisibility(View.GONE);
					dialog.setCancelable(false);
					dialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							
							dialog.cancel();
						}
					});

					dialog.show();

				}
			}
		}).execute("");
		
		
	}		
	
	/**
	 * Takes the message collected so far and returns the one to show, with later checks overriding
	 * earlier ones. Leading or trailing spaces replace the input, a short name replaces that, and
	 * a profane word from Defines.isProfaneText replaces everything, quoted inside the filter
	 * message. With no problem found, the input message comes back unchanged.
	 */
	private static String getUsernameCheckError(String userName, String countSoFarError)
	{
		if (userName.length() != userName.trim().length()) countSoFarError = Tools.getTextFromStringID("account_fail_name_spaces");
		
		String err = usernameLenghtError(userName) ? Tools.getTextFromStringID("account_fail_name_length") : countSoFarError;
		
		String badWord = Defines.isProfaneText(userName);
		
		if (badWord != null)
		{
			err = ZTSPacket.repStr(Lang.getString(R.string.profane_filter_profane_text_found),"'" + badWord+ "'");
		}
		
		return err;
	}
			

		
	
	/**
	 * Does nothing without an account. Shows the rename cost and a name field. OK runs local
	 * checks and then either shows the error or asks for confirmation, which starts the three-step
	 * server rename.
	 */
	public static void dialogUserRename(final Activity activity, final AccountFragment accountFragment)
	{
		if (!AccountDataHandler.hasAccount()) return;
		
		AccountDataHandler.getLoggedPlayerGlobalID();
		final String userName =	getLoggedPlayerName(ZTSApplication.getContext());
		
		GameUploadManager.getH();
				
		final VisualPack.ArtDialog aRenameMainDlg = VisualPack.ArtDialog.makeArtDialog(activity);
		aRenameMainDlg.txtTitle.setText(R.string.ZTS_Information);
		aRenameMainDlg.txtMsg.setText(Tools.getTextFromStringID("account_rename_dlg_text"));
		
		TextView t  = new TextView(activity);
		aRenameMainDlg.llInject.addView(t);
		// The cost shown comes from Defines.DEFAULT_RENAME_GEM_COST, the same value that is
		// checked and later spent.
		String costText  = "\n" + Tools.getTextFromStringID("account_rename_dlg_text_cost") +  " " + Defines.DEFAULT_RENAME_GEM_COST + " " + Tools.getTextFromStringID("general_gems_name") + "\n";
		t.setText(costText);
		
		final EditText ed = new EditText(activity);		
		aRenameMainDlg.llInject.addView(ed);
		ed.setHint(Tools.getTextFromStringID("account_rename_dlg_ed_hint"));
		
		aRenameMainDlg.btOK.setText(Tools.getTextFromStringID("account_rename_dlg_bt_rename"));
		
		aRenameMainDlg.btOK.setOnClickListener(new View.OnClickListener()	{

			@Override
			public void onClick(View v)
			{
				// The checks override in this order, with the last one winning: too few gems, then
				// username problems, then an empty name, then a name equal to the current one
				// ignoring case. Example: current name 'Bob' and new name 'bob' with too few gems
				// shows only the same-name message.
				String newName = ed.getText().toString();
				// check if enough money
				
				String errText = new AccountDataHandler().getAccountData().gemCount < Defines.DEFAULT_RENAME_GEM_COST ? (Tools.getTextFromStringID("account_rename_dlg_precheck_err_no_gems") + " " + Tools.getTextFromStringID("general_gems_name")) : "";
				errText = getUsernameCheckError(newName, errText);

				if (Tools.isStrEmpty(newName)) errText = Tools.getTextFromStringID("account_rename_dlg_precheck_err_name_empty");
				
				if (Tools.cmpString(userName.toUpperCase(), newName.toUpperCase())) errText = Tools.getTextFromStringID("account_rename_dlg_precheck_err_name_same");
				
				
				if (Tools.isStrEmpty(errText))
				{
					final VisualPack.ArtDialog aConfimation = VisualPack.ArtDialog.makeArtDialog(activity);
					aConfimation.txtTitle.setText(R.string.ZTS_Confirmation);
					String confTxt = Tools.stringFormat(Tools.getTextFromStringID("account_rename_confirm"), "\""+ newName +"\"",String.valueOf(Defines.DEFAULT_RENAME_GEM_COST),Tools.getTextFromStringID("general_gems_name"));
					aConfimation.txtMsg.setText(confTxt);
					// Confirmation hands off to step 1. The gem count is not reduced until step 2.
					aConfimation.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							// initiate process
							renameCallsStep1CheckInDbIfNewNameIsOk(newName, activity, accountFragment);
							aConfimation.cancel();
						}
					});
					aConfimation.show();
					// The main dialog closes once the confirmation opens, so the typed name lives
					// on only in the confirmation's listener.
					aRenameMainDlg.cancel();
				}  
				else
				{
					final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(activity);
					a.txtTitle.setText(R.string.ZTS_Information);
					a.txtMsg.setText(errText);
					a.btCancel.setVisibility(View.GONE);
					a.setCancelable(false);
					a.btOK.setOnClickListener( new View.OnClickListener() {@Override public void onClick(View v) {a.cancel();}} );
					a.show();
				}
			}	
		});
		
		aRenameMainDlg.show();
	}
	
	/**
	 * Asks the server with ischk=Y whether the new name can be used, sending an empty string when
	 * there is no global ID. Only result OK with resultData other than CHECK_FAIL moves on to step
	 * 2. CHECK_FAIL shows the database-check error text, and any other result shows the raw code.
	 */
	private static void renameCallsStep1CheckInDbIfNewNameIsOk(String newName, Activity activity, final AccountFragment accountFragment)
	{
		final Activity activityF = activity;
		
		final String newNameEnc = Tools.getURLEncodedString(newName);
		
		final String loggerUser = AccountDataHandler.getLoggedPlayerGlobalID();
		final String _loggerUser = loggerUser == null ? "" : loggerUser;
		
		String h = GameUploadManager.getH();
		
		// Differs from the step 3 request only in ischk=Y.
		String url = Defines.URL_USER_RENAME + "?project=" + Defines.APP_PREFIX + "&us=" + _loggerUser + "&ischk=Y&ton="+ newNameEnc + "&h=" + h;
		ZTSHttp.httpGet hReq = new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener()
				{
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result)
			{
				if (!Tools.handleNetTechnicalError(activityF, result))
				{	
					String errText = null;
					if (Tools.cmpString(result.result, "OK")) 
					{
						if (Tools.cmpString(result.resultData, "CHECK_FAIL")) errText = Tools.tx("account_rename_dlg_dbcheck_err");
					}
					else errText = "Error checking username:" + result.result;

					// A null errText means the name passed, and step 2 runs with both the plain
					// and the encoded name.
					if (errText != null)
					{
						final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(activityF);
						a.txtTitle.setText(R.string.ZTS_Information);
						a.txtMsg.setText(errText);
						a.btCancel.setVisibility(View.GONE);
						a.setCancelable(false);
						a.btOK.setOnClickListener( new View.OnClickListener() {@Override public void onClick(View v) {a.cancel();}} );
						a.show();
					}
					else
					{
						// Name is ok !
						renameCallsStep2PayGemsAndSaveAccount(_loggerUser, newName, newNameEnc, activity, accountFragment);						
					}
					
				}
			}
				});
		hReq.execute("");	
	}

	/**
	 * Deducts the rename cost from local account data and saves it, then uploads the account. Step
	 * 3 runs only from the upload's saved callback, so the server rename starts only after
	 * netSaveAccountToServer reports the save.
	 */
	private static void renameCallsStep2PayGemsAndSaveAccount(String loggerUser, String newName, String newNameEnc, Activity activity, final AccountFragment accountFragment)
	{
		// spend gems
		
		final String loggerUserF = loggerUser;
		final String newNameF = newName;
		final String newNameEncF = newNameEnc;
		final Activity activityF = activity;
		final AccountFragment accountFragmentF = accountFragment;
		
		final AccountDataHandler adh = new AccountDataHandler();
		adh.getAccountData().gemSpendNow(Defines.DEFAULT_RENAME_GEM_COST, GemSpend.EGemSpendTargets.COSMOTH);
		adh.saveAccountData();		
		
		// The upload is given a null activity, and its listener is the only link to step 3.
		AccountDataHandler.netSaveAccountToServer(null, adh, new AccountDataHandler.OnAccountSavedListener(){			
			@Override
			public void onAccountSaved()
			{
				renameCallsStep3RenameExecuteOnServer(loggerUserF, newNameF, newNameEncF, activityF, accountFragmentF);
			}
		});
	}

	/**
	 * Performs the rename with ischk=N, and every message goes through errText, including success.
	 * RENAME_OK shows a success text, stores the new name in preferences and refreshes the
	 * fragment's name label and gem count. CHECK_FAIL and RENAME_ERROR show their own texts, and
	 * OK with any other data shows nothing.
	 */
	private static void renameCallsStep3RenameExecuteOnServer(String loggerUser, final String newNameF, String newNameEnc, Activity activity, final AccountFragment accountFragment)
	{
		final Activity activityF = activity;
		
		final AccountFragment accountFragmentF = accountFragment;
		
		String h = GameUploadManager.getH();
		

		String url3 = Defines.URL_USER_RENAME + "?project=" + Defines.APP_PREFIX + "&us=" + loggerUser + "&ischk=N&ton="+ newNameEnc + "&h=" + h;
		ZTSHttp.httpGet hReq3 = new ZTSHttp.httpGet(url3, new ZTSHttp.OnHttpFinishedListener()
				{
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result)
			{
				if (!Tools.handleNetTechnicalError(activityF, result))
				{	
					String errText = null;
					if (Tools.cmpString(result.result, "OK")) 
					{
						if (Tools.cmpString(result.resultData, "CHECK_FAIL")) errText = Tools.tx("account_rename_dlg_dbcheck_err");
						if (Tools.cmpString(result.resultData, "RENAME_ERROR")) errText = Tools.tx("account_rename_dlg_dbcheck_err_changing");
						if (Tools.cmpString(result.resultData, "RENAME_OK")) 
						{
							errText = Tools.tx("account_rename_dlg_dbcheck_err_rename_ok");
							Prefs.setString(activityF, PREF_KEY_ACC_NAME, newNameF);
							
							// Uses the fragment passed down from the rename link. A new handler is
							// read so that the gem label shows the count after the spend.
							accountFragmentF.refreshUsernameDisplay(); 
							accountFragmentF.initGemControls(new AccountDataHandler());
						}
					}
					else errText = "Error checking username:" + result.result;

					if (errText != null)
					{
						final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(activityF);
						a.txtTitle.setText(R.string.ZTS_Information);
						a.txtMsg.setText(errText);
						a.btCancel.setVisibility(View.GONE);
						a.setCancelable(false);
						a.btOK.setOnClickListener( new View.OnClickListener() {@Override public void onClick(View v) {a.cancel();}} );
						a.show();
					}			
					
				}
			}
				});
		hReq3.execute("");
	}	
		
	/**
	 * Requests the password for the logged-in user. Without a global ID, it falls back to the ID
	 * and name kept in the critical preferences file, which is what lets the link work while
	 * logged out. The server's resultData is appended to either the result label or the error
	 * label.
	 */
	public static void netUserGetPass(final Activity activity)
	{
		
		String uID = AccountDataHandler.getLoggedPlayerGlobalID();
		String uName = getLoggedPlayerName(ZTSApplication.getContext());
		
		if (Tools.isStrEmpty(uID))
		{
			uID = getLoggedPlayerGlobalIDFromStoredPref();
			uName = getLoggedPlayerNameFromStoredPref();
		}
		
		String h = GameUploadManager.getH();
		
		String url = Defines.URL_USER_GET_PASS + "?project=" + Defines.APP_PREFIX + "&user=" + uID + "&uname="+ uName + "&h=" + h;
		ZTSHttp.httpGet hReq = new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener()
				{
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result)
			{
				if (!Tools.handleNetTechnicalError(activity, result))
				{	
					String errText  = null;
					if (ZTSPacket.cmpString(result.result, "OK")) 
					{
						errText = Lang.getString(R.string.account_ask_password_result) + " "+result.resultData;
					}
					else errText = Lang.getString(R.string.account_ask_password_result_err) + " "+result.resultData;

					if (errText != null)
					{
						final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(activity);
						a.txtTitle.setText(R.string.ZTS_Information);
						a.txtMsg.setText(errText);
						a.btCancel.setVisibility(View.GONE);
						a.setCancelable(false);
						a.btOK.setOnClickListener( new View.OnClickListener() {@Override public void onClick(View v) {a.cancel();}} );
						a.show();
					}			
					
				}
			}
				});
		hReq.execute("");	
	}	
	
	
	

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	
	/**
	 * Delegates to AccountDataHandler's no-argument lookup.
	 */
	public static String getLoggedPlayerGlobalID(Context context)
	{
		return AccountDataHandler.getLoggedPlayerGlobalID();
	}
	
	/**
	 * Returns null when no name is stored, unlike the stored-pref variant below, which returns an
	 * empty string.
	 */
	public static String getLoggedPlayerName(Context context)
	{
		return Prefs.getString(context, PREF_KEY_ACC_NAME, null);
	}	
	
	/**
	 * Reads the critical preferences file in mode 0 (private) with an empty-string default, so
	 * callers test with Tools.isStrEmpty rather than for null.
	 */
	public static String getLoggedPlayerGlobalIDFromStoredPref()
	{
		return ZTSApplication.getContext().getSharedPreferences(PREFERENCE_FILE_NAME_CRITICAL, 0).getString(STORED_PREF_KEY_ACC_ID, "");
	}
	
	public static String getLoggedPlayerNameFromStoredPref()
	{
		return ZTSApplication.getContext().getSharedPreferences(PREFERENCE_FILE_NAME_CRITICAL, 0).getString(STORED_PREF_KEY_ACC_NAME, "");
	}	
	
	
	/**
	 * Gson target for the login response. userid is stored as the account ID, and userdata carries
	 * the zipped AccountData JSON that a login restores.
	 */
	static class AccountDataPack
	{
		String userdata,userid;
	}

	
	/**
	 * Admin means the stored name is one of a fixed set. Several checks below also grant their
	 * right to admins through this method.
	 */
	public static boolean isUserAdmin()
	{	
		return isUserAdmin( ZTSApplication.getContext());
	}
	
	public static boolean isUserAdmin(Context context)
	{		
		String name = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return
				ZTSPacket.cmpString(name, "admin01") ||
				ZTSPacket.cmpString(name, "admin02") ||
				ZTSPacket.cmpString(name, "admin03")||
				ZTSPacket.cmpString(name, "admin04") 
				;
	}
	
	public static boolean isUserCanDeleteMultiplayerGames()
	{
		return UserPermissions.isUserCanDeleteMultiplayerGames();
	}
	
	/**
	 * Granted either by UserPermissions or by admin status.
	 */
	public static boolean isUserChatModerator()
	{
		Prefs.getString(ZTSApplication.getContext(), PREF_KEY_ACC_NAME, null);
		return UserPermissions.isUserChatModerator() || isUserAdmin(ZTSApplication.getContext());
	}
		
	public static boolean isUserHaveDevButtons()
	{
		Prefs.getString(ZTSApplication.getContext(), PREF_KEY_ACC_NAME, null);		
		return UserPermissions.isUserHaveDEVButtons() || isUserAdmin(ZTSApplication.getContext());
	}
	
	/**
	 * Granted through UserPermissions, admin status or a fixed name list. Spellings that differ
	 * only in letter case are listed separately, and the last entry counts only when
	 * Defines.APP_PREFIX matches a given prefix.
	 */
	public static boolean isUserModder()
	{
		Context context = ZTSApplication.getContext();
		String name = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		boolean result = UserPermissions.isUserModder() || isUserAdmin(context) ||
			
			ZTSPacket.cmpString(name, "user01") ||	
			ZTSPacket.cmpString(name, "user02") ||	
			ZTSPacket.cmpString(name, "user03") ||
			ZTSPacket.cmpString(name, "user04") ||
			ZTSPacket.cmpString(name, "user05")||
			ZTSPacket.cmpString(name, "user06") ||
			ZTSPacket.cmpString(name, "user07") ||
			ZTSPacket.cmpString(name, "user08") ||
			ZTSPacket.cmpString(name, "User08") ||
			ZTSPacket.cmpString(name, "user09")||
			ZTSPacket.cmpString(name, "user10") ||
			ZTSPacket.cmpString(name, "user11") ||
			ZTSPacket.cmpString(name, "user12") ||
			ZTSPacket.cmpString(name, "user13") ||
			ZTSPacket.cmpString(name, "user14") ||
			ZTSPacket.cmpString(name, "user15") ||
			ZTSPacket.cmpString(name, "User15") ||
			ZTSPacket.cmpString(name, "user16mail.example") ||
			ZTSPacket.cmpString(name, "user16") ||
			ZTSPacket.cmpString(name, "user17") ||
			
			ZTSPacket.cmpString(name, "user18") ||					
			ZTSPacket.cmpString(name, "user19") ||	
			ZTSPacket.cmpString(name, "user20") ||
			ZTSPacket.cmpString(name, "user21") ||
			ZTSPacket.cmpString(name, "user22") ||

			ZTSPacket.cmpString(name, "user23") ||
			ZTSPacket.cmpString(name, "user24") ||
			ZTSPacket.cmpString(name, "user25") ||
			ZTSPacket.cmpString(name, "User25") ||
						
			ZTSPacket.cmpString(name, "user26") ||
			ZTSPacket.cmpString(name, "user27") ||
			ZTSPacket.cmpString(name, "user28") ||
			ZTSPacket.cmpString(name, "user29") ||
			ZTSPacket.cmpString(name, "user30") ||
			
			(ZTSPacket.cmpString(name, "user31") && ZTSPacket.cmpString(Defines.APP_PREFIX, "AOD"))
			;
		
		return result; 
	}
	
	
	
	
	/**
	 * Null until the matching isUserAskedAiDebugLv method first runs. They are public, so setting
	 * one back to null makes the next call read the user and the setting again.
	 */
	public static Boolean cacheIsUserAiDebugger1;
	public static Boolean cacheIsUserAiDebugger2;
	public static Boolean cacheIsUserAiDebugger3;
	
	/**
	 * True only when the user is an AI debugger and debug level 1 is switched on in settings.
	 */
	public static boolean isUserAskedAiDebugLv1()
	{		
		if (cacheIsUserAiDebugger1 != null) return cacheIsUserAiDebugger1;
		
		boolean result = isUserAiDebugger() && Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_DEBUG_AI_1, false);
		
		cacheIsUserAiDebugger1 = result; // cached after the first call, later setting changes are not seen
		
		return result;
	}
	
	/**
	 * Independent of level 1: each level has its own setting and its own cache, so level 2 can be
	 * on while level 1 is off.
	 */
	public static boolean isUserAskedAiDebugLv2()
	{				
		if (cacheIsUserAiDebugger2 != null) return cacheIsUserAiDebugger2;
		
		boolean result = isUserAiDebugger() && Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_DEBUG_AI_2, false);;
		
		cacheIsUserAiDebugger2 = result; // cached after the first call, later setting changes are not seen
		
		return result;
	}
	
	public static boolean isUserAskedAiDebugLv3()
	{				
		if (cacheIsUserAiDebugger3 != null) return cacheIsUserAiDebugger3;
		
		boolean result = isUserAiDebugger() && Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_DEBUG_AI_3, false);;
		
		cacheIsUserAiDebugger3 = result; // cached after the first call, later setting changes are not seen
		
		return result;
	}
	
	
	/**
	 * Not cached, unlike the three level checks above, so it reads the stored name on every call.
	 */
	public static boolean isUserAiDebugger()
	{		
		Context context = ZTSApplication.getContext();
		
		String name = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return 	UserPermissions.isUserAiDebugger()|| isUserAdmin(context) ||
				ZTSPacket.cmpString(name, "user15") ||
				ZTSPacket.cmpString(name, "User15")
				;
	}
	
	/**
	 * Name list only, with no UserPermissions or admin fallback. The list contains only some of
	 * the admin names.
	 */
	public static boolean isUserTesterTilesetEditor(Context context)
	{		
		String name = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return 	ZTSPacket.cmpString(name, "admin01") ||
				ZTSPacket.cmpString(name, "admin03") ||
				ZTSPacket.cmpString(name, "admin04") ||
				ZTSPacket.cmpString(name, "user07") ||
				ZTSPacket.cmpString(name, "user01") ||
				ZTSPacket.cmpString(name, "user09");	
	}
	
	/**
	 * Same approach as the tileset check, with one name fewer.
	 */
	public static boolean isUserTesterUnitsEditor(Context context)
	{		
		String name = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return 	ZTSPacket.cmpString(name, "admin01") ||
				ZTSPacket.cmpString(name, "admin03") ||
				ZTSPacket.cmpString(name, "admin04") ||
				ZTSPacket.cmpString(name, "user07") ||
				ZTSPacket.cmpString(name, "user01");
	}

	/**
	 * A UserPermissions flag or a fixed name list, which includes both case spellings of one name.
	 */
	public static boolean isUserTesterMarketModerator()
	{		
		String name = Prefs.getString(ZTSApplication.getContext(), PREF_KEY_ACC_NAME, null);
		return 	UserPermissions.isUserMarketModerator() ||
				ZTSPacket.cmpString(name, "admin01") ||
				ZTSPacket.cmpString(name, "admin03") ||
				ZTSPacket.cmpString(name, "admin04") ||
				ZTSPacket.cmpString(name, "user07") ||
				ZTSPacket.cmpString(name, "user32") ||
				ZTSPacket.cmpString(name, "user15") ||
				ZTSPacket.cmpString(name, "User15") ||
				ZTSPacket.cmpString(name, "user33")||
				ZTSPacket.cmpString(name, "user01")||
				ZTSPacket.cmpString(name, "user22");
				
	}	
	
	/**
	 * A UserPermissions flag or a fixed name list. The mixed-case and lower-case forms of the same
	 * name each have their own entry.
	 */
	public static boolean isUserAbleToSendMapToDev()
	{		
		String name = Prefs.getString(ZTSApplication.getContext(), PREF_KEY_ACC_NAME, null);
		return 	UserPermissions.isUserAbleToSendMapToDev() ||
				ZTSPacket.cmpString(name, "admin01") ||
				ZTSPacket.cmpString(name, "admin03") ||
				ZTSPacket.cmpString(name, "admin04") ||
				ZTSPacket.cmpString(name, "user07") ||
				ZTSPacket.cmpString(name, "user32") ||
				ZTSPacket.cmpString(name, "user35") ||
				ZTSPacket.cmpString(name, "user36") ||
				ZTSPacket.cmpString(name, "user03") ||
				ZTSPacket.cmpString(name, "user09")||
				ZTSPacket.cmpString(name, "user06")||
				ZTSPacket.cmpString(name, "user34")||
				ZTSPacket.cmpString(name, "user12") ||
				ZTSPacket.cmpString(name, "user37") ||
				ZTSPacket.cmpString(name, "user13") ||
				ZTSPacket.cmpString(name, "user38") ||
				ZTSPacket.cmpString(name, "user39")||
				ZTSPacket.cmpString(name, "user40")||
				
				ZTSPacket.cmpString(name, "user17")||
				ZTSPacket.cmpString(name, "user41")||
				ZTSPacket.cmpString(name, "UsEr42")||
				ZTSPacket.cmpString(name, "user43")||
				
				ZTSPacket.cmpString(name, "user04")||
				ZTSPacket.cmpString(name, "user44")||
				ZTSPacket.cmpString(name, "user45")||
				ZTSPacket.cmpString(name, "user46") ||
				ZTSPacket.cmpString(name, "User42") ||
				ZTSPacket.cmpString(name, "user15") ||
				ZTSPacket.cmpString(name, "User15") ||
				ZTSPacket.cmpString(name, "user33")||
				ZTSPacket.cmpString(name, "user42")||
				ZTSPacket.cmpString(name, "user47")||
				
				ZTSPacket.cmpString(name, "user24")||
				
				ZTSPacket.cmpString(name, "user21")||
				ZTSPacket.cmpString(name, "user48mail.example") ||
				ZTSPacket.cmpString(name, "user22") ||
				ZTSPacket.cmpString(name, "user29") ||
				
				ZTSPacket.cmpString(name, "user49")
				;
	}
	
	/**
	 * Unlike isUserTester, relies only on UserPermissions and ignores the name lists.
	 */
	public static boolean isUserTesterSemi() 
	{
		return UserPermissions.isUserTester();
	}
	
	/**
	 * Name list only. It also gates the free gems on the gem icon in initGemControls.
	 */
	public static boolean isUserTester()
	{		
		String name = Prefs.getString(ZTSApplication.getContext(), PREF_KEY_ACC_NAME, null);
		return ZTSPacket.cmpString(name, "admin01") || 
				ZTSPacket.cmpString(name, "user50") || 
				ZTSPacket.cmpString(name, "admin04") ||
				ZTSPacket.cmpString(name, "user51") ||
				ZTSPacket.cmpString(name, "user52") ||
				ZTSPacket.cmpString(name, "user53") ||
				ZTSPacket.cmpString(name, "user54") ||
				ZTSPacket.cmpString(name, "user55") ||
				ZTSPacket.cmpString(name, "User55") ||
				ZTSPacket.cmpString(name, "user56") ||
				ZTSPacket.cmpString(name, "user57") ||
				ZTSPacket.cmpString(name, "user58") ||
				
				ZTSPacket.cmpString(name, "user07") ||
				ZTSPacket.cmpString(name, "user59") ||
				ZTSPacket.cmpString(name, "user60") ||
				ZTSPacket.cmpString(name, "user61") ||
				ZTSPacket.cmpString(name, "User62") ||
				ZTSPacket.cmpString(name, "user63") ||
				ZTSPacket.cmpString(name, "user62") ||
				ZTSPacket.cmpString(name, "user64") ||
				ZTSPacket.cmpString(name, "user65") ||
				ZTSPacket.cmpString(name, "user66") ||
				ZTSPacket.cmpString(name, "user67") ||
				ZTSPacket.cmpString(name, "user68") ||
				ZTSPacket.cmpString(name, "user69") ||
				ZTSPacket.cmpString(name, "user70")||
				ZTSPacket.cmpString(name, "user71")||
				ZTSPacket.cmpString(name, "user72")||
				ZTSPacket.cmpString(name, "user01")||
				ZTSPacket.cmpString(name, "user02")||
				ZTSPacket.cmpString(name, "user73")||
				ZTSPacket.cmpString(name, "user74")||

					ZTSPacket.cmpString(name, "tester01")||
					ZTSPacket.cmpString(name, "tester02")||
					ZTSPacket.cmpString(name, "tester03")||
					ZTSPacket.cmpString(name, "tester04")||
				
				ZTSPacket.cmpString(name, "user32") || 
				ZTSPacket.cmpString(name, "user35") ||
				ZTSPacket.cmpString(name, "user36") || 
				ZTSPacket.cmpString(name, "user03");
	}
	
	
	/**
	 * A UserPermissions flag, or a name list that contains every name on the isUserTester list
	 * plus further ones.
	 */
	public static boolean isUserAbleToModifMaps()
	{	
		String name = Prefs.getString(ZTSApplication.getContext(), PREF_KEY_ACC_NAME, null);
		return 
				UserPermissions.isUserAbleToModifMaps()|| 
				ZTSPacket.cmpString(name, "admin01") ||				 
				ZTSPacket.cmpString(name, "user50") ||
				ZTSPacket.cmpString(name, "admin03") ||
				ZTSPacket.cmpString(name, "admin04") ||
				ZTSPacket.cmpString(name, "user51") ||
				ZTSPacket.cmpString(name, "user52") ||
				ZTSPacket.cmpString(name, "user53") ||
				ZTSPacket.cmpString(name, "user54") ||
				ZTSPacket.cmpString(name, "user55") ||
				ZTSPacket.cmpString(name, "User55") ||
				ZTSPacket.cmpString(name, "user56") ||
				ZTSPacket.cmpString(name, "user57") ||
				ZTSPacket.cmpString(name, "user58") ||
				
				ZTSPacket.cmpString(name, "user07") ||
				ZTSPacket.cmpString(name, "user59") ||
				ZTSPacket.cmpString(name, "user60") ||
				ZTSPacket.cmpString(name, "user61") ||
				ZTSPacket.cmpString(name, "User62") ||
				ZTSPacket.cmpString(name, "user63") ||
				ZTSPacket.cmpString(name, "user62") ||
				ZTSPacket.cmpString(name, "user64") ||
				ZTSPacket.cmpString(name, "user65") ||
				ZTSPacket.cmpString(name, "user66") ||
				ZTSPacket.cmpString(name, "user67") ||
				ZTSPacket.cmpString(name, "user68") ||
				ZTSPacket.cmpString(name, "user69") ||
				ZTSPacket.cmpString(name, "user70")||
				ZTSPacket.cmpString(name, "user71")||
				ZTSPacket.cmpString(name, "user72")||
				ZTSPacket.cmpString(name, "user01")||
				ZTSPacket.cmpString(name, "user02")||
				ZTSPacket.cmpString(name, "user73")||
				ZTSPacket.cmpString(name, "user74")||

					ZTSPacket.cmpString(name, "tester01")||
					ZTSPacket.cmpString(name, "tester02")||
					ZTSPacket.cmpString(name, "tester03")||
					ZTSPacket.cmpString(name, "tester04")||					
				
					ZTSPacket.cmpString(name, "user32") ||
				ZTSPacket.cmpString(name, "user35") ||
				ZTSPacket.cmpString(name, "user36") || 
				ZTSPacket.cmpString(name, "user03") ||
				ZTSPacket.cmpString(name, "user09")||
				 ZTSPacket.cmpString(name, "user75")||		
				 ZTSPacket.cmpString(name, "user37")||		
				 ZTSPacket.cmpString(name, "user76")||	
				 ZTSPacket.cmpString(name, "user77")||	
				 ZTSPacket.cmpString(name, "user40")||					 
				 ZTSPacket.cmpString(name, "user15")||
				 ZTSPacket.cmpString(name, "User15")||
				 ZTSPacket.cmpString(name, "user33")||
				 ZTSPacket.cmpString(name, "user42")||
				 ZTSPacket.cmpString(name, "User42")||
				 ZTSPacket.cmpString(name, "user47")||
				 ZTSPacket.cmpString(name, "user24")||
				 ZTSPacket.cmpString(name, "user34") ||
				 ZTSPacket.cmpString(name, "user22")				
				;
	}
	
	/**
	 * Decided solely by UserPermissions.
	 */
	public static boolean isUserSeeMapsUnlocked()
	{
		if (UserPermissions.isUserSeeMapsUnlocked()) return true;
		return false;
	}
	
	/**
	 * Decided solely by UserPermissions.
	 */
	public static boolean isUserAbleToMakeOversizedMaps()
	{		
		if (
				UserPermissions.isUserAbleToMakeBigMap()
				) return true;
		return false;
	}
	
	public static boolean isUserAutoResetsXPIfWrong()
	{
		return UserPermissions.isUserAutoResetsXPIfWrong();
	}


	/**
	 * Always true, whatever context is passed.
	 */
	public static boolean isUserMultiScenarioMaker(Context context)
	{
		return true;
	}	
}
