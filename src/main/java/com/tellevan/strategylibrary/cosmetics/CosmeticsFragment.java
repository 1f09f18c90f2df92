/*
 * Shows a dialog listing the cosmetics of one category (unit skins for one unit type, avatars,
 * wallpapers, or menu or in-game music) and lets the player select owned ones or buy the rest with
 * gems. refreshList rebuilds listItems from the account data and the cosmetic handlers according
 * to listMode, then installs a fresh CosmeticsArrayAdapter on the list. The item click listener
 * routes each click by cosmetic type to clickingOnUnitSkin, clickingOnAvatar or
 * clickingOnAnyCosmeticType. Those methods change and save the account data and report whether to
 * rebuild the whole list or redraw just the clicked row. The public fields listMode,
 * unitTypeForSkins, _isForInGameSkinning and ui must be set before the view is created, because
 * onCreateView and onViewCreated read them. Purchases go through a confirmation dialog that
 * compares the gem count with the price.
 */
package com.tellevan.strategylibrary.cosmetics;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountDataHandler.AccountData;
import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticType;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler.AnyCosmetic;
import com.tellevan.strategylibrary.player.PlayerInfo;
import com.tellevan.strategylibrary.player.PlayerProfileFragment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog fragment that shows a list of cosmetics to buy or select.
 */
public class CosmeticsFragment extends DialogFragment {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // CONST
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Display modes of the cosmetics list.
     */
    public enum EListModes {
        UNIT_SKINS,
        WALLPAPERS,
        AVATAR,
        MUSIC_INGAME,
        MUSIC_MENU,
        /**
         * refreshList has no branch for OTHERS, so that mode shows an empty list using the
         * cosmetics_list_item layout.
         */
        OTHERS;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // variables
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public EListModes listMode = EListModes.UNIT_SKINS;
    /**
     * In UNIT_SKINS mode this is the unit type whose skins are listed. In-game skinning also uses
     * it to choose which units receive the skin.
     */
    public int unitTypeForSkins;
    /**
     * When true, onCreateView shows the in-game options panel and binds the three checkboxes
     * below. clickingOnUnitSkin then reads those checkboxes, so they are only bound in this mode.
     */
    public boolean _isForInGameSkinning = false;

    public CheckBox cbSelected;
    public CheckBox cbAllOfType;
    public CheckBox cbGlobal;

    /**
     * Needed only for in-game skinning, where it supplies the highlighted units and shows result
     * messages.
     */
    public Ui ui;

    /**
     * Assigned in onCreateView. Every call through getThisListView before that point gets null.
     */
    private AbsListView lv;
    /**
     * Saved in onSaveInstanceState only when it is not INVALID_POSITION.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Row order matches adapter positions, so the click listener reads the clicked item directly
     * by its position.
     */
    ArrayList<BuildableListDataContainer> listItems = new ArrayList<>();

    /**
     * Invoked only after an avatar change has been confirmed by the server and saved.
     */
    public OnCosmeticChangedListener onCosmeticChangedListener;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // METHODS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private AbsListView getThisListView(){
        return lv;
    }

