/*
 * Builds a submenu screen with four button groups (default, help, leaderboards, cosmetics), and
 * only one group is visible at a time. onCreateView first collects the buttons into per-mode lists
 * in findViews, then wires each group's click handlers, then styles them, and finally calls
 * setMenuMode to show the default group. Mode buttons call setMenuMode, which switches visibility
 * and then re-hides buttons that depend on permissions or content. Developer, modder and admin
 * buttons sit outside the groups and get their visibility once, from the user's role. File picks
 * come back through the registered byteFilePickerLauncher callback or through onActivityResult,
 * depending on how the picker was started.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSAlertDialogItems;
import com.library.zts.ZTSConstants;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.account.friends.FriendsListActivity;
import com.tellevan.strategylibrary.achievements.AchievementsActivity;
import com.tellevan.strategylibrary.achievements.AchievementsFragment;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsFiles;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.cosmetics.CosmeticsFragment;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.docs.WebDialogHandler;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gems.GemSourcesMyApps;
import com.tellevan.strategylibrary.gems.GemsourceCallManager;
import com.tellevan.strategylibrary.gems.daily.DailyGiftManager;
import com.tellevan.strategylibrary.map.MapIdentInfo;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.messaging.GemAvailableNotifManager;
import com.tellevan.strategylibrary.server.AssetUploadLogged;
import com.tellevan.strategylibrary.server.Questions.Questionnaires;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * This is functionality about reading, help/manual pages.
 * It is a sub menu fragment with help, leaderboards, cosmetics, maintenance and developer tools.
 */
public class DocsSubFragment extends Fragment {

    /**
     * Request code for the first modder file picker; that picker is started on the host activity,
     * so its result goes there and not to this fragment's onActivityResult.
     */
    public static final int ACTIVITY_CHOOSE_FILE = 3;
    /**
     * Request code for the modder folder-tree picker; onActivityResult below handles only this
     * code.
     */
    public static final int ACTIVITY_CHOOSE_FILE_ANDROID10 = 4;
    /**
     * Request code used by contentSendOpenFilePickerOLD; the current content upload uses
     * byteFilePickerLauncher and needs no code.
     */
    public static final int ACTIVITY_CHOOSE_FILE_CONTENT_UPLOAD = 42;

    /**
     * Text placed at the start of the maps-info developer attachment, ahead of a dashed separator;
     * if it is null, string concatenation writes the word null.
     */
    static public String DEV_show_in_developer_email;
    /**
     * Appended to the end of the maps-info developer mail body.
     */
    static public String DEV_Additinal_msg = "";    //as a msg, mailed to the developer

    /**
     * Inflated layout root; findViews looks up every button in it, and setMenuMode animates
     * changes within it.
     */
    ViewGroup rootView;
    /**
     * Current menu mode; the close button reads it to decide between going back to DEFAULT and
     * finishing the activity.
     */
    EMenuMode mode = EMenuMode.DEFAULT;

    Button btHelp, btMaintenance, btDiscord, btYouTube, btVersion, btCredits, btLogCatSend, btContentSend, btHelpMain, btHelpUnits, btHelpMapeditor, btHelpTechTree, btHelpCatTree, btQue;
    Button btSettings, btFriends, btLeaderboards, btDaily, btAchievements, btMapEdit, btForums;
    Button btCosmetics, btCosmeticsUnits, btCosmeticsPacks, btCosmeticsDefaults, btCosmeticsOthers;
    Button btCosmeticsLoadingScreens, btCosmeticsAvatars, btCosmeticsMusic, btCosmeticsMusicMenu;
    Button btLeaderboardMostStars, btLeaderboardMostMpWins, btLeaderboardMostLevel, btFame;

    /**
     * Mode groups filled by findViews; setMenuMode makes exactly one list visible and hides the
     * other three.
     */
    ArrayList<View> viewsDefault = new ArrayList<>();
    ArrayList<View> viewsHelp = new ArrayList<>();
    ArrayList<View> viewsLeaderboard = new ArrayList<>();
    ArrayList<View> viewsCosmetics = new ArrayList<>();
    /**
     * Stays null until setButtonsMenuHelp reads the credits asset; while it is null,
     * disableNotImplementedOnes hides the credits button.
     */
    String creditsToShow = null;
    /**
     * Registered in onCreateView and launched by contentSendOpenFilePicker.
     */
    private ActivityResultLauncher<Intent> byteFilePickerLauncher;  // For byte-based file selection


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Switches the visible group; a call replaces any visibility set earlier on grouped buttons,
     * so it is followed at once by disableNotImplementedOnes.
     */
    public void setMenuMode(final EMenuMode mode) {
        // Animates the visibility changes below within rootView, so rootView must already be
        // inflated.
        TransitionManager.beginDelayedTransition(rootView);

        // Every group starts hidden, and the branch below turns on one; any mode other than HELP,
        // LEADERBOARDS or COSMETICS falls to the default group.
        int helpVisibility = View.GONE;
        int defaultVisibility = View.GONE;
        int leaderboardVisibility = View.GONE;
        int cosmeticVisibility = View.GONE;
        if (mode == EMenuMode.HELP) helpVisibility = View.VISIBLE;
        else if (mode == EMenuMode.LEADERBOARDS) leaderboardVisibility = View.VISIBLE;
        else if (mode == EMenuMode.COSMETICS) cosmeticVisibility = View.VISIBLE;
        else defaultVisibility = View.VISIBLE;

        // All four loops run on each call, so a button's visibility always comes from its group,
        // whatever it was before.
        for (View v : viewsHelp) v.setVisibility(helpVisibility);
        for (View v : viewsDefault) v.setVisibility(defaultVisibility);
        for (View v : viewsLeaderboard) v.setVisibility(leaderboardVisibility);
        for (View v : viewsCosmetics) v.setVisibility(cosmeticVisibility);

        // Runs after the cosmetics loop so that btCosmeticsOthers stays hidden even when its group
        // is shown.
        btCosmeticsOthers.setVisibility(View.GONE);

        this.mode = mode;
        // Must come after the loops, because they have just made every help button visible again.
        disableNotImplementedOnes();
    }


    /**
     * Re-hides four help buttons whose availability does not change with mode: content upload
     * without permission, credits with no text, and the tech and category trees when Defines turns
     * them off.
     */
    private void disableNotImplementedOnes() {
        if (!UserPermissions.isUserAbleToSendContent())
            btContentSend.setVisibility(View.GONE);
        if (creditsToShow == null)
            btCredits.setVisibility(View.GONE);
        if (!Defines.IS_TECH_TREE_AVAILABLE)
            btHelpTechTree.setVisibility(View.GONE);
        if (!Defines.IS_CAT_TREE_AVAILABLE)
            btHelpCatTree.setVisibility(View.GONE);
    }

