/*
 * Wires up the main-menu campaign buttons. For each map list in Maps.mapLists except id -100, it
 * finds the list's button in the given view and sets its click handler, which opens the campaign
 * map-list screen, along with its font, label and enabled state. It then refreshes the lock and
 * progress decorations. updateButtonStates can also be called on its own: it greys out locked
 * campaigns, replaces their click handler with an info dialog, and adds a checkmark drawable
 * chosen from the share of completed maps. Both loops hold the Maps.class monitor while reading
 * the shared map-list collection.
 */
package com.tellevan.strategylibrary.menu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PredefMapsActivity;
import com.tellevan.strategylibrary.PredefMapsFragment;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.MapList;
import com.tellevan.strategylibrary.map.Maps;

import java.util.ArrayList;

/**
 * Handles mainmenu-functions.
 */
public class CamapaignHandler {
    /**
     * Link mainmenu button layout to mapLists.
     */
    public static void initMapListButtons(View v, final FragmentActivity activity) {
        // Getting custom typeface to menu
        Typeface face = FileManager.typefaceCreate(activity.getAssets(), Defines.FONT_MENU);
        // The loop runs under the Maps.class monitor, so it sees a consistent collection as long
        // as writers lock the same monitor.
        synchronized (Maps.class) {
            for (int i = 0; i < Maps.mapLists.size(); i++) {
                // The collection is walked by index position and each entry is fetched through its
                // key.
                final MapList mapList = Maps.mapLists.get(Maps.mapLists.keyAt(i));
                if (mapList.mapListID == -100)
                    continue;
                // Lists whose button is not in this layout return null and are skipped, so a
                // layout may show only some of the lists.
                Button btn1 = v.findViewById(mapList.buttonResID);
                if (btn1 != null) {
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent =
                                    new Intent(activity, PredefMapsActivity.class);
                            intent.putExtra("list_type", PredefMapsFragment.EListType.CAMPAIGN);
                            intent.putExtra("list_id", mapList.mapListID);
                            // CLEAR_TOP finishes any activities above an existing
                            // PredefMapsActivity instead of stacking a second copy of it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    });
                    btn1.setTypeface(face);
                    // Only lists loaded from JSON get their label replaced; the others keep the
                    // layout text. List -102 is enabled by the market flag, and every other list
                    // by its own isEnabled.
                    if (mapList.isLoadedFromJson)
                        btn1.setText(Tools.getTextFromStringID(mapList.listNameTxtID));
                    // ENABLE / DISABLE MENU BUTTON
                    if (mapList.mapListID == -102)
                        btn1.setEnabled(Defines.IS_MARKET_ENABLED);
                    else
                        btn1.setEnabled(mapList.isEnabled);
                }
            } // for
        } // synchronized (Maps.
        // This call must come after the loop, because setIfCampaignLocked replaces the click
        // handler set above for locked campaigns; run earlier, that handler would be overwritten
        // again. It takes the Maps.class lock on its own.
        updateButtonStates(activity, v);
    } // initMapListButtons()

    /**
     * Updates button-states: locked campaigns and campaign progress.
     */
    public static void updateButtonStates(final FragmentActivity activity, View v) {
        synchronized (Maps.class) {
            for (int i = 0; i < Maps.mapLists.size(); i++) {
                MapList vMapList = Maps.mapLists.get(Maps.mapLists.keyAt(i));
                if (vMapList.mapListID == -100)
                    continue;
                Button btn1 = v.findViewById(vMapList.buttonResID);
                if (btn1 != null) {
                    // Each button gets its lock styling first and its progress drawable second.
                    setIfCampaignLocked(activity, vMapList, btn1);
                    setIfCampaignFinished(vMapList, btn1);
                }
            }
        } // synchronized
    } // updateButtonStates()

    /*
     * Sets a checkmark drawable showing the share of completed maps of the campaign
     */
    private static void setIfCampaignFinished(MapList vMapList, Button btn1) {
        AccountDataHandler bah = new AccountDataHandler(ZTSApplication.getContext());
        // get all maps in list.
        ArrayList<MapIdentLazy> futMapList = Maps.getMapList(ZTSApplication.getContext(), vMapList.mapListID);
        // An empty map list sets no drawable, so the button stays as it was.
        if (futMapList.size() > 0) {
            int completed = 0;
            int maxedForCompletion = 0;
            for (MapIdentLazy futMap : futMapList) {
                AccountDataHandler.EMapComplete isComplete = bah.getAccountData().isMapCompletedDetailed(futMap.mapKey);
                // Every result other than FALSE counts as completed, and MAX results are also
                // counted separately for the full-checkmark choice.
                if (isComplete != AccountDataHandler.EMapComplete.FALSE)
                    completed++;
                if (isComplete == AccountDataHandler.EMapComplete.MAX)
                    maxedForCompletion++;
            }
            // The share is rounded to a whole percent: for example, 11 of 12 maps gives 91.67,
            // which rounds to 92 and selects checkmark8.
            Float completedPercentage = (float) Math.round((float) completed / (float) futMapList.size() * 100);
            Drawable dr = null;
            if (completedPercentage >= 100) {
                // At 100 percent, the plain checkmark shows when some completed maps are not MAX;
                // the full checkmark shows when all of them are.
                if (maxedForCompletion < completed) {
                    dr = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark);
                } else {
                    // all maps were completed and "maxedForCompletion" counted for all maps.
                    // completed 100% of campaign
                    dr = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark_full);
                }
            } else if (completedPercentage >= 92) {
                dr = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark8);
            } else if (completedPercentage >= 80) {
                dr = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark7);
            } else if (completedPercentage >= 67) {
                dr = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark6);
            } else if (completedPercentage >= 55) {
                dr = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark5);
            } else if (completedPercentage >= 45) {
                dr = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark4);
            } else if (completedPercentage >= 30) {
                dr = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark3);
            } else if (completedPercentage >= 18) {
                dr = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark2);
            } else if (completedPercentage > 0) {
                // The test is strictly greater than 0, so a campaign with no completed map gets no
                // drawable.
                dr = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark1);
            }
            if (dr != null) {
                int defaultHeight = dr.getIntrinsicHeight();
                // The bounds must be set here because setCompoundDrawablesRelative does not size
                // the drawable; the drawable goes at the end side of the text.
                dr.setBounds(0, 0, dr.getIntrinsicWidth(), defaultHeight);
                btn1.setCompoundDrawablesRelative(null, null, dr, null);
            }
        }
    }

    /**
     * An unlocked campaign returns without touching the button, so its colour and click handler
     * stay whatever was set before.
     */
    public static void setIfCampaignLocked(final FragmentActivity activity,
                                           MapList vMapList, Button btn1) {
        // If campaign is locked, set button-text to gray.
        if (vMapList.isLockedCampaign())
            btn1.setTextColor(Color.parseColor("#949494"));
        else
            return; // nothing to do
        // If campaign was locked, now set another onclick-function
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog hides its cancel button, and OK only closes it, so the locked
                // campaign cannot be opened from here.
                final VisualPack.ArtDialog vDialog = VisualPack.ArtDialog.makeArtDialog(activity);
                vDialog.txtTitle.setText(R.string.ZTS_Confirmation);
                vDialog.txtMsg.setText(R.string.campaigns_campaign_locked);
                vDialog.btCancel.setVisibility(View.GONE);
                vDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vDialog.cancel();
                    }
                });
                vDialog.show();
            }
        });
    }
}