    /**
     * Needs lv to be set, which is why onViewCreated calls this rather than onCreate. Each call
     * replaces the adapter, so every row is rebuilt from the current account data.
     */
    public void refreshList(){
        listItems.clear();
        final AccountDataHandler adh = new AccountDataHandler(getActivity());

        if(listMode == EListModes.UNIT_SKINS){
            CosmUnit cu;

            // The first row is always the default skin: the two-argument constructor sets
            // cosmeticID to 0, which isDefaultUnitSkin treats as the default.
            listItems.add(new BuildableListDataContainer(ECosmeticType.UNIT_SKIN, unitTypeForSkins));
            cu = CosmUnitHandler.getCosmeticUnit(unitTypeForSkins);
            if(cu != null){
                // Sort the items by rarity so that most rare ones are first.
                Collections.sort(cu.defs, Ui.UiUnit.UnitDefinition.ComparatorRarityDesc);

                // Show bought units.
                for(Ui.UiUnit.UnitDefinition def: cu.defs){
                    if(adh.getAccountData().hasCosmetic(ECosmeticType.UNIT_SKIN, def.cosmeticID)){
                        listItems.add(new BuildableListDataContainer(ECosmeticType.UNIT_SKIN, unitTypeForSkins, def.cosmeticID));
                    }
                }

                // Show not bought units.
                for(Ui.UiUnit.UnitDefinition def: cu.defs){
                    if(!adh.getAccountData().hasCosmetic(ECosmeticType.UNIT_SKIN, def.cosmeticID)){
                        listItems.add(new BuildableListDataContainer(ECosmeticType.UNIT_SKIN, unitTypeForSkins, def.cosmeticID));
                    }
                }

            }
        }else if(listMode == EListModes.AVATAR){
            ArrayList<AnyCosmetic> ar;
            ECosmeticType ct;

            ct = ECosmeticType.AVATAR;
            // Two passes put default avatars first; the remaining avatars keep the order the
            // handler returns.
            ar = AnyCosmeticHandler.getAllAnyCosmeticsFromPath(ct);
            for(AnyCosmetic ac:ar){
                if(ac.isDefault){
                    listItems.add(new BuildableListDataContainer(ct, 0, ac.id));
                }
            }
            for(AnyCosmetic ac:ar){
                if(!ac.isDefault){
                    listItems.add(new BuildableListDataContainer(ct, 0, ac.id));
                }
            }

        }else if((listMode == EListModes.WALLPAPERS) || (listMode == EListModes.MUSIC_INGAME) || (listMode == EListModes.MUSIC_MENU)){
            ArrayList<AnyCosmetic> ar;
            ECosmeticType ct;

            // WALLPAPER is the starting value, and the two following lines replace it in the music
            // modes.
            ct = ECosmeticType.WALLPAPER;
            if(listMode == EListModes.MUSIC_INGAME){ct = ECosmeticType.MUSIC_INGAME;}
            if(listMode == EListModes.MUSIC_MENU){ct = ECosmeticType.MUSIC_MENU;}

            // Runs before the cosmetics are fetched, so the rows are built from the account data
            // as it stands after this call.
            AnyCosmeticHandler.autoCheckmarkDefaults(ct, adh);

            ar = AnyCosmeticHandler.getAllAnyCosmeticsFromPath(ct);
            for(AnyCosmetic ac:ar){
                if(ac.isDefault){
                    listItems.add(new BuildableListDataContainer(ct, 0, ac.id));
                }
            }
            for(AnyCosmetic ac:ar){
                if(!ac.isDefault){
                    listItems.add(new BuildableListDataContainer(ct,0, ac.id));
                }
            }
        }

        final int layoutForList;
        // The four AnyCosmetic-based modes share the wallpaper row layout. UNIT_SKINS and OTHERS
        // use the plain cosmetic row.
        if((listMode == EListModes.AVATAR) || (listMode == EListModes.WALLPAPERS) || (listMode == EListModes.MUSIC_INGAME) || (listMode == EListModes.MUSIC_MENU)){
            layoutForList = R.layout.cosmetics_list_item_wallpaper;
        }else{
            layoutForList = R.layout.cosmetics_list_item;
        }

        // Set the adapter.
        CosmeticsArrayAdapter adapter = new CosmeticsArrayAdapter(layoutForList, android.R.id.text1, listMode, listItems, this);
        getThisListView().setAdapter(adapter);

        // This hook is empty here, so scrolling after a rebuild depends on an override.
        positionToLatestPosition();
    }

