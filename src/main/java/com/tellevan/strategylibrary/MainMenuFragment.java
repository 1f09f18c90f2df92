/*
 * Builds the main menu screen. Its buttons open other activities, and the menu switches between
 * two button groups, a default group and a play group. onCreateView inflates the layout and fills
 * viewsDefault and viewsPlay, and sets btMusic and rootView, all of which setButtonFonts,
 * setMenuMode and onResume rely on later. onViewCreated then shows any pending injection-result
 * and crash-report dialogs. onResume reloads the stats, the music icon and the avatar from account
 * data. The daily-gift icon stays hidden until an asynchronous check reports that today's gift is
 * still uncollected.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gems.GemSources;
import com.tellevan.strategylibrary.gems.GemSourcesFragment;
import com.tellevan.strategylibrary.gems.daily.DailyGiftManager;
import com.tellevan.strategylibrary.menu.CamapaignHandler;
import com.tellevan.strategylibrary.messaging.NotifMessageHandler;
import com.tellevan.strategylibrary.player.PlayerProfileFragment;

import java.util.ArrayList;

public class MainMenuFragment extends Fragment {


    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Read by getVisibilityForMode and by the close button; setMenuMode overwrites it, and it
     * starts as DEFAULT.
     */
    EMenuMode mode = EMenuMode.DEFAULT;
    /**
     * viewsPlay holds the views shown only in PLAY mode and viewsDefault those shown only in
     * DEFAULT mode; both are filled in onCreateView and walked by setMenuMode and getAllButtons.
     */
    ArrayList<View> viewsDefault = new ArrayList<>(), viewsPlay = new ArrayList<>();
    /**
     * Kept after initButtonMusic returns it so setMenuMode can toggle its visibility and onResume
     * can refresh its icon.
     */
    ImageButton btMusic;
    /**
     * Kept so an isnetworkmode argument can trigger a click on it right after creation.
     */
    Button btMulti;
    ViewGroup rootView;
    ImageView imgBanner;
    public static String debug_ModdedText;
    /**
     * Checked for null in the refresh callback, which can arrive asynchronously.
     */
    ImageView imgDailyGift;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.v(Defines.APP_PREFIX, "mmfrag onViewCreated");
        // GameForm is asked to quit for missing resources only when MainMenu reports no pending
        // load exception.
        if(!MainMenu.hasLoadExceptionToThrow())
            GameForm.quitIfNoResources(getActivity());
        NotifMessageHandler.showNextMessage(getActivity(), null, true);
        handleInjection();
        handleErrorReports();
        super.onViewCreated(view, savedInstanceState);
    }

    private void handleErrorReports() {
        // A true result from Init means crash data is present; the user then chooses between
        // mailing it (Yes) and discarding it (No).
        boolean hasError = ZTSPacket.ErrorReporter.getInstance().Init(getActivity(), true);
        if(hasError){
            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
            dialog.txtTitle.setText(R.string.ZTS_Information);
            dialog.txtMsg.setText(R.string.ZTS_There_was_a_crash_on);
            dialog.btCancel.setText(R.string.ZTS_No);
            dialog.btOK.setText(R.string.ZTS_Yes);
            dialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZTSPacket.sendDebugMail(getActivity(), true);
                    dialog.cancel();
                }
            });
            dialog.btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining discards the stored crash data instead of sending it.
                    ZTSPacket.clearCrashData(getActivity());
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows the static unit-injection result in a dialog that has no OK button, leaving only its
     * cancel button.
     */
    private void handleInjection() {
        if(Ui.unitInjectionResult!=null) {
            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
            dialog.txtTitle.setText(R.string.ZTS_Information);
            dialog.txtMsg.setText(Ui.unitInjectionResult);
            dialog.btOK.setVisibility(View.GONE);
            dialog.show();
            // Reset after showing so a later view creation does not show the same result again.
            Ui.unitInjectionResult = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fragments need a public no-argument constructor because the framework recreates them through
     * it.
     */
    public MainMenuFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(Defines.APP_PREFIX, "mmfrag onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(Defines.APP_PREFIX, "mmfrag onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.main_menu, container, false);
        initLabelModded(rootView);
        initDailyGift(rootView);

        // Play group: running games, multiplayer, campaign and the campaign tutorial view, which
        // is only looked up here and gets no listener in this method.
        viewsPlay.add(initButtonRunning(rootView));
        viewsPlay.add(btMulti = initButtonMulti(rootView));
        viewsPlay.add(initButtonCampaign(rootView));
        viewsPlay.add(rootView.findViewById(R.id.btCampaignTutorial));
        // Default group: play submenu, account, upgrades, gem sources and docs.
        viewsDefault.add(initButtonSubmenuPlay(rootView));
        viewsDefault.add(initButtonAccount(rootView));
        viewsDefault.add(initButtonUpgrades(rootView));
        viewsDefault.add(initButtonGemSources(rootView));
        // The btnGemSources view is optional in the layout. When present, it joins the default
        // group and the shop label is drawn.
        View btBlah = rootView.findViewById(R.id.btnGemSources);
        if (btBlah != null) {
            viewsDefault.add(btBlah);
            GemSourcesFragment.starterPackLabelDraw((TextView) rootView.findViewById(R.id.txShopLabel));
        }
        viewsDefault.add(initButtonDocs(rootView));

        // The music button is in neither group, so setMenuMode sets its visibility separately.
        btMusic = initButtonMusic(getActivity(), rootView);
        // Must follow the list filling, because getAllButtons reads both lists.
        setButtonFonts();
        // The fragment must be created with an arguments bundle, since getArguments() is
        // dereferenced without a null check. A true isnetworkmode runs the same checks as a user
        // tapping Multiplayer.
        if(getArguments().containsKey("isnetworkmode") && getArguments().getBoolean("isnetworkmode"))
            btMulti.performClick();
        Log.v(Defines.APP_PREFIX, "mmfrag onCreateView end");
        // Needs btMusic and rootView already set; it leaves only the default group, the music
        // button and the stats visible.
        setMenuMode(EMenuMode.DEFAULT);

        // Fills the stats section from rootView, so it must come after the inflate.
        initSectionStats();

        CamapaignHandler.initMapListButtons(rootView, getActivity());

        // The close button is optional and works as a back step: from PLAY it returns to DEFAULT,
        // and from DEFAULT it finishes the activity.
        Button btClose = (Button)rootView.findViewById(R.id.btClose);
        if(btClose != null){
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mode != EMenuMode.DEFAULT)
                        setMenuMode(EMenuMode.DEFAULT);
                    else
                        getActivity().finish();
                }
            });
        }
        Defines.ensureFirstGameStartStored();
        return rootView;
    }

    public void setButtonFonts() {
        Tools.setButtonFontsAndColor(getAllButtons());
    }

    /**
     * Collects only Button instances, default group first, then play group; views that are not
     * Buttons are left out.
     */
    ArrayList<Button> getAllButtons() {
        // first put buttons into a new list
        ArrayList<Button> buttons = new ArrayList<>();
        for (View v : viewsDefault){
            if(v instanceof Button) {
                buttons.add((Button) v);
            }
        }
        for (View v : viewsPlay){
            if(v instanceof Button) {
                buttons.add((Button) v);
            }
        }
        return buttons;
    }

    /**
     * Hiding also stops the pulse with clearAnimation; showing only changes visibility and does
     * not start a new animation.
     */
    private void showHideDailyGift(boolean showIt) {
        if(!showIt){
            imgDailyGift.clearAnimation();
        }
        imgDailyGift.setVisibility(showIt ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the pulse and wires a tap to the daily dialog, whose refresh callback runs
     * refreshDailyGift again. The icon is then hidden until the asynchronous check decides.
     */
    private void initDailyGift(View currentView) {
        imgDailyGift = (ImageView)currentView.findViewById(R.id.imgDailyGift);

        initDailyGiftAnimation(imgDailyGift);

        imgDailyGift .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DailyGiftManager.showDailyDialogCaller(getActivity(), new DailyGiftManager.OnRefreshGiftButtonNeedListener() {
                    @Override
                    public void onRefreshGiftButtonNeed() {
                        refreshDailyGift();
                    }
                });
            }
        });
        imgDailyGift.setVisibility(View.GONE);
        refreshDailyGift();
    }

    private void refreshDailyGift() {
        // The listener gets true when today's gift is not yet collected, which shows the icon;
        // false hides it.
        DailyGiftManager.netNotYetCollectedToday(new DailyGiftManager.OnNetNotYetCollectedTodayFinishedListener() {
            @Override
            public void OnNetNotYetCollectedTodayFinished(boolean showDailyGift) {
                if(imgDailyGift != null){
                    showHideDailyGift(showDailyGift);
                } else {
                    Toast.makeText(ZTSApplication.getContext(), "No button", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Two 250 ms scale animations repeat forever: grow goes from 1.0 to 0.8 and shrink from 0.8 to
     * 1.0. The pivot is half the view's current width and height, in absolute pixels.
     */
    private void initDailyGiftAnimation(ImageView currentImage) {
        float growTo = 0.8f;
        ScaleAnimation grow = new ScaleAnimation(1f, growTo, 1f, growTo,
                currentImage.getWidth()/2,
                currentImage.getHeight()/2);
        grow.setDuration(250);
        grow.setRepeatCount(Animation.INFINITE);
        grow.setInterpolator(new LinearInterpolator());

        ScaleAnimation shrink =new ScaleAnimation(growTo, 1f, growTo, 1f,
                currentImage.getWidth()/2,
                currentImage.getHeight()/2);
        shrink.setDuration(250);
        shrink.setRepeatCount(Animation.INFINITE);
        shrink.setInterpolator(new LinearInterpolator());

        // Both children run together, so their scales multiply. At equal progress fractions, the
        // start gives 1.0 × 0.8 = 0.8, the halfway point gives 0.9 × 0.9 = 0.81, and the end gives
        // 0.8 × 1.0 = 0.8.
        AnimationSet as = new AnimationSet(true);
        as.addAnimation(grow);
        as.addAnimation(shrink);
        // We still need the infinite repeat
        as.setRepeatCount(Animation.INFINITE);
        currentImage.startAnimation(as);
    }


    /**
     * The label appears only when FileManager reports modded files. When they are modded by URI
     * its text becomes MODDED(SLOW); otherwise the layout's own text stays.
     */
    public void initLabelModded(View _rootView){
        if(FileManager.isModded()) {
            TextView ttxModded = (TextView) _rootView.findViewById(R.id.txModded);
            if(FileManager.isModdedByURI())
                    ttxModded.setText("MODDED(SLOW)");
            ttxModded.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Navigate to play submenu.
     */
    public Button initButtonSubmenuPlay(View _rootView){
        Button bt = (Button)_rootView.findViewById(R.id.btPlay);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Swaps the default group out for the play group instead of opening a new screen.
                setMenuMode(EMenuMode.PLAY);
            }
        });

        return bt;
    }



    /**
     * Navigate to account management.
     */
    public Button initButtonAccount(View _rootView){
        Button bt = (Button)_rootView.findViewById(R.id.btAccount);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), AccountActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an account activity already in the task is brought
                // forward and the activities above it are closed, instead of stacking a new copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        return bt;
    }

    /**
     * Launch running games.
     */
    public Button initButtonRunning(View _rootView){
        Button bt = (Button)_rootView.findViewById(R.id.btRunning);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The screen opens only when handleAndAskBStatus returns false. The static
                // RunningGamesFragment flags are set before the start and match the isnetworkmode
                // extra.
                if(!MainMenu.handleAndAskBStatus(getActivity())){
                    RunningGamesFragment.isNetworkMode = false;
                    RunningGamesFragment.isDraftGameList = false;
                    Intent i = new Intent(getActivity(), RunningGamesActivity.class);
                    i.putExtra("isnetworkmode", false);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                }
            }
        });

        return bt;
    }

    /**
     * Launch multiplayer running games
     */
    public Button initButtonMulti(View _rootView){
        Button bt = (Button)_rootView.findViewById(R.id.btMulti);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!MainMenu.handleAndAskBStatus(getActivity())){

                    boolean hasAccount = AccountDataHandler.hasAccount();
                    boolean isModded = FileManager.isModded();
                    Application.VersionInfo isB = Application.hasOldAppVersion();
                    // Multiplayer opens only when all three checks pass: a logged-in account,
                    // unmodded files and no old app version.
                    if(hasAccount && !isModded && ! isB.hasOldAppVersion) {
                        RunningGamesFragment.isNetworkMode = true;
                        RunningGamesFragment.isDraftGameList = false;
                        Intent i = new Intent(getActivity(), RunningGamesActivity.class);
                        i.putExtra("isnetworkmode", true);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }else{
                        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                        dialog.txtTitle.setText(R.string.ZTS_Warning);
                        boolean marketLink = false;
                        // The warning text follows the first failing check, in the same order as
                        // the condition above.
                        if(!hasAccount) {
                            dialog.txtMsg.setText(AccountDataHandler.getAccountProblemMsg());
                        }
                        else if(isModded)
                            dialog.txtMsg.setText("Modded version should not go multiplayer");
                        else if(isB.hasOldAppVersion) {
                            dialog.txtMsg.setText(Lang.getString(R.string.dialog_game_multiplayer_not_avail_wrong_version));
                            // Only the old-version case adds the store link button.
                            marketLink = true;
                        }
                        else
                            dialog.txtMsg.setText("You can not access Multiplayer for reason: 14");
                        // One-button dialog: OK simply closes it.
                        dialog.btCancel.setVisibility(View.GONE);
                        dialog.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                        if(marketLink)
                        addDialogMarketLinkButton(getActivity(), dialog);

                        dialog.show();
                    }
                }
            }
        });

        return bt;
    }


    /**
     * Same as the three-argument form with doTerminate false, so tapping the link only closes the
     * dialog.
     */
    public static void addDialogMarketLinkButton(final Activity callerActivity, final VisualPack.ArtDialog dialog){
        addDialogMarketLinkButton(callerActivity, dialog, false);
    }
    /**
     * Reveals the neutral button as a store link. After opening the URL, it either ends the app
     * run when doTerminate is true or just closes the dialog.
     */
    public static void addDialogMarketLinkButton(final Activity callerActivity, final VisualPack.ArtDialog dialog, final boolean doTerminate){
        dialog.btNeutral.setVisibility(View.VISIBLE);
        dialog.btNeutral.setText(Lang.getString(R.string.dialog_any_link_to_market_for_version));
        dialog.btNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZTSPacket.showWebUrl(callerActivity, Defines.URL_MARKET_LINK);
                if(doTerminate)
                    GameForm.terminateAppRun(callerActivity);
                else
                    dialog.cancel();
            }
        });
    }

    public Button initButtonCampaign(View _rootView){
        Button bt = (Button)_rootView.findViewById(R.id.btCampaign);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Like the other play buttons, this one navigates only when handleAndAskBStatus
                // returns false.
                if(!MainMenu.handleAndAskBStatus(getActivity())){
                    Intent i = new Intent(getActivity(), CampaignSub.class);
                    i.putExtra("modes", 100);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        });

        return bt;
    }

    public Button initButtonUpgrades(View _rootView){
        Button bt = (Button)_rootView.findViewById(R.id.btUpgrades);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The static shop mode is set before the start so that ShopActivity reads SHOP.
                ShopFragment.shopMode = ShopFragment.EMode.SHOP;
                Intent i = new Intent(getActivity(), ShopActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        return bt;
    }

    /**
     * Declared to return View even though the looked-up view is cast to Button, so it still passes
     * the instanceof check in getAllButtons.
     */
    public View initButtonGemSources(View _rootView){
        Button bt = (Button)_rootView.findViewById(R.id.btGemSources);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), GemSources.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        return bt;
    }

    /**
     * Launch the docs screen.
     */
    public Button initButtonDocs(View _rootView){
        Button bt = (Button)_rootView.findViewById(R.id.btDocs);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), DocsSub.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        return bt;
    }

    /**
     * Runs from onCreateView and from every onResume after the view exists, each time reloading
     * account data and setting the listeners again.
     */
    public void initSectionStats(){
        AccountDataHandler.AccountData data = new AccountDataHandler().getAccountData();
        imgBanner=(ImageView)rootView.findViewById(R.id.imgBanner);

        // The banner and player name are tappable only when logged in; level, XP and the progress
        // bar are filled either way.
        if(AccountDataHandler.hasAccount()){
            //show logged in layout
            View.OnClickListener pocl=new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    // Opens the logged player's profile; a cosmetic change there calls
                    // updateAvatar so the banner updates without waiting for onResume.
                    PlayerProfileFragment.showMe(getActivity(), AccountDataHandler.getLoggedPlayerName(), null, new PlayerProfileFragment.OnCosmeticChangedListener(){
                        @Override
                        public void onCosmeticChanged() {
                            updateAvatar();
                        }});
                }

            };

            imgBanner.setOnClickListener(pocl);
            TextView tx=(TextView)rootView.findViewById(R.id.txPlayerName);
            tx.setText(AccountDataHandler.getLoggedPlayerName());
            tx.setOnClickListener(pocl);
        }
        else
            ((TextView)rootView.findViewById(R.id.txPlayerName)).setText(R.string.main_menu_stats_not_logged);
        ((TextView)rootView.findViewById(R.id.txLevel)).setText(String.valueOf(data.getXp().getLevel()));
        ((TextView)rootView.findViewById(R.id.txXp)).setText(String.valueOf(data.getXp().getLevelXpPerTotalXP()));

        // The bar's maximum is the XP needed for the next level and its progress is the XP within
        // the current level. For example, 30 of 120 fills a quarter.
        ProgressBar pb = (ProgressBar)rootView.findViewById(R.id.pbXp);
        pb.setMax(data.getXp().getXPNeedForNextLevel());
        pb.setProgress(data.getXp().getLevelXp());
    }

    //<editor-fold desc="Music">

    public static ImageButton initButtonMusic(final Context c, View _rootView){
        final ImageButton bt = (ImageButton)_rootView.findViewById(R.id.btMusic);
        boolean PreferenceMusic = Prefs.getBool(c, SettingsFragment.PREF_KEY_MUSIC, true);

        if(PreferenceMusic)
            bt.setImageResource(R.drawable.button_music_on_small);
        else
            bt.setImageResource(R.drawable.button_music_off_small);

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the stored value again at tap time instead of using the outer one, so a
                // change made elsewhere is respected. For example, a stored true becomes false, is
                // saved, and MusicManager is told.
                boolean PreferenceMusic = !Prefs.getBool(c, SettingsFragment.PREF_KEY_MUSIC, true);
                Prefs.setBool(c, SettingsFragment.PREF_KEY_MUSIC, PreferenceMusic);
                MusicManager.refreshPrefChanged(c, 0);
                if(PreferenceMusic)
                    bt.setImageResource(R.drawable.button_music_on_small);
                else
                    bt.setImageResource(R.drawable.button_music_off_small);

            }
        });

        return bt;
    }

    //</editor-fold>

    enum EMenuMode { DEFAULT, PLAY}


    /**
     * beginDelayedTransition must run before the visibility changes so they animate. With PLAY,
     * the play views become VISIBLE while the default views, music button and stats become GONE;
     * DEFAULT is the reverse.
     */
    public void setMenuMode(EMenuMode mode){
        final ViewGroup root = rootView;
        TransitionManager.beginDelayedTransition(root);

        // Set before the loops because getVisibilityForMode compares against this.mode.
        this.mode = mode;
        for(View bt: viewsPlay)
            bt.setVisibility(getVisibilityForMode(EMenuMode.PLAY));

        for(View bt: viewsDefault)
            bt.setVisibility(getVisibilityForMode(EMenuMode.DEFAULT));

        btMusic.setVisibility(getVisibilityForMode(EMenuMode.DEFAULT));

        rootView.findViewById(R.id.layoutStats).setVisibility(getVisibilityForMode(EMenuMode.DEFAULT));

    }

    /**
     * Returns VISIBLE when the given group mode equals the current mode, GONE otherwise.
     */
    private int getVisibilityForMode(EMenuMode mode) {
        return this.mode == mode ? View.VISIBLE : View.GONE;
    }

    @Override
    public void onResume() {

        // Only the stats refresh is guarded; btMusic is used unchecked below, so onResume relies
        // on onCreateView having run.
        if(rootView != null)
            initSectionStats();

        boolean PreferenceMusic = Prefs.getBool(getActivity(), SettingsFragment.PREF_KEY_MUSIC, true);

        if(PreferenceMusic)
            btMusic.setImageResource(R.drawable.button_music_on_small);
        else
            btMusic.setImageResource(R.drawable.button_music_off_small);


        // Reloads the avatar in case the cosmetic changed on another screen.
        updateAvatar();
        super.onResume();
    }

    private void updateAvatar() {
        // Only a positive cosmetic id updates the banner; zero or a negative value leaves the
        // layout's image in place.
        int bannerTypeId = new AccountDataHandler().getAccountData().getSelectedCosmetic(CosmCommon.ECosmeticType.AVATAR);
        if(bannerTypeId > 0)
            PlayerProfileFragment.updateBannerImage(getActivity(), bannerTypeId, imgBanner);
    }
}