    /**
     * Joins all four groups into one Button list for setButtonFonts; btClose and the developer
     * buttons are not in the groups, so they are left out of the styling.
     */
    ArrayList<Button> getAllButtons() {
        ArrayList<Button> x = new ArrayList<Button>();
        // The unchecked casts hold because findViews adds only Button instances to these lists.
        x.addAll((ArrayList<Button>) (ArrayList<?>) viewsHelp);
        x.addAll((ArrayList<Button>) (ArrayList<?>) viewsDefault);
        x.addAll((ArrayList<Button>) (ArrayList<?>) viewsLeaderboard);
        x.addAll((ArrayList<Button>) (ArrayList<?>) viewsCosmetics);
        return x;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The order below matters: findViews must fill the fields before any listener is set, and
        // setButtonsMenuHelp must set creditsToShow before setMenuMode checks it.
        rootView = (ViewGroup) inflater.inflate(
                R.layout.docs_sub_menu, container, false);

        findViews();
        // Without terrain resources the host activity is asked to finish, but this method still
        // goes on to build and return the view.
        if (!GameForm.isResourceTerrainsOk()) {
            Log.e(Defines.APP_PREFIX, "DocsSubFragment onViewCreated: still no resources - so quitting!");
            getActivity().finish();
        }

        setButtonsMenuDefault();
        setButtonsMenuHelp();
        setButtonsMenuLeaderboards();
        setButtonsMenuCosmetics();
        setButtonsDeveloper();

        // Styling runs after the listeners are set and before the first mode switch.
        setButtonFonts();


        if (Defines.APP_PREFIX != "AOF")
            rootView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));

        // Register the ActivityResultLauncher
        byteFilePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Runs when the content-upload chooser returns; a cancelled pick or an
                        // empty result does nothing.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Uri uri = result.getData().getData();
                            if (uri != null) {
                                try {
                                    // Take persistable URI permission
                                    if (getActivity() != null) {
                                        // Asks to keep read access to the picked document;
                                        // providers that cannot grant persistable access throw
                                        // SecurityException, which is logged, and the upload goes
                                        // on with the temporary grant.
                                        getActivity().getContentResolver().takePersistableUriPermission(
                                                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } else {
                                        getActivity()
                                                .getContentResolver()
                                                .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                } catch (SecurityException e) {
                                    // Handle the case where the URI doesn't support persistable permissions
                                    Log.w("FilePicker", "Persistable permission not supported by provider, continuing anyway.");
                                }

                                // The activity is read again because the fragment may have
                                // detached while the picker was open; the upload runs only while
                                // it is still attached.
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    AssetUploadLogged.processSelectedFile(activity, uri);
                                }
                            }
                        }
                    }
                }
        );

        // Shows the default group and applies the permission and content hides for the first time.
        setMenuMode(EMenuMode.DEFAULT);
        return rootView;

    }

    /**
     * Wires the cosmetics entry button and each cosmetics item; every item hands off to
     * CosmUnitHandler, CosmCommon or an ArtDialog.
     */
    private void setButtonsMenuCosmetics() {

        // Entry button from the default group that swaps in the cosmetics group.
        btCosmetics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuMode(EMenuMode.COSMETICS);
            }
        });

        // Each handler reads getActivity() at click time, so the current host activity is used.
        btCosmeticsUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CosmUnitHandler.showDialogBuildForCosmetics(getActivity());
            }
        });
        btCosmeticsPacks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CosmCommon.showPacksList(getActivity());
            }
        });

        // Asks for confirmation first; only OK clears the selections, and Cancel is made visible
        // so the user can back out.
        btCosmeticsDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
                artDialog.txtMsg.setText(R.string.main_menu_cosmetics_defaults_ask);
                artDialog.btCancel.setVisibility(View.VISIBLE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new handler reads the account data, every cosmetic unit selection is
                        // unselected, and the result is saved before the dialog closes.
                        AccountDataHandler accountDataHandler = new AccountDataHandler();
                        accountDataHandler.getAccountData().unselectAllCosmeticUnitSelections();
                        accountDataHandler.saveAccountData();
                        artDialog.cancel();
                    }
                });
                artDialog.show();
            }
        });

        btCosmeticsLoadingScreens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CosmCommon.showWallpaperList(getActivity());
            }
        });
        btCosmeticsAvatars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CosmCommon.showAvatarList(getActivity(), null);
            }
        });

        btCosmeticsMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CosmCommon.showCosmeticList(getActivity(),
                        CosmeticsFragment.EListModes.MUSIC_INGAME, null);
            }
        });

        btCosmeticsMusicMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CosmCommon.showCosmeticList(getActivity(),
                        CosmeticsFragment.EListModes.MUSIC_MENU, null);
            }
        });

        // Shared listener that shows a one-button notice; it is attached only to
        // btCosmeticsOthers.
        View.OnClickListener comingSoonListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                        artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
                        artDialog.txtMsg.setText("Coming soon...");
                        artDialog.btCancel.setVisibility(View.GONE);
                        artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                artDialog.cancel();
                            }
                        });
                        artDialog.show();
                    }
                };

        // setMenuMode hides this button after every mode switch, so this listener is reached only
        // if the button is made visible elsewhere.
        btCosmeticsOthers.setOnClickListener(comingSoonListener);

    }

    /**
     * Wires the leaderboards entry button and its boards; each board opens its URL in a ZTSPacket
     * web dialog with the same theme and layout.
     */
    private void setButtonsMenuLeaderboards() {
        btLeaderboards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuMode(EMenuMode.LEADERBOARDS);
            }
        });

        // The URL is the configured stars base URL with Defines.APP_PREFIX appended, and the
        // dialog title is the string resource given.
        btLeaderboardMostStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.DialogWebView d = new ZTSPacket.DialogWebView(getActivity(), Defines.URL_LEADERBOARD_STARS + Defines.APP_PREFIX, ZTSPacket.DialogWebView.EContentInputType.URL, R.string.main_menu_leaderboards_most_stars,
                        new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news), null);
                d.show();
            }
        });


        btLeaderboardMostLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.DialogWebView d = new ZTSPacket.DialogWebView(getActivity(), Defines.URL_LEADERBOARD_LEVEL + Defines.APP_PREFIX, ZTSPacket.DialogWebView.EContentInputType.URL, R.string.main_menu_leaderboards_most_level,
                        new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news), null);
                d.show();
            }
        });

        btLeaderboardMostMpWins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.DialogWebView d = new ZTSPacket.DialogWebView(getActivity(), Defines.URL_LEADERBOARD_MP_WINS + Defines.APP_PREFIX, ZTSPacket.DialogWebView.EContentInputType.URL, R.string.main_menu_leaderboards_most_mp_wins,
                        new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news), null);
                d.show();

            }
        });


        // The hall-of-fame button is either hidden here or given its listener, never both.
        if (ZTSPacket.isStrEmpty(Defines.URL_FORUM_HALL_OF_FAMES_LINK))    //avoiding bad links
            btFame.setVisibility(View.GONE);
        else
            btFame.setOnClickListener(new View.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(View v)
                                          {
                                              ZTSPacket.showWebUrl(getActivity(), Defines.URL_FORUM_HALL_OF_FAMES_LINK);
                                          }
                                      }
            );
    }

    /**
     * Wires the default group: mode switch to help, the activities it opens, the external links,
     * and the version/news dialog.
     */
    public void setButtonsMenuDefault() {

        btHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuMode(EMenuMode.HELP);
            }
        });


        // Sets the achievements screen's static mode to OUT_GAME before the activity starts;
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance in the task.
        btAchievements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(getActivity(), AchievementsActivity.class);
                AchievementsFragment.mode = AchievementsFragment.EMode.OUT_GAME;
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newIntent);
            }
        });

        // Opens the daily gift dialog; the refresh listener passed does nothing.
        btDaily.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyGiftManager.showDailyDialogCaller(getActivity(), new DailyGiftManager.OnRefreshGiftButtonNeedListener() {
                    @Override
                    public void onRefreshGiftButtonNeed() {
                    }
                });
            }
        }));

        btFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendsListActivity.showFriendsForm(getActivity());
            }
        });

        // Opens settings with CLEAR_TOP, like the achievements button.
        btSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(getActivity(), SettingsActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newIntent);
            }
        });

        // The map editor requires a logged-in player; without a global ID, only an informational
        // dialog is shown.
        btMapEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AccountDataHandler.getLoggedPlayerGlobalID(getActivity()) == null) {

                    final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
                    artDialog.txtMsg.setText(R.string.map_edit_not_logged);
                    artDialog.btCancel.setVisibility(View.GONE);
                    artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            artDialog.cancel();
                        }
                    });
                    artDialog.show();
                } else {
                    // Goes on only when MainMenu.handleAndAskBStatus returns false.
                    if (!MainMenu.handleAndAskBStatus(getActivity())) {
                        // Configures the running-games list through its static fields, with
                        // network mode off and the draft list on, before starting the activity.
                        RunningGamesFragment.isNetworkMode = false;
                        RunningGamesFragment.isDraftGameList = true;
                        boolean isSinglePlayer = false;
                        // The isnetworkmode extra carries the local isSinglePlayer value, which is
                        // false here.
                        Intent newIntent = new Intent(getActivity(), RunningGamesActivity.class);
                        newIntent.putExtra("isnetworkmode", isSinglePlayer);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(newIntent);
                    }
                }

            }
        });


        // Links with an empty configured URL are hidden; otherwise they open in the browser
        // through ZTSPacket.showWebUrl.
        if (ZTSPacket.isStrEmpty(Defines.URL_DISCORD_LINK)) {
            btDiscord.setVisibility(View.GONE);
        } else {
            btDiscord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZTSPacket.showWebUrl(getActivity(), Defines.URL_DISCORD_LINK);
                }
            });
        }

        if (ZTSPacket.isStrEmpty(Defines.URL_YOUTUBE_LINK)) {
            btYouTube.setVisibility(View.GONE);
        } else {
            btYouTube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZTSPacket.showWebUrl(getActivity(), Defines.URL_YOUTUBE_LINK);
                }
            });
        }


        // Shows the bundled news asset in a help dialog with a navigation listener that watches
        // links clicked inside it.
        btVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("LINKX", "version click");
                WebDialogHandler.showHelpDialog(getActivity(), 0, ZTSConstants.ASSET_FILE_NEWS, new WebDialogHandler.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news),
                        new WebDialogHandler.OnWebNavigationListener() {
                            @Override
                            public WebDialogHandler.NavigationTarget onWebNavigation(String url) {

                                Log.e("LINKX", "this:" + url);
                                // Any link containing discord.gg is sent to the configured Discord
                                // URL instead of the clicked one, and returning
                                // NavigationTarget(true) stands in for the dialog's own
                                // navigation.
                                if (url.contains("discord.gg")) {
                                    Log.e("LINKX", "showing discord " + url);

                                    ZTSPacket.showWebUrl(getActivity(), Defines.URL_DISCORD_LINK);

                                    return new WebDialogHandler.NavigationTarget(true);
                                }
                                return null; //default behaviour
                            }

                        }
                );

            }
        });
    }

    /**
     * Wires the help group, the maintenance menu, the credits text, the logcat mail and the
     * content upload; it also sets creditsToShow, which setMenuMode later checks.
     */
    public void setButtonsMenuHelp() {

        btHelpMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds depend on a Defines flag: either unit stats HTML generated for all units,
                // or the static help asset in a ZTSPacket dialog.
                if (Defines.IS_HELP_FILE_GENERATED_TYPE) {
                    DocHandler.showUnitsStatsHTMLForAllUnits(getActivity());
                } else {
                    ZTSPacket.showHelpDialog(getActivity(), 0, ZTSConstants.ASSET_FILE_HELP, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
                }
            }
        });


        btHelpUnits.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A UiDialogs built with null is enough to show the unit help picker.
                        new UiDialogs(null).showDialogBuildForUnitHelp(getActivity());
                    }
                }
        );

        btHelpMapeditor.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ZTSPacket.showHelpDialog(getActivity(), 0, Defines.MAPEDITOR_HELP, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
                    }
                }
        );


        btQue.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Questionnaires.showQueView(getActivity());
                    }
                }
        );


        // The tech-tree and category-tree buttons are wired only when Defines allows them;
        // otherwise they are hidden here and again by disableNotImplementedOnes after each mode
        // switch.
        if (Defines.IS_TECH_TREE_AVAILABLE) {
            btHelpTechTree.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ZTSPacket.showHelpDialog(getActivity(), 0, Defines.FILE_TECH_TREE, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
                        }
                    }
            );

        } else
            btHelpTechTree.setVisibility(View.GONE);

        if (Defines.IS_CAT_TREE_AVAILABLE) {
            btHelpCatTree.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ZTSPacket.showHelpDialog(getActivity(), 0, Defines.FILE_CAT_TREE, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
                        }
                    }
            );

        } else
            btHelpCatTree.setVisibility(View.GONE);


        btMaintenance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonMaintenanceClick();
            }
        });


        // The credits asset is read with its line breaks kept and then reformatted in the steps
        // below.
        creditsToShow = ToolsFiles.readAssetTextFileKeepLines(getActivity().getAssets(), Defines.TEXT_WEB_CREDITS);
        // Trace for a line "Art -- Music | Code" followed by "Next": the newline first doubles
        // into a blank line, then "--" and "|" each become a line break, giving "Art ", " Music ",
        // " Code", blank, "Next".
        creditsToShow = creditsToShow.replace("\n", "\n\n");
        creditsToShow = creditsToShow.replace("--", "\n");
        creditsToShow = creditsToShow.replace("|", "\n");
        // Strips horizontal whitespace at the start and end of every line in multiline mode, so
        // the trace above ends as "Art", "Music", "Code", blank, "Next".
        creditsToShow = creditsToShow.replaceAll("(?m)^\\h+|\\h+$", "");

        // Shows the credits in a simple ArtDialog in 13sp monospace, with web URLs turned into
        // blue clickable links.
        btCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisualPack.ArtDialog a = VisualPack.showArtDialogSimpleMessage(getActivity(), "Credits", creditsToShow);
                a.txtMsg.setTypeface(Typeface.MONOSPACE);
                a.txtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                // Linkify runs after the text is set, since it scans the text the view already
                // holds.
                Linkify.addLinks(a.txtMsg, Linkify.WEB_URLS);
                a.txtMsg.setLinkTextColor(getResources().getColor(R.color.solid_blue));
            }
        });

        // Mails logcat output to the developer address as attached_file.txt, with the app, user
        // and phone info block added after it.
        btLogCatSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mail text names the player as name(globalId); either value appears as null
                // if nobody is logged in.
                String userGid = AccountFragment.getLoggedPlayerGlobalID(getActivity());
                String userName = AccountFragment.getLoggedPlayerName(getActivity());
                String logcat = ZTSPacket.getLogCat("time", null, null, 30000) + "\n\n" + ZTSPacket.getAppVersionAndUserAndPhoneInfoDataBlock(getActivity());

                String additional = Defines.APP_PREFIX + " LOGCAT from  " + userName + "(" + userGid + ")";

                ZTSPacket.sendAnyEmail(getActivity(), new String[]{Defines.EMAIL_ZTS},
                        Defines.APP_PREFIX + ": sendingattachment", additional,
                        new ZTSPacket.EmailAttachments("attached_file.txt", logcat), ZTSPacket.ESendAnyEmailTypes.Message);
            }
        });


        // Users without content-send permission get no listener and a hidden button.
        if (UserPermissions.isUserAbleToSendContent())
            btContentSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String loggedAccountID = AccountFragment.getLoggedPlayerGlobalID(getActivity());
                    String loggedAccountName = AccountFragment.getLoggedPlayerName(getActivity());

                    // Opens the chooser; the picked file comes back through
                    // byteFilePickerLauncher's callback in onCreateView.
                    contentSendOpenFilePicker();
                }
            });
        else btContentSend.setVisibility(View.GONE);
    }


    /**
     * Older upload picker: it uses startActivityForResult with ACTIVITY_CHOOSE_FILE_CONTENT_UPLOAD
     * and catches only ActivityNotFoundException.
     */
    private void contentSendOpenFilePickerOLD() {
        Intent fileExploreIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileExploreIntent.setType("*/*");  // No specific MIME type
        fileExploreIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Log.e("CONTENT_SEND", "calling file chooser");
        try {
            startActivityForResult(
                    Intent.createChooser(fileExploreIntent, "Select a file to upload"),
                    ACTIVITY_CHOOSE_FILE_CONTENT_UPLOAD);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a system chooser for any openable file; the result goes to byteFilePickerLauncher,
     * which must already be registered by onCreateView.
     */
    private void contentSendOpenFilePicker() {
        Log.e("CONTENT_SEND", "calling file chooser");
        Intent fileExploreIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileExploreIntent.setType("*/*");
        fileExploreIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Read and persistable grant flags are requested so that the callback can try
        // takePersistableUriPermission.
        fileExploreIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        try {
            // Any exception from launching, such as no activity able to handle the intent, ends in
            // a toast rather than a crash.
            byteFilePickerLauncher.launch(Intent.createChooser(fileExploreIntent, "Select File to upload"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), "No file manager available.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Applies shared font and color styling to every grouped button from getAllButtons.
     */
    public void setButtonFonts() {
        Tools.setButtonFontsAndColor(getAllButtons());

    }

    // Summary     : This function will collect all GUI elements from the screen layout
    public void findViews()
    {
        // Each statement assigns the field and adds the same button to its mode group in one step;
        // the group chosen here decides when setMenuMode shows the button.
        viewsDefault.add(btHelp = (Button) rootView.findViewById(R.id.btHelp));
        viewsDefault.add(btLeaderboards = (Button) rootView.findViewById(R.id.btLeaderboards));

        viewsDefault.add(btAchievements = (Button) rootView.findViewById(R.id.btAchievements));
        viewsDefault.add(btFriends = (Button) rootView.findViewById(R.id.btFriends));
        viewsDefault.add(btDaily = (Button) rootView.findViewById(R.id.btDaily));
        viewsDefault.add(btSettings = (Button) rootView.findViewById(R.id.btSettings));
        viewsDefault.add(btCosmetics = (Button) rootView.findViewById(R.id.btCosmetics));
        viewsDefault.add(btMapEdit = (Button) rootView.findViewById(R.id.btMapEdit));
        viewsDefault.add(btDiscord = (Button) rootView.findViewById(R.id.btDiscord));
        viewsDefault.add(btYouTube = (Button) rootView.findViewById(R.id.btYoutube));
        viewsDefault.add(btVersion = (Button) rootView.findViewById(R.id.btVersion));


        // Help group: credits, maintenance, logcat, content upload and the help pages.
        viewsHelp.add(btCredits = (Button) rootView.findViewById(R.id.btCredits));
        viewsHelp.add(btMaintenance = (Button) rootView.findViewById(R.id.btMaintenance));
        viewsHelp.add(btLogCatSend = (Button) rootView.findViewById(R.id.btLogCatSend));
        viewsHelp.add(btContentSend = (Button) rootView.findViewById(R.id.btContentSend));
        viewsHelp.add(btHelpMain = (Button) rootView.findViewById(R.id.btHelpMain));
        viewsHelp.add(btHelpUnits = (Button) rootView.findViewById(R.id.btHelpUnits));
        viewsHelp.add(btHelpMapeditor = (Button) rootView.findViewById(R.id.btHelpMapeditor));
        viewsHelp.add(btHelpTechTree = (Button) rootView.findViewById(R.id.btHelpTechTree));
        viewsHelp.add(btHelpCatTree = (Button) rootView.findViewById(R.id.btHelpCatTree));
        viewsHelp.add(btQue = (Button) rootView.findViewById(R.id.btQue));

        // Leaderboard group, including the hall-of-fame link button.
        viewsLeaderboard.add(btLeaderboardMostStars = (Button) rootView.findViewById(R.id.btLeaderboardMostStars));
        viewsLeaderboard.add(btLeaderboardMostMpWins = (Button) rootView.findViewById(R.id.btLeaderboardMostMpWins));
        viewsLeaderboard.add(btLeaderboardMostLevel = (Button) rootView.findViewById(R.id.btLeaderboardMostLevel));
        viewsLeaderboard.add(btFame = (Button) rootView.findViewById(R.id.btFame));

        // Cosmetics group; btCosmeticsOthers is listed here, but setMenuMode always hides it
        // again.
        viewsCosmetics.add(btCosmeticsUnits = (Button) rootView.findViewById(R.id.btCosmeticsUnits));
        viewsCosmetics.add(btCosmeticsPacks = (Button) rootView.findViewById(R.id.btCosmeticsPacks));
        viewsCosmetics.add(btCosmeticsDefaults = (Button) rootView.findViewById(R.id.btCosmeticsDefaults));
        viewsCosmetics.add(btCosmeticsLoadingScreens = (Button) rootView.findViewById(R.id.btCosmeticsLoadingScreens));
        viewsCosmetics.add(btCosmeticsAvatars = (Button) rootView.findViewById(R.id.btCosmeticsAvatars));
        viewsCosmetics.add(btCosmeticsMusic = (Button) rootView.findViewById(R.id.btCosmeticsMusic));
        viewsCosmetics.add(btCosmeticsMusicMenu = (Button) rootView.findViewById(R.id.btCosmeticsMusicMenu));
        viewsCosmetics.add(btCosmeticsOthers = (Button) rootView.findViewById(R.id.btCosmeticsOthers));

        // btClose belongs to no group, so it stays visible in every mode; it is wired only when
        // the layout contains it.
        Button btClose = (Button) rootView.findViewById(R.id.btClose);
        if (btClose != null)
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close steps back to the default menu from any submenu, and closes the host
                    // activity only from the default menu.
                    if (mode != EMenuMode.DEFAULT) setMenuMode(EMenuMode.DEFAULT);
                    else getActivity().finish();
                }
            });

    }


    /**
     * Sets up role-gated tools that belong to no mode group; their visibility is decided once here
     * and setMenuMode does not change it.
     */
    public void setButtonsDeveloper() {

        // The local variable btDevModDir is reused below for several different buttons, each
        // looked up by its own ID.
        Button btDevModDir = (Button) rootView.findViewById(R.id.btDevModDir);
        Log.e("MODDING", "start");

        // Modders get a file picker for the mod directory; everyone else gets the button hidden.
        if (AccountFragment.isUserModder()) {
            btDevModDir.setVisibility(View.VISIBLE);
            // The mod directory is cleared before any picking starts, so it is empty even if the
            // user cancels the chooser.
            btDevModDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("MODDING", "clearModDir bef");
                    FileManager.clearModDir();
                    Log.e("MODDING", "clearModDir");

                    final Intent chooseFile;
                    Intent intent;
                    chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                    chooseFile.setType("file/*");
                    Log.e("MODDING", "chooseFile");
                    intent = Intent.createChooser(chooseFile, "Choose a file");
                    Log.e("MODDING", "createChooser");
                    // Started on the host activity, not on this fragment, so the result reaches
                    // the activity's onActivityResult with ACTIVITY_CHOOSE_FILE.
                    getActivity().startActivityForResult(intent, ACTIVITY_CHOOSE_FILE);
                    Log.e("MODDING", "startActivityForResult");

                }
            });
        } else btDevModDir.setVisibility(View.GONE);


        // Second modder button: picks a whole folder through the Storage Access Framework.
        btDevModDir = (Button) rootView.findViewById(R.id.btDevModDirURI);
        Log.e("MODDING", "start");
        if (AccountFragment.isUserModder()) {
            btDevModDir.setVisibility(View.VISIBLE);

            btDevModDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("MODDING", "clearModDir bef");
                    FileManager.clearModDir();
                    Log.e("MODDING", "clearModDir");

                    final Intent intent;
                    // ACTION_OPEN_DOCUMENT_TREE returns a tree URI, which onActivityResult stores
                    // as the mod location.
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE); // To open any directory from Other Apps or External Storage
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                    Log.e("MODDING", "chooseFile URI");
                    // Started on the fragment, so the result reaches this fragment's
                    // onActivityResult with ACTIVITY_CHOOSE_FILE_ANDROID10.
                    startActivityForResult(intent, ACTIVITY_CHOOSE_FILE_ANDROID10);
                    Log.e("MODDING", "chooseFile URI startActivityForResult");
                }
            });
        } else btDevModDir.setVisibility(View.GONE);


        // Third modder button: turns modding off by clearing the mod directory and then ends the
        // app run.
        btDevModDir = (Button) rootView.findViewById(R.id.btDevModClear);
        Log.e("MODDING", "start");
        if (AccountFragment.isUserModder()) {
            btDevModDir.setVisibility(View.VISIBLE);
            btDevModDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("MODDING", "btDevModClear clearModDir bef");
                    // Clearing happens at click time, before the dialog appears; OK then calls
                    // GameForm.terminateAppRun, and the dialog offers no cancel.
                    FileManager.clearModDir();
                    Log.e("MODDING", "btDevModClear clearModDir");

                    final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    artDialog.txtTitle.setText(R.string.ZTS_Information);
                    artDialog.txtMsg.setText("Modding turned off, needs restart");
                    artDialog.btCancel.setVisibility(View.GONE);
                    artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GameForm.terminateAppRun(getActivity());
                        }
                    });
                    artDialog.show();
                }
            });
        } else btDevModDir.setVisibility(View.GONE);

        // Admins and modders get the runtime-parameters editor; for other users this code leaves
        // the button's layout visibility as it is.
        if (AccountFragment.isUserAdmin() || AccountFragment.isUserModder()) {

            btDevModDir = (Button) rootView.findViewById(R.id.btDevParams);
            btDevModDir.setVisibility(View.VISIBLE);
            btDevModDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    artDialog.txtTitle.setText("Parameters");
                    artDialog.txtMsg.setText("Change these parameters");
                    final EditText et = new EditText(getActivity());
                    artDialog.llInject.addView(et);
                    et.setLines(10);
                    et.setText(Defines.RuntimeParameters);
                    artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View innerView) {
                            // OK replaces Defines.RuntimeParameters with the edited text as a
                            // whole; closing the dialog any other way keeps the old value.
                            Defines.RuntimeParameters = et.getText().toString();
                            // A parameter command: if the text contains this token, the saved
                            // wallpaper selections are cleared and the account data is saved, on
                            // every OK while the token stays in the text.
                            if (Defines.RuntimeParameters.contains("EXECUTE_COSMETICS_CLEAR_WALLPAPER_SELECTIONS=YES")) {
                                AccountDataHandler accountDataHandler = new AccountDataHandler();
                                accountDataHandler.getAccountData().getSelectedCosmetics(CosmCommon.ECosmeticType.WALLPAPER).clear();
                                accountDataHandler.saveAccountData();
                            }
                            artDialog.cancel();
                        }
                    });
                    artDialog.show();
                }
            });
        }


        // Both buttons are shown only to admins or to users with dev buttons; everyone else gets
        // both hidden.
        btDevModDir = (Button) rootView.findViewById(R.id.btDevStartInjectedMap);
        final Button btDevMapsInfo = (Button) rootView.findViewById(R.id.btDevMapsInfo);

        if (!AccountFragment.isUserAdmin(getActivity()) && !AccountFragment.isUserHaveDevButtons()) {
            btDevMapsInfo.setVisibility(View.GONE);
            btDevModDir.setVisibility(View.GONE);
        } else {
            btDevModDir.setVisibility(View.VISIBLE);
            btDevModDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets GameSetupFragment's static map ident and pass parameters before the
                    // injected launch.
                    GameSetupFragment.parameterPassMapIdent = null;
                    GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, 0);
                    // The JSON file is read only to check that it exists and is not empty; if it
                    // is missing or empty, a toast is shown and nothing is launched.
                    String tempJsonForInjection = ZTSPacket.Files.readStringFileFromSD("AOS/game.json");
                    if (tempJsonForInjection == null || ZTSPacket.isStrEmpty(tempJsonForInjection)) {
                        Toast.makeText(getActivity(), "No file found: game.json", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // GameForm gets the INJECTION_FILE marker as ld_game;
                    // GameSetupFragment.befLaunch runs before startActivity.
                    Intent newIntent = new Intent(getActivity(), GameForm.class);
                    newIntent.putExtra("ld_game", "INJECTION_FILE");
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    GameSetupFragment.befLaunch(getActivity());
                    getActivity().startActivity(newIntent);
                }
            });


            btDevMapsInfo.setVisibility(View.VISIBLE);
            btDevMapsInfo.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View view) {
                    // Collects memory, map, shop and preference statistics plus missing string
                    // resources into a diagnostics dialog that can be mailed.
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.getMemoryInfo(mi);
                    // availMem is in bytes, and integer division by 1048576 gives whole mebibytes;
                    // for example 1610612736 bytes gives 1536.
                    long availableMegs = mi.availMem / 1048576L;
                    int sumpaymap = Maps.getSumAllGemPayingMaps(getActivity());
                    int sumcampaignmap = Maps.getSumAllCampaignMaps();
                    ShopSummary ss = getSumShopitems();

                    Gson gson = new Gson();
                    // Every default shared preference value is measured by the length of its
                    // string form, and keys containing SAVEGAME: are counted separately from all
                    // other keys.
                    Map<String, ?> saveGames = PreferenceManager.getDefaultSharedPreferences(getActivity()).getAll();
                    int sumLenOthers = 0;
                    int sumLenSavegames = 0;

                    for (Map.Entry<String, ?> oneSaveGame : saveGames.entrySet()) {

                        String val = oneSaveGame.getValue().toString();
                        if (oneSaveGame.getKey().contains("SAVEGAME:"))
                            sumLenSavegames += val.length();
                        else
                            sumLenOthers += val.length();

                    }


                    // For each unit type name returned by getNonDescriptiveTextedOnes, a string
                    // resource line is built with a readable name from genNamingFromTypeName,
                    // ready to paste into a strings file.
                    String someMissingTexts = "";
                    for (String s : Unit.getNonDescriptiveTextedOnes()) {
                        someMissingTexts += "\n<string name=\"" + s + "\">" + genNamingFromTypeName(s) + "</string>";
                    }

                    // Enum names with no resource for their SPEC_ name get a placeholder line;
                    // getTextID returning zero or less counts as missing, and null names are
                    // skipped.
                    String[] specs = Tools.getEnumNames(Unit.ESpecUnitAction.class);
                    String spec = "";
                    for (String s : specs) {
                        if (s == null) continue;
                        int resID = Tools.getTextID("SPEC_" + s);
                        if (resID <= 0)
                            spec += "\n<string name=\"SPEC_" + s + "\">" + s + "</string>";

                    }
                    // DocHandler's last generated HTML is appended after the unit spec list, and
                    // again after the effect spec list below.
                    someMissingTexts += "\nSPECS SPECS SPECS UNIT specs: " + spec + "UNITSTATHTML:" + DocHandler.C_LAST_GENERATED_HTML;


                    // Same check for the effect spec enum, using the ESPEC_ prefix.
                    specs = Tools.getEnumNames(Const.ESpec.class);
                    spec = "";
                    for (String s : specs) {
                        if (s == null) continue;
                        int resID = Tools.getTextID("ESPEC_" + s);
                        if (resID <= 0)
                            spec += "\n<string name=\"ESPEC_" + s + "\">" + s + "</string>";

                    }
                    someMissingTexts += "\nSPECS SPECS SPECS EFFECT specs: " + spec + "UNITSTATHTML:" + DocHandler.C_LAST_GENERATED_HTML;


                    String additionalToMail = "";
                    // Text over 3000 characters is moved from the dialog body into the attachment,
                    // and the body keeps only a placeholder.
                    if (someMissingTexts.length() > 3000) {
                        additionalToMail = someMissingTexts;
                        someMissingTexts = "(in attachment)";
                    }
                    // The attachment is the developer text, a dashed separator, and any overflow
                    // text moved above.
                    final String attachmentToMail = DEV_show_in_developer_email + "--------------" + additionalToMail;
                    // Products are computed inline; for example 12 campaign maps show "x3
                    // stars:36", and 5 paying maps show "x4:20".
                    final String msgToMail =
                            "sharedpref size: other:" + sumLenOthers + " savegame:" + sumLenSavegames +
                                    "\nmemclass(mb): " + activityManager.getMemoryClass() + "\nlargeclass(mb): " + activityManager.getLargeMemoryClass() +
                                    "\navailableMegs:" + availableMegs + "\nHeapAllocSize:" + (Debug.getNativeHeapAllocatedSize() / 1024f / 1024f) + "\ngcm id:" + Prefs.getString(getActivity(), "gcm_reg_id", "") + "\nsum upgrades gemcost:" + ShopItems.getSumAllGemCosts() + "\nsum upgrades count:" + ShopItems.getSumAllUpgradesCount() +
                                    "\nsum paymaps:" + sumpaymap + " -> x4:" + sumpaymap * 4 +
                                    "\nsum campaign maps:" + sumcampaignmap + " -> x3 stars:" + sumcampaignmap * 3 +

                                    "\nsum shopunits:" + ss.unitsSumShopitem + " sum non shopunits:" + ss.unitsSumNonShopitem + " pct:" + ss.unitPercentInShop() + "%" + //
                                    "\nsum shoptechs:" + ss.techsSumShopitem + " sum non shoptechs:" + ss.techsSumNonShopitem + " pct:" + ss.techPercentInShop() + "%" + //

                                    "\nx missing texts:\n" + someMissingTexts + " DEV_show_in_developer_email text:\n(inattachment)" + "\nx DEV Additional msg" + DEV_Additinal_msg
                                    + "\n\n\n" + ZTSPacket.getAppVersionAndUserAndPhoneInfoDataBlock(getActivity());

                    // Each time the diagnostics open, the review and own-apps reward flags and the
                    // gem reminder timestamp are reset, before the dialog shows.
                    GemsourceCallManager.setMarketReviewUnRewarded();
                    GemSourcesMyApps.setUnRewarded();
                    GemAvailableNotifManager.clearReminderTs();

                    // OK only closes the dialog; the neutral Send button mails the body with the
                    // attachment to the developer address.
                    final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
                    artDialog.txtMsg.setText(msgToMail);
                    artDialog.btNeutral.setVisibility(View.VISIBLE);
                    artDialog.btNeutral.setText("Send");
                    artDialog.btCancel.setVisibility(View.GONE);
                    artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            artDialog.cancel();
                        }
                    });
                    artDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (attachmentToMail == null)
                                ZTSPacket.sendAnyEmail(getActivity(), new String[]{Defines.EMAIL_ZTS},
                                        "dev email", msgToMail
                                );
                            else
                                ZTSPacket.sendAnyEmail(getActivity(), new String[]{Defines.EMAIL_ZTS},
                                        Defines.APP_PREFIX + ": sendingattachment", msgToMail,
                                        new ZTSPacket.EmailAttachments("attached_file.txt", attachmentToMail), ZTSPacket.ESendAnyEmailTypes.Message);
                        }
                    });
                    artDialog.show();
                }
            });
        }


    }

    /**
     * The tree picked with btDevModDirURI becomes the mod folder; its read grant is taken for good,
     * so the folder stays readable on the next start.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the tree picker's code is handled; the result must be OK and must carry a URI.
        if (requestCode == ACTIVITY_CHOOSE_FILE_ANDROID10 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            getActivity().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            FileManager.setModUri(data.getData().toString());
        }
    }

    /**
     * Counts buildable units and technologies, split by whether they are shop items, for the
     * diagnostics text.
     */
    private ShopSummary getSumShopitems() {
        ShopSummary s = new ShopSummary();

        // getSample is called for every type except the one skipped here, so each remaining type
        // is expected to have a sample.
        for (int ut : Unit.getAllUnitTypes()) {
            if (ut == 1001) continue;
            Unit unit = UnitSamples.getSample(ut);
            // Only types with at least one builder that are not effects are counted.
            if (unit.builders != null && unit.builders.size() > 0 && !unit.isEffectAffect())
            {
                // Four counters result: non-shop tech, non-shop unit, shop tech and shop unit,
                // chosen by isDefaultUnitNonShopUnit and isTechnology.
                if (Unit.isDefaultUnitNonShopUnit(ut)) {
                    if (Unit.isTechnology(ut))
                        s.techsSumNonShopitem++;
                    else
                        s.unitsSumNonShopitem++;
                } else {
                    if (Unit.isTechnology(ut))
                        s.techsSumShopitem++;
                    else
                        s.unitsSumShopitem++;
                }
            }
        }
        return s;
    }

    /**
     * Holds the four counts from getSumShopitems and gives shop percentages rounded through
     * Tools.round to one decimal.
     */
    class ShopSummary {
        int unitsSumShopitem = 0, unitsSumNonShopitem = 0, techsSumShopitem = 0, techsSumNonShopitem = 0;

        /**
         * Example: 30 shop units and 10 non-shop units give 30*100/40 = 75.0; with both counts
         * zero, the float division is 0/0 and gives NaN instead of throwing.
         */
        public float unitPercentInShop() {
            return Tools.round(unitsSumShopitem * 100f / (this.unitsSumNonShopitem + this.unitsSumShopitem), 1);

        }

        public float techPercentInShop() {
            return Tools.round(techsSumShopitem * 100f / (this.techsSumNonShopitem + this.techsSumShopitem), 1);

        }

    }

    /**
     * Builds a text listing of upgrade chains, then of unlocking techs and obsoleting techs, each
     * entry ending with a semicolon and a newline.
     */
    private String genDepStrNOTUSED() {
        ArrayList<Integer> registered = new ArrayList<>();
        String dependantTech = "#REM:tech lines - lines;\n";
        // The shared registered list lets getSuccessor skip units already printed inside an
        // earlier chain.
        for (int i = 0; i < UnitSamples.samples.size(); i++) {
            Unit u = UnitSamples.samples.valueAt(i);
            String dep = getSuccessor(registered, u, true);
            if (!ZTSPacket.isStrEmpty(dep))
                dependantTech += dep + ";\n";
        }


        // The two headers open the unlocker and obsoletizer sections that are joined after the
        // chain lines.
        String tlu = "##;\n#REM:unlocker tech line;\n";
        String tlo = "##;\n#REM:obsoletizer tech line;\n";
        // For each technology, every sample is checked against it, so the work grows with the
        // square of the sample count.
        for (int i = 0; i < UnitSamples.samples.size(); i++) {
            Unit u = UnitSamples.samples.valueAt(i);
            if (u.isTechnology) {
                String unlockor = "";
                String obsoletigen = "";
                for (int j = 0; j < UnitSamples.samples.size(); j++) {
                    Unit u2 = UnitSamples.samples.valueAt(j);
                    // A unit counts as obsoleted by this tech only when the tech is one of its
                    // revoker techs and isRevokerTechOnly returns true for it.
                    if (u2.hasRevokerTech(u.type) && u2.isRevokerTechOnly(u.type, true))
                        obsoletigen += u2.unitTypeName + ",";
                    // Diagnostic log for one named tech and unit pair only.
                    if (ZTSPacket.cmpString(u.unitTypeName, "TECH_UPGRADE_UNIT_CROSSBOWMAN") && ZTSPacket.cmpString(u2.unitTypeName, "UNIT_CROSSBOWMAN"))
                        Log.e("TECHPRINT", "crossbow tech: hasREq" + u2.hasRequires(u.type) + " req tech" + u2.isRequirementTechOnly(u.type, true));
                    // A unit counts as unlocked by this tech only when it requires the tech and
                    // isRequirementTechOnly returns true for it.
                    if (u2.hasRequires(u.type) && u2.isRequirementTechOnly(u.type, true))
                        unlockor += u2.unitTypeName + ",";
                }

                // The trailing comma is cut before writing; for example "UNIT_A,UNIT_B," becomes
                // "[TECH_X]->UNIT_A,UNIT_B;".
                if (!ZTSPacket.isStrEmpty(obsoletigen)) {
                    obsoletigen = obsoletigen.substring(0, obsoletigen.length() - 1);
                    tlo += "[" + u.unitTypeName + "]->" + obsoletigen + ";\n";
                }
                if (!ZTSPacket.isStrEmpty(unlockor)) {
                    unlockor = unlockor.substring(0, unlockor.length() - 1);
                    tlu += "[" + u.unitTypeName + "]->" + unlockor + ";\n";
                }

            }

        }

        // Chains come first, then unlockers, then obsoletizers.
        String ret = dependantTech + tlu + tlo;
        return ret;

    }

    /**
     * Follows a unit's upgrade chain downward by recursion, writing each step as ->[techs]->next;
     * rubbishLeftovers gathers the types already written.
     */
    private String getSuccessor(ArrayList<Integer> rubbishLeftovers, Unit base, boolean orig) {
        //recursion with direction down
        if (rubbishLeftovers.contains(base.type)) return "";
        String ret = "";

        // A unit with no upgrade definition ends the chain and adds nothing.
        Unit.UnitUpgradeDef unitUpgradeDef = base.getUnitUpgradeDef();
        if (unitUpgradeDef != null) {
            // Only grantor techs that the next unit does not already list as requirements are
            // shown inside the brackets, joined with +.
            HashSet<Integer> granTech = unitUpgradeDef.getGrantorTech();
            Unit nextUnit = UnitSamples.getSample(unitUpgradeDef.grantedUnitType);
            String techNotInRequestButUpgrade = "";
            for (Integer g : granTech) {
                Unit tech = UnitSamples.getSample(g);
                // For example, grantors T1 and T2, where only T2 is a requirement of the next
                // unit, give "[T1]".
                if (!nextUnit.isRequirementTechOnly(g, false))
                    techNotInRequestButUpgrade += tech.unitTypeName + "+";
            }
            if (!ZTSPacket.isStrEmpty(techNotInRequestButUpgrade))
                techNotInRequestButUpgrade = techNotInRequestButUpgrade.substring(0, techNotInRequestButUpgrade.length() - 1);


            // Only the outermost call writes the starting unit's name; for example, A upgrading
            // via T to B, and B to C with no extra techs, gives "A->[T]->B->[]->C".
            if (orig) ret += base.unitTypeName;
            ret += "->[" + techNotInRequestButUpgrade + "]->" + nextUnit.unitTypeName;

            // The deeper part of the chain is written first, and then the next unit is marked, so
            // later top-level calls that start at it return empty.
            ret += getSuccessor(rubbishLeftovers, nextUnit, false);
            rubbishLeftovers.add(nextUnit.type);
        }
        return ret;
    }


    /**
     * Turns a type name into a readable label; for example "TECH_UPGRADE_UNIT_CROSSBOWMAN" becomes
     * "Upgrade Unit Crossbowman".
     */
    private String genNamingFromTypeName(String raw) {
        // Names containing _TXT_ get only an ellipsis as the label.
        if (raw.contains("_TXT_")) return "...";
        // The xxx marker ties each prefix removal below to the start of the name, so an inner
        // UNIT_ such as the one in the example is kept.
        String ret = "xxx" + raw;
        ret = ret.replace("xxxUNIT_", "");
        ret = ret.replace("xxxEFFECT_", "");
        ret = ret.replace("xxxTECH_", "");
        ret = ret.replace("xxxU_", "");
        ret = ret.replace("xxxM_", "");
        // Removes the marker when none of the listed prefixes matched.
        ret = ret.replace("xxx", "");
        ret = ret.replace("_", " ");
        ret = getCapsSentences(ret);
        return ret;
    }

    /**
     * Lowercases the text, splits it on single spaces, uppercases the first letter of each word
     * and joins the words with spaces; "HEAVY KNIGHT" becomes "Heavy Knight".
     */
    private String getCapsSentences(String tmp) {
        String[] tmpArr = tmp.toLowerCase().split(" ");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tmpArr.length; i++) {
            String tmpUp = tmpArr[i];
            // A space goes before each word except the first.
            if (i > 0 && tmpUp.length() > 0) {
                sb.append(" ");
            }
            // Each word's first character is uppercased and the rest is appended unchanged.
            String part1 = tmpUp.substring(0, 1);
            String part2 = tmpUp.substring(1);
            sb.append(part1.toUpperCase() + part2);
        }
        return sb.toString();
    }

    /**
     * Opens a list of maintenance actions; ZTSAlertDialogItems pairs each label with a Runnable,
     * and the index the user taps runs the matching Runnable.
     */
    public void buttonMaintenanceClick() {

        ArrayList<ZTSAlertDialogItems.Item> items = new ArrayList<>();
        // Clean campaigns: lists the incomplete campaign maps in a warning dialog, and OK deletes
        // their saved games on a progress thread.
        items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.main_menu_maintenance_clean_campaigns),
                new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder str = new StringBuilder(Lang.getString(R.string.main_menu_maintenance_clean_campaigns_txt) + "\n");
                        // The list is final, so the thread below deletes exactly the maps shown in
                        // the dialog.
                        final ArrayList<MapIdentInfo> mis = Maps.getIncompleteCampaignMaps(getActivity());
                        for (int i = 0; i < mis.size(); i++) {
                            str.append("\n" + mis.get(i).campName + mis.get(i).mapIdent.niceName);
                        }
                        final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                        artDialog.txtTitle.setText(R.string.ZTS_Warning);
                        artDialog.txtMsg.setText(str.toString());
                        artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The progress thread is started, and the warning dialog is closed
                                // right after, without waiting for the thread to finish.
                                ZTSPacket.progressInit2(getActivity(),
                                        new ZTSPacket.OnThreadHandleMessageListener() {
                                            @Override
                                            public void onThreadHandleMessage(int maxProgress, int curProgress, boolean end, String msg, final String killMessage) {
                                                Log.v("AOS", "delete thread ended");
                                            }
                                        },
                                        new ZTSPacket.OnThreadRunListener() {
                                            @Override
                                            public void onThreadRun() {
                                                Log.v("AOS", "delete thread start");
                                                // Progress trace for 3 maps: a message at 0 before
                                                // the loop, then 0, 1 and 2 after each deletion, and
                                                // a final message at 3 with end set to true.
                                                int progMax = mis.size();
                                                int i = 0;
                                                String strOrig = Lang.getString(R.string.main_menu_maintenance_clean_campaigns_deleting);
                                                ZTSPacket.ZTSProgressThread.sendMessageToThread(progMax, i, false, strOrig, null);
                                                // Each saved game is removed by the map's
                                                // running-game global ID through the local save
                                                // manager.
                                                for (i = 0; i < mis.size(); i++) {
                                                    LocalSaveManager.getLs(getActivity()).delGame(mis.get(i).globalIdIfRunningGame);
                                                    String cur = mis.get(i).mapIdent.niceName;
                                                    Log.v("AOS", "delete thread goes: " + cur);
                                                    ZTSPacket.ZTSProgressThread.sendMessageToThread(progMax, i, false, strOrig + "\n" + cur, null);
                                                }
                                                Log.v("AOS", "delete thread ends");
                                                // After the loop, i equals the list size, so the
                                                // finished message reports full progress.
                                                ZTSPacket.ZTSProgressThread.sendMessageToThread(progMax, i, true, Lang.getString(R.string.ZTS_Finished), null);
                                            }
                                        },
                                        1);
                                // The warning dialog closes right after the progress thread
                                // starts.
                                artDialog.cancel();
                            }
                        });
                        artDialog.show();
                    }
                }));

        // Account save and load both need a logged-in player; otherwise a not-logged-in notice is
        // shown instead.
        items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.account_acc_save),
                new Runnable() {
                    @Override
                    public void run() {

                        // With a global ID, the account is saved to the server with no callback.
                        if (AccountDataHandler.getLoggedPlayerGlobalID(getActivity()) != null) {
                            AccountDataHandler.netSaveAccountToServer(getActivity(), null);

                        } else {
                            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                            artDialog.txtTitle.setText(R.string.ZTS_Information);
                            artDialog.txtMsg.setText(R.string.main_menu_warning_not_logged);
                            artDialog.btCancel.setVisibility(View.GONE);
                            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    artDialog.cancel();
                                }
                            });
                            artDialog.show();
                        }

                    }
                }));


        // Same guard as save; a logged-in player's account is loaded from the server.
        items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.account_acc_load),
                new Runnable() {
                    @Override
                    public void run() {

                        if (AccountDataHandler.getLoggedPlayerGlobalID(getActivity()) != null) {
                            AccountDataHandler.netLoadAccountFromServer(getActivity(), null);


                        } else {
                            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                            artDialog.txtTitle.setText(R.string.ZTS_Information);
                            artDialog.txtMsg.setText(R.string.main_menu_warning_not_logged);
                            artDialog.btCancel.setVisibility(View.GONE);
                            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    artDialog.cancel();
                                }
                            });
                            artDialog.show();
                        }
                    }
                }));

        // The item names become the list entries, in the order they were added.
        final ZTSAlertDialogItems ai = new ZTSAlertDialogItems(items);
        AlertDialog.Builder b = new AlertDialog.Builder(VisualPack.ArtDialog.getContextForAlertDialogToBeArt(getActivity()))//
                .setItems(ai.getNameList(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ai.run(which);
                    }
                })//
                .setTitle(R.string.ZTS_Select);

        // show() builds the dialog, displays it and returns it, and the returned dialog is then
        // given the art styling.
        AlertDialog alertDialog = b.show();							//visualization only
        VisualPack.ArtDialog.makeAlertDialogToBeArt(alertDialog);					//visualization only

    }


    public void test() {
    }


/**
 * The four menu modes, each tied to one view group in setMenuMode; any other value shows the
 * default group.
 */
enum EMenuMode {

    DEFAULT,
    HELP,
    LEADERBOARDS,
    COSMETICS

    }

    /**
     * Holds a race's display name, numeric ID, string ID and icon asset name.
     */
    public class RaceHolder {
        String name;
        String raceIDString;
        String assetIconName;
        int raceID;


        /**
         * The arguments come in the order name, numeric ID, string ID, icon asset name, which
         * differs from the field order.
         */
        public RaceHolder(final String name, int id, final String stringID, final String assetIconName) {
            this.name = name;
            raceID = id;
            this.assetIconName = assetIconName;
            raceIDString = stringID;
        }
    }


}