    /**
     * Small helper method to defer some call in timer(run in main thread). Experimental method, try
     * to avoid it and use it only if no better solution exists.
     * @param milliseconds delay before scrolling
     * @param posToScroll list position to scroll to
     */
    public void timerDelayRunForScroll(long milliseconds, final int posToScroll){
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception is swallowed, for example when the list view is no longer
                // available by the time the delay expires.
                try{
                    getThisListView().setSelection(posToScroll);
                }catch (Exception e){
                    // Ignored catch.
                }
            }
        }, milliseconds);
    }

    /**
     * Override this method to read params.
     */
    public void readStaticParams(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v;

        v = inflater.inflate(R.layout.cosmetics_list_fragment, container);

        // Runs before _isForInGameSkinning and the other fields are read, so an override can set
        // them from static state.
        readStaticParams();

        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        // The list uses the framework id android.R.id.list in the inflated layout.
        lv = (AbsListView) v.findViewById(android.R.id.list);

        if(_isForInGameSkinning) {
            LinearLayout ll = (LinearLayout) v.findViewById(R.id.panelInGameOptions);
            ll.setVisibility(View.VISIBLE);
            // These finds happen only in in-game mode; clickingOnUnitSkin dereferences the
            // checkboxes only in that mode.
            cbSelected = (CheckBox) v.findViewById(R.id.cbSelected);
            cbAllOfType = (CheckBox) v.findViewById(R.id.cbAllOfType);
            cbGlobal = (CheckBox) v.findViewById(R.id.cbGlobal);
        }

        addCloseButton(v);

        // Only the click listener is installed; long presses get the default list behaviour.
        OnItemClickListener onItemClickListener = getOnItemClickListener();
        lv.setOnItemClickListener(onItemClickListener);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restart the application when the fragment is restored from a saved state.
        if (savedInstanceState != null) {
            Tools.killApplicationAndRestart();
        }

        // Music is paused while a music list is open. onDestroyView stops the preview and
        // re-applies the music preference.
        if(listMode == EListModes.MUSIC_MENU || listMode == EListModes.MUSIC_INGAME){
            MusicManager.pause();
        }

        refreshList();
    }

    public OnItemClickListener getOnItemClickListener(){
        OnItemClickListener onItemClickListener;
        onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                boolean doRefresh = false;
                // position indexes listItems directly, relying on the adapter showing that list
                // unchanged.
                BuildableListDataContainer bi = listItems.get(position);
                final AccountDataHandler adh = new AccountDataHandler(getActivity());

                // A unit-skin click rebuilds the whole list, because buying or selecting can move
                // an item between the owned and unowned groups.
                if(bi.cosmType == ECosmeticType.UNIT_SKIN){
                    doRefresh = clickingOnUnitSkin(bi, adh);
                }else if(bi.cosmType == ECosmeticType.AVATAR){
                    // clickingOnAvatar always returns false, so the clicked row is redrawn at
                    // once. The full refresh happens later, in the server callback.
                    doRefresh = clickingOnAvatar(bi, adh, position);
                    if(doRefresh) {
                    }else{
                        updateItemAtPosition(position);
                    }
                }else if(CosmCommon.isCosmeticTypeStandardHandled(bi.cosmType)){
                    if(clickingOnAnyCosmeticType(bi.cosmType, bi, adh, position)){
                        updateItemAtPosition(position);
                    }
                }

                if(doRefresh){
                    // Set the adapter.
                    refreshList();
                }
            }
        };
        return onItemClickListener;
    }

    /**
     * Handle clicking in the case when the cosmetic is unit skin.
     * @param bi clicked list item
     * @param adh account data handler
     * @return true if the list should be refreshed
     */
    public boolean clickingOnUnitSkin(final BuildableListDataContainer bi, final AccountDataHandler adh){
        // Owned skins and the default skin are applied as described below; any other skin leads to
        // the purchase path.
        final boolean doRefresh;
        if((bi.isDefaultUnitSkin() || adh.getAccountData().hasCosmetic(bi.cosmType, bi.cosmeticID))){
            // In-game mode can queue several actions from the checkboxes, and they run in a fixed
            // order: global default, selected units, then all units of the type. Outside the game,
            // only the global default is set.
            ArrayList<ETodo> todos = new ArrayList<ETodo>();


            if(_isForInGameSkinning) {
                if(cbGlobal.isChecked()){todos.add(ETodo.SET_GLOBAL_DEFAULT);}
                if(cbSelected.isChecked()){todos.add(ETodo.SET_SELECTED_UNIT);}
                if(cbAllOfType.isChecked()){todos.add(ETodo.SET_SELECTED_UNIT_AND_ALL_OTHER_OF_TYPE);}
            } else {
                todos.add(ETodo.SET_GLOBAL_DEFAULT);
            }

            if(todos.contains(ETodo.SET_GLOBAL_DEFAULT)){
                // The unit type's previous selection is cleared first. Picking the default skin
                // (id 0) therefore just leaves no selection, and any other skin is selected in its
                // place.
                adh.getAccountData().unselectCosmeticUnitSelection(bi.unitType);
                // Add now.
                if(!bi.isDefaultUnitSkin()){
                    adh.getAccountData().selectCosmetic(ECosmeticType.UNIT_SKIN, bi.cosmeticID);
                }

                adh.saveAccountData();
            }

            if(todos.contains(ETodo.SET_SELECTED_UNIT)){
                ArrayList<Unit> alu = ui.highLight.getHighlightedUnits();

                // When nothing is highlighted, this action does nothing and shows no message.
                if(alu.size() > 0) {
                    // Just check for the first selected unit. Others should not matter. I just
                    // need to be sure the unit to display for skinning is for allied units.
                    boolean isSkinnable = alu.get(0).isUnitSkinnableToObserver();

                    if(isSkinnable){
                        // Only highlighted units of unitTypeForSkins change skin, and the
                        // "skinned" message is shown once for each matching unit.
                        for (Unit u : alu) {
                            if(u.type == unitTypeForSkins) {
                                u.SetSkinUnsafe(bi.cosmeticID);
                                ui.showMessage("", Lang.getString("dialog_cosmetics_skinned"), true);
                            }
                        }
                    }else{
                        ui.showMessage("", Lang.getString("dialog_cosmetics_skin_not_granted"), true);
                    }
                }
            }

            if(todos.contains(ETodo.SET_SELECTED_UNIT_AND_ALL_OTHER_OF_TYPE)){
                ArrayList<Unit> alu = ui.highLight.getHighlightedUnits();

                if(alu.size() > 0) {
                    // Just check for the first selected unit. Others should not matter. I just
                    // need to be sure the unit to display for skinning is for allied units.
                    final boolean isSkinnable = alu.get(0).isUnitSkinnableToObserver();

                    if(isSkinnable){
                        Unit uselected = alu.get(0);
                        // Applies the skin to every unit of this type that belongs to the first
                        // selected unit's player, not just to the highlighted ones.
                        ArrayList<Unit> alall = uselected.map.getAllPlayerUnits(uselected.getPlayer(), 0);
                        for (Unit u : alall) {
                            if(u.type == unitTypeForSkins) {
                                u.SetSkinUnsafe(bi.cosmeticID);
                                ui.showMessage("", Lang.getString("dialog_cosmetics_skinned"), true);
                            }
                        }
                    }else{
                        ui.showMessage("", Lang.getString("dialog_cosmetics_skin_not_granted"), true);
                    }
                }
            }

            // Returns true even when no action was checked, so the list is still rebuilt.
            doRefresh = true;
        }else{
            // Check if you can buy some.
            int price = CosmCommon.getPrice(bi.cosmType, bi.cosmeticID);
            // Equal is enough: with 50 gems and a price of 50, the confirmation dialog opens.
            if(adh.getAccountData().gemCount >= price){
                final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(getActivity());
                ad.txtTitle.setText(R.string.ZTS_Confirmation);
                ad.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.dialog_cosmetics_buy), String.valueOf(price)));
                ad.btCancel.setVisibility(View.VISIBLE);
                ad.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the purchase, refreshList rebuilds the list so the bought skin
                        // moves into the owned group.
                        new AccountDataHandler().cosmeticBought(bi.cosmType, bi.cosmeticID, false);
                        refreshList();
                        ad.cancel();
                    }
                });
                ad.show();
            }else{
                // Cannot buy.
                final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(getActivity());
                ad.txtTitle.setText(R.string.ZTS_Confirmation);
                ad.txtMsg.setText(R.string.dialog_cosmetics_cannot_buy);
                // The not-enough-gems dialog has only an OK button, which closes it.
                ad.btCancel.setVisibility(View.GONE);
                ad.btOK.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
                    ad.cancel();}});
                ad.show();
            }


            doRefresh = false;
        }

        return doRefresh;
    }

    /**
     * Handle clicking in the case when the cosmetic is any type of cosmetic that is preset in the
     * game.
     * @param cosmType cosmetic type
     * @param bi clicked list item
     * @param adh account data handler
     * @param position clicked list position
     * @return true if the item should be updated
     */
    public boolean clickingOnAnyCosmeticType(ECosmeticType cosmType, final BuildableListDataContainer bi, final AccountDataHandler adh, final int position){
        // Standard types allow several selections at once: clicking toggles an owned item, but the
        // last selected item can never be unselected.
        final boolean doRefresh;
        final int cosmeticID = bi.cosmeticID;
        final ECosmeticType cosmType2 = bi.cosmType;
        // The cosmetic is looked up with the cosmType parameter, while the purchase uses
        // bi.cosmType. The click listener passes the same value for both.
        final AnyCosmetic ac2 = AnyCosmeticHandler.getAnyCosmeticById(cosmType, cosmeticID);
        final AccountData ad = adh.getAccountData();
        // If it owns the cosmetic or the cosmetic is default.
        if((ac2.isDefault) || (ad.hasCosmetic(cosmType, ac2.id))){
            // Select cosmetic(even if it is default cosmetic)
            if((ad.isCosmeticSelected(cosmType, ac2.id)) && (ad.getSelectedCosmeticCount(cosmType) > 1)){
                // Example: with A and B selected, clicking A leaves only B selected. Clicking B
                // after that changes nothing and returns false.
                ad.unselectCosmetic(cosmType, ac2.id);
                adh.saveAccountData();
                doRefresh = true;
            }else if(!ad.isCosmeticSelected(cosmType, ac2.id)){
                // Selecting adds this item to the existing selection without clearing any other
                // item.
                ad.selectCosmetic(cosmType, ac2.id);
                adh.saveAccountData();
                doRefresh = true;
            }else{
                doRefresh = false;
            }
        }else{
            buyCosmeticClicked(cosmeticID, cosmType2, ad, position);

            doRefresh = false;
        }

        return doRefresh;
    }

    /**
     * Handle clicking in the case when the cosmetic is the avatar pictures.
     * @param bi clicked list item
     * @param adh account data handler
     * @param position clicked list position
     * @return always false; the list is refreshed after the update is confirmed
     */
    public boolean clickingOnAvatar(final BuildableListDataContainer bi, final AccountDataHandler adh, final int position){
        // Avatars are single-choice and must be confirmed by the server before the local selection
        // changes.
        final boolean doRefresh;
        final int cosmeticID = bi.cosmeticID;
        final ECosmeticType cosmType = bi.cosmType;
        final AnyCosmetic ac2 = AnyCosmeticHandler.getAnyCosmeticById(ECosmeticType.AVATAR, cosmeticID);
        final AccountData ad = adh.getAccountData();
        // If it owns the cosmetic or the cosmetic is default.
        if((ac2.isDefault) || (ad.hasCosmetic(ECosmeticType.AVATAR, ac2.id))){
            // Clicking the avatar that is already selected does nothing.
            if(!ad.isCosmeticSelected(ECosmeticType.AVATAR, ac2.id)){
                // Connect to the internet to confirm.
                PlayerInfo.PlayerInfoUpdatePack uppack = new PlayerInfo.PlayerInfoUpdatePack();
                uppack.updateWhat = new ArrayList<String>();
                uppack.updateWhat.add("avatar");
                // The avatar is sent to the server as its numeric id in decimal text.
                uppack.avatar = "" + cosmeticID;
                uppack.avatarType = PlayerInfo.EAvatarType.COSMETIC;

                PlayerInfo.postPlayerInfoUpdate(getActivity(), uppack, new PlayerInfo.OnPlayerInfoUpdateListener() {
                    @Override
                    public void onPlayerInfoUpdate(boolean success) {
                        // On failure nothing changes locally, and the list keeps showing the old
                        // selection.
                        if(success) {
                            // All avatars are unselected before the new one is selected, so
                            // exactly one stays selected.
                            ad.unselectCosmeticAll(ECosmeticType.AVATAR);
                            ad.selectCosmetic(ECosmeticType.AVATAR, ac2.id);
                            adh.saveAccountData();
                            refreshList();

                            if(PlayerProfileFragment.playerInfoPack != null) {
                                // Keeps the profile screen's shared data in step with the new
                                // avatar.
                                PlayerProfileFragment.playerInfoPack.avatar = "" + ac2.id;
                            }

                            if(onCosmeticChangedListener != null) {
                                onCosmeticChangedListener.onCosmeticChanged();
                            }
                        }

                    }
                });

            }

            doRefresh = false;
        }else{
            buyCosmeticClicked(cosmeticID, cosmType, ad, position);

            doRefresh = false;
        }

        return doRefresh;
    }

    private void updateItemAtPosition(int position) {
        int visiblePosition = getThisListView().getFirstVisiblePosition();
        // Turns the adapter position into a child index: position 12 with first visible position
        // 10 gives child 2. The existing row is passed as convertView so the adapter rebinds it in
        // place; a row that is off screen yields null, and the view then built is not attached.
        View view = getThisListView().getChildAt(position - visiblePosition);
        getThisListView().getAdapter().getView(position, view, getThisListView());
    }

    /**
     * Same purchase flow as for unit skins, except that a successful purchase redraws only the
     * clicked row instead of rebuilding the list.
     */
    public void buyCosmeticClicked(final int cosmeticID, final ECosmeticType cosmType, final AccountData ad, final int position){
        // Check if you can buy some.
        int price = CosmCommon.getPrice(cosmType, cosmeticID);
        if(ad.gemCount >= price){
            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
            artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
            artDialog.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.dialog_cosmetics_buy), String.valueOf(price)));
            artDialog.btCancel.setVisibility(View.VISIBLE);
            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AccountDataHandler().cosmeticBought(cosmType, cosmeticID, false);
                    updateItemAtPosition(position);
                    artDialog.cancel();
                }
            });
            artDialog.show();
        }else{
            // Cannot buy.
            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
            artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
            artDialog.txtMsg.setText(R.string.dialog_cosmetics_cannot_buy);
            artDialog.btCancel.setVisibility(View.GONE);
            artDialog.btOK.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
                artDialog.cancel();}});
            artDialog.show();
        }
    }

    /**
     * Called at the end of every refreshList; the body is empty here.
     */
    public void positionToLatestPosition(){
    }

    public OnItemLongClickListener getOnItemLongClickListener(){
        OnItemLongClickListener onItemLongClickListener;
        onItemLongClickListener = new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                BuildableListDataContainer bi = listItems.get(position);

                // Returning true consumes the long press, so no click event follows it.
                return true;
            }
        };
        return onItemLongClickListener;
    }

    private void addCloseButton(View v){
        // Add close button action.
        View b = v.findViewById(R.id.btClose);

        // The layout may lack btClose, in which case no close action is attached.
        if(b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CosmeticsFragment.this.getDialog().dismiss();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This content is a placeholder: DialogFragment replaces it with the view returned from
        // onCreateView.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);

        int layout = R.layout.cosmetics_list_fragment;
        LayoutInflater li = getActivity().getLayoutInflater();
        View v = li.inflate(layout, null);

        // Apply a semi-transparent background to the window so the activity underneath will be seen.
        ColorDrawable d;
        d = new ColorDrawable(Color.BLACK);
        // An alpha of 130 out of 255 gives a black wash that is about half opaque.
        d.setAlpha(130);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.getWindow().setContentView(v);

        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // Touching outside the window cancels the dialog, just as the close button does.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no position is active, so the restore check in onCreateView
        // finds no key.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Single choice mode is needed for setItemChecked in setActivatedPosition to show a
        // highlight.
        getThisListView().setChoiceMode(activateOnItemClick
                ? AbsListView.CHOICE_MODE_SINGLE
                : AbsListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // INVALID_POSITION clears the check on the previously active row before that row is
            // forgotten.
            getThisListView().setItemChecked(mActivatedPosition, false);
        } else {
            getThisListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any music preview and re-applies the music preference, undoing the pause made in
        // onViewCreated.
        MusicManager.stopPreview();
        MusicManager.refreshPrefChanged(ZTSApplication.getContext(),0);
    }

    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Actions collected from the in-game checkboxes; clickingOnUnitSkin runs each one it finds.
     */
    enum ETodo {
        SET_GLOBAL_DEFAULT,
        SET_SELECTED_UNIT,
        SET_SELECTED_UNIT_AND_ALL_OTHER_OF_TYPE
    }

    /**
     * Implemented by screens that must redraw once the avatar changes.
     */
    public interface OnCosmeticChangedListener{
        public void onCosmeticChanged();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // INNER
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static class BuildableListDataContainer {
        /**
         * Selects how clicks on this row are handled and which layout branch the row belongs to.
         */
        public CosmCommon.ECosmeticType cosmType;
        public int unitType;
        /**
         * A value of 0 marks the default unit skin.
         */
        public int cosmeticID;
        /**
         * Read and written only through synchronized methods, so threads see a consistent value.
         */
        private boolean isImageDownloadingNow = false;

        /**
         * Builds the default-skin row, whose cosmetic id is 0.
         */
        public BuildableListDataContainer(ECosmeticType cosmType, int unitType) {
            this.cosmType = cosmType;
            this.cosmeticID = 0;
            this.unitType = unitType;
        }

        public BuildableListDataContainer(ECosmeticType cosmType, int unitType, int cosmeticID) {
            this.cosmType = cosmType;
            this.cosmeticID = cosmeticID;
            this.unitType = unitType;
        }

        public synchronized boolean isImageDownloadingNow(){
            return isImageDownloadingNow;
        }
        public synchronized void setImageDownloadingNow(boolean state){
            isImageDownloadingNow = state;
        }

        /**
         * True exactly when cosmeticID is 0, which refreshList uses only for the first unit-skin
         * row.
         */
        public boolean isDefaultUnitSkin(){
            if(cosmeticID == 0){
                return true;
            }else{
                return false;
            }
        }

    }
}
