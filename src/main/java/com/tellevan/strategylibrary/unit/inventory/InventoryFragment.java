/*
 * Shows one unit's inventory and lets the player rearrange, use, loot, buy, sell and, in map edit
 * mode, edit its items. showInventory stores the game form and unit in static fields and starts
 * InventoryActivity. onCreateView reads those fields, builds one tagged ImageView per equipment
 * and backpack slot through makeSlotFilling, and adds a portrait for each nearby unit that can be
 * looted. Taps, double taps and long presses go through one SlotInteractionHandler. Drops go
 * through one SlotChangeListener, which asks InventoryHandler for the outcome before slots are
 * swapped. refreshSlotImage finds a slot's view again with findViewWithTag, so every slot view
 * must keep its Slot as its tag.
 */
package com.tellevan.strategylibrary.unit.inventory;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.ESpecUnitAction;
import com.tellevan.strategylibrary.Unit.PropChgModifiers;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.VisualPack.GeneralMenuItem;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.LoadItems;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.InventoryHandler;
import com.tellevan.strategylibrary.unit.InventoryHandler.DragActionResult;
import com.tellevan.strategylibrary.unit.InventoryHandler.EDraggedItemEndState;
import com.tellevan.strategylibrary.unit.InventoryHandler.EItemAction;
import com.tellevan.strategylibrary.unit.InventoryHandler.Inventory;
import com.tellevan.strategylibrary.unit.InventoryHandler.Item;
import com.tellevan.strategylibrary.unit.InventoryHandler.ItemType;
import com.tellevan.strategylibrary.unit.InventoryHandler.ItemType.EItemSpec;
import com.tellevan.strategylibrary.unit.InventoryHandler.ItemType.ESoundTypeMarker;
import com.tellevan.strategylibrary.unit.InventoryHandler.Slot;

import java.util.ArrayList;

import static com.tellevan.strategylibrary.VisualPack.ArtDialog.makeArtDialog;
import static com.tellevan.strategylibrary.VisualPack.showArtDialogSimpleMessage;
import static com.tellevan.strategylibrary.VisualPack.showGeneralMenu;
import static com.tellevan.strategylibrary.unit.InventoryHandler.Inventory.moveItemsToUnit;
import static com.tellevan.strategylibrary.unit.InventoryHandler.itemDraggedToAnotherSlot;
import static com.tellevan.strategylibrary.unit.InventoryHandler.playSoundArrivedToSlotBAD;
import static com.tellevan.strategylibrary.unit.InventoryHandler.playSoundPickupBAD;
import static com.tellevan.strategylibrary.unit.InventoryHandler.playSoundPurchaseBAD;
import static com.tellevan.strategylibrary.unit.InventoryHandler.playSoundTrash;
import static com.tellevan.strategylibrary.unit.inventory.InventoryItemStats.getItemAttributes;

/**
 * Fragment whose state is set up in onCreateView; the static fields below must already hold a game
 * form and a unit when the fragment is created.
 */
public class InventoryFragment extends Fragment {

    /**
     * Copied from paramMf in onCreateView; the nearby-unit portrait click passes it back to
     * showInventory to open another unit's inventory.
     */
    public GameForm mf;
    /**
     * Taken from mf.ui in onCreateView; its isMapEditMode result chooses between editor behaviour
     * and in-game rules in the tap and menu handlers.
     */
    public Ui ui;
    TextView lbItemName;
    TextView lbItemAttrs;
    ImageView imgGun;

    /**
     * Hand-off from showInventory to the fragment that InventoryActivity creates, because the
     * Intent it starts carries only a flag and no extras; onCreateView reads both fields, so they
     * must be set before the activity starts.
     */
    public static GameForm paramMf;
    public static Unit paramUnit;
    View dialogLayout;
    View llStats;
    View llItemStats;
    TextView txValHP;
    TextView txValPower;
    TextView txValRangeAttack;
    TextView txValRangeWalk;
    TextView txBackpack;
    TextView txValArmourGeneral;
    /**
     * Inventory of paramUnit; its selected slot drives the red highlight, the item stats panel and
     * the selection updates after a swap.
     */
    InventoryHandler.Inventory inventoryToDisplay;
    LinearLayout llItemSlots;
    TextView lbItemDescription;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Slot edge length in dp, turned into pixels with dpToPx wherever a slot view is sized; the
     * inset below is the inner padding of each slot image.
     */
    static int slotDp=52;
    static int slotInsetDp=6;
    /**
     * Backgrounds: square equipment slot, double-width equipment slot for wide item images, and
     * backpack slot.
     */
    static int bgSlot=R.drawable.ic_unit_background;
    static int bgSlotx2=R.drawable.ic_unit_backgroundx2;
    static int bgBackpackSlot =R.drawable.ic_unit_background_disabled;

    /**
     * Entry point from the map: clears the map highlight and path, stores the arguments for
     * onCreateView and opens InventoryActivity. FLAG_ACTIVITY_CLEAR_TOP makes Android close any
     * activities above an existing InventoryActivity in the task instead of stacking a second copy
     * on top.
     */
    public static void showInventory(GameForm mf, Unit u) {
        mf.ui.highLight.hideHighlight();
        mf.ui.highLightPath.hidePath();

        Log.e("SET","mf:"+mf);

        // Must be written before startActivity, since the new fragment reads these in
        // onCreateView.
        paramMf = mf;
        paramUnit = u;
                Intent intent = new Intent(mf, InventoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mf.startActivity(intent);
    }


    /**
     * Builds the whole screen each time the view is created: finds the views, sets localized
     * labels, wires the close, image and add-item buttons, creates the shared drag listener and
     * tap handler, then fills equipment slots, backpack grid and nearby-unit portraits. Requires
     * paramMf and paramUnit to be set.
     */
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View dialogLayout = inflater.inflate(R.layout.inventory_dialog, container, false);
        // Reads the static hand-off; a null paramUnit here would fail at getInventory.
        mf = paramMf;
        inventoryToDisplay = paramUnit.getInventory();
        ui = mf.ui;

        // Stored in the field because refreshBackpack looks slot views up under this.dialogLayout.
        this.dialogLayout = dialogLayout;


        LinearLayout llNearbyUnits = dialogLayout.findViewById(R.id.ll_units);

        LinearLayout llSlots = dialogLayout.findViewById(R.id.llSlots);
        GridLayout glBackPack = dialogLayout.findViewById(R.id.glBackPack);
        txBackpack = dialogLayout.findViewById(R.id.txBackpack);

        txValHP=dialogLayout.findViewById(R.id.val_hp);
        txValPower=dialogLayout.findViewById(R.id.val_power);
        txValRangeAttack=dialogLayout.findViewById(R.id.val_rangeAttack);
        txValArmourGeneral=dialogLayout.findViewById(R.id.val_armour_general);
        txValRangeWalk=dialogLayout.findViewById(R.id.val_rangeWalk);

        llStats=dialogLayout.findViewById(R.id.ll_stats);
        llItemStats=dialogLayout.findViewById(R.id.ll_item_stats);
        llItemSlots=dialogLayout.findViewById(R.id.llItemSlots);
        lbItemDescription=dialogLayout.findViewById(R.id.lbItemDescription);
        lbItemName=dialogLayout.findViewById(R.id.lbItemName);
        imgGun=dialogLayout.findViewById(R.id.imgGun);
        lbItemAttrs = dialogLayout.findViewById(R.id.lbItemAttrs);


        // Title shows the owner's name; the stat labels are filled from localized text ids.
        TextView title=dialogLayout.findViewById(R.id.lb_name);
        title.setText(inventoryToDisplay.owningUnit.name());
        TextView lbHp=dialogLayout.findViewById(R.id.lb_hp);
        lbHp.setText(Tools.getTextID("lb_hp"));
        TextView lbPower=dialogLayout.findViewById(R.id.lb_power);
        lbPower.setText(Tools.getTextID("lb_power"));
        TextView lbRangeAttack=dialogLayout.findViewById(R.id.lb_rangeAttack);
        lbRangeAttack.setText(Tools.getTextID("lb_rangeAttack"));
        TextView lbArmourGeneral=dialogLayout.findViewById(R.id.lb_armour_general);
        lbArmourGeneral.setText(Tools.getTextID("lb_armour_general"));
        TextView lbRangeWalk=dialogLayout.findViewById(R.id.lb_rangeWalk);
        lbRangeWalk.setText(Tools.getTextID("lb_rangeWalk"));



        // Closing finishes the hosting activity, which removes this fragment with it.
        ImageView bt_close = dialogLayout.findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Tapping the large item image opens the detail dialog only when some slot is selected and
        // still holds an item; an empty or missing selection is ignored.
        imgGun.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InventoryHandler.Slot selectedSlot = inventoryToDisplay.getSelectedSlot();
                if (selectedSlot != null && selectedSlot.hasItem()) {
                    InventoryItemStats.showItemStatDialog(getActivity(), selectedSlot,null,null);
                }
            }
        });

        // Lets the editor add any loaded item type; the button is only made visible in map edit
        // mode further down.
        Button btAddItem = dialogLayout.findViewById(R.id.btAddItem);
        btAddItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<InventoryHandler.ItemType> items = LoadItems.getItemTypesAsList();

                ItemSelectorDialog.showItemSelectorDialog(getActivity(), items, new ItemSelectorDialog.ItemSelectionListener() {
                    @Override
                    public void onItemSelected(InventoryHandler.Item selectedItem, float amount) {
                        InventoryHandler.Slot addedThisItem = null;
                        // The room check runs first; when it fails nothing is added and a warning
                        // quotes the type's stackableMax, so addedThisItem stays null and no view
                        // is refreshed.
                        if(inventoryToDisplay.owningUnit.getInventory().isHaveSlotToReceiveItemAmount(selectedItem, amount)) {
                            addedThisItem= inventoryToDisplay.owningUnit.getInventory().addToBackPack(selectedItem, amount, EItemAction.ADD);
                        }else{
                            VisualPack.showArtDialogSimpleMessage(getActivity(),Tools.tx("ZTS_Warning"),"Not possible, stack size:"+selectedItem.getItemType().stackableMax);
                        }
                        // Only the slot that received the item is redrawn, since addToBackPack
                        // returns it.
                        if(addedThisItem!=null){
                            refreshSlotImage(dialogLayout,addedThisItem);
                        }
                    }

                    @Override
                    public void onSelectionCancelled() {

                    }
                });
            }
        });


        // With no slot, displayTitle shows either the default title or the plain shop title.
        displayTitle(inventoryToDisplay.owningUnit, null);

        updateInventoryUnitStats();

        // When showPlayerSide is false the player panel is hidden; displayTitle treats the same
        // condition as a shop inventory.
        Inventory inventory = inventoryToDisplay.owningUnit.getInventory();
        if(!inventory.showPlayerSide()){
            dialogLayout.findViewById(R.id.ll_player).setVisibility(View.GONE);
        }


        // Shared by every slot view and every nearby-unit portrait; it turns InventoryHandler's
        // decisions into the result codes that the drop listeners act on.
        SlotChangeListener inventoryListener = new SlotChangeListener() {
            @Override
            public ESlotChangeResult onSlotChangeAttempt(Slot fromSlot, Slot toSlot) {


                // itemDraggedToAnotherSlot decides the outcome and may already have changed slots,
                // so both slots are redrawn before the result is mapped, and the whole inventory
                // and unit stats are redrawn when it asks.
                DragActionResult result=itemDraggedToAnotherSlot(inventoryToDisplay, fromSlot, toSlot);
                refreshSlotImage(dialogLayout,fromSlot);
                refreshSlotImage(dialogLayout,toSlot);
                if(result.needAllSlotsRefresh){
                    refreshAllSlotImages(dialogLayout,inventoryToDisplay);
                }
                if(result.needUnitStatsRefresh){
                    updateInventoryUnitStats();
                }

                // After the drop the stats panel follows whatever slot is selected now, or is
                // hidden when none is.
                Slot selectedSlot = inventoryToDisplay.getSelectedSlot();
                if(selectedSlot!=null){
                    showItemStatsDisplay(dialogLayout, selectedSlot, this);
                }else{
                    hideItemStatsDisplay();
                }

                // Maps the handler's end state onto the drop listener's action: ITEM_JUMPS_BACK
                // rejects the drop, ITEM_NO_JUMP_BACK accepts it with no swap, and ITEM_SWITCH
                // lets the listener call switchWithSlot. Any other state is treated as a
                // rejection.
                if(result.state==EDraggedItemEndState.ITEM_JUMPS_BACK) {
                    return ESlotChangeResult.DO_CANCEL;
                }else if(result.state==EDraggedItemEndState.ITEM_NO_JUMP_BACK){
                    return ESlotChangeResult.DO_NOTHING;
                }else if(result.state==EDraggedItemEndState.ITEM_SWITCH){
                    return ESlotChangeResult.DO_SWITCH;
                }

                return ESlotChangeResult.DO_CANCEL;

            }


            // Runs just before switchWithSlot. Both items are read from their current slots first,
            // then the removal hooks run for both, then the arrival hooks run with crossed slot
            // types: the dragged item arrives into toSlot's type and the target's item into
            // fromSlot's type. Unit stats are redrawn once if any hook reports a change.
            @Override
            public void onSlotBeforeChanged(Slot fromSlot, Slot toSlot) {


                // Captured before the swap, because afterwards each slot holds the other item.
                Item itemA=null;
                Item itemB=null;
                if (fromSlot.hasItem()) {
                    itemA = fromSlot.item;
                }
                if (toSlot.hasItem()) {
                    itemB = toSlot.item;
                }

                Log.e("INVENTORY", "Slot change");

                boolean statsNeedUpdate = false;

                // Removal hooks run for both items before either arrival hook, so a bonus from an
                // item is taken off before any bonus is added.
                if(itemA!=null){
                    ItemType trnActivate = itemA.getItemType();
                    String sTypeTo = toSlot.slotType;
                    boolean result=inventoryToDisplay.owningUnit.getInventory().OnBeforeItemRemovalFromSlot(inventoryToDisplay.owningUnit, fromSlot);
                    if (result) {
                        statsNeedUpdate = true;
                    }
                }
                if(itemB!=null){
                    ItemType trnActivate = itemB.getItemType();
                    String sTypeTo = toSlot.slotType;
                    boolean result=inventoryToDisplay.owningUnit.getInventory().OnBeforeItemRemovalFromSlot(inventoryToDisplay.owningUnit, toSlot);
                    if (result) {
                        statsNeedUpdate = true;
                    }
                }

                // Arrival is judged by slot type only, because the items have not moved yet.
                if(itemA!=null){
                    Log.e("INVENTORY","Slot change - maybe add To:"+itemA.getItemType().trnEffectDefID);

                    ItemType trnActivate = itemA.getItemType();
                    String sTypeTo = toSlot.slotType;
                    boolean result=inventoryToDisplay.owningUnit.getInventory().OnBeforeItemArrivesIntoSlot(inventoryToDisplay.owningUnit, itemA, sTypeTo);
                    if (result) {
                        statsNeedUpdate = true;
                    }
                }
                // The target slot's item is going back to where the dragged item came from.
                if(itemB!=null){
                    Log.e("INVENTORY","Slot change - maybe add From:"+itemB.getItemType().trnEffectDefID);

                    ItemType trnActivate = itemB.getItemType();
                    String sTypeFrom = fromSlot.slotType;
                    boolean result=inventoryToDisplay.owningUnit.getInventory().OnBeforeItemArrivesIntoSlot(inventoryToDisplay.owningUnit, itemB, sTypeFrom);
                    if (result) {
                        statsNeedUpdate = true;
                    }
                }
                // A single redraw covers any number of hooks that reported a change.
                if(statsNeedUpdate){
                    updateInventoryUnitStats();
                }

            }
            // Runs after the swap, so fromSlot now holds the former target item (passed as
            // MOVE_SWITCH_TARGET) and toSlot holds the dragged item (passed as MOVE). Empty slots
            // are skipped, so moving into an empty slot fires only one hook.
            @Override
            public void onSlotAfterChanged(Slot fromSlot, Slot toSlot) {


                boolean statsNeedUpdate = false;
                boolean result;
                if(fromSlot.hasItem()) {
                    result=inventoryToDisplay.owningUnit.getInventory().OnAfterItemArrivedToSlot(inventoryToDisplay.owningUnit, fromSlot, EItemAction.MOVE_SWITCH_TARGET);

                    if (result) {
                        statsNeedUpdate = true;
                    }
                }
                if(toSlot.hasItem()) {
                    result=inventoryToDisplay.owningUnit.getInventory().OnAfterItemArrivedToSlot(inventoryToDisplay.owningUnit, toSlot, EItemAction.MOVE);
                    if (result) {
                        statsNeedUpdate = true;
                    }
                }
                if(statsNeedUpdate){
                    updateInventoryUnitStats();
                }

            }

            // Decides what a drop on a nearby unit's portrait does. A null source cancels. Shop
            // cases come first and return DO_NOTHING, because their dialogs do the moving
            // themselves and the portrait listener must not clear the source slot. Otherwise the
            // item passes only when the target has a free backpack slot or a stack that can take
            // the whole amount.
            @Override
            public ESlotPassResult onPassToUnitAttempt(Slot fromSlot, Unit targetUnit){
                if(fromSlot==null){
                    return ESlotPassResult.DO_CANCEL;
                }
                boolean result = false;

                // Room is computed first but only used after the shop checks, so a shop deal is
                // offered even when the target has no room.
                if(targetUnit.getInventory().hasFreeSlotInBackpack() || targetUnit.getInventory().getSlotICanBeStackedTo(fromSlot.item,fromSlot.getAmount(),targetUnit)!=null){
                    result=true;
                }


                // Dragging out of a shop inventory means buying: the target unit is asked to pay.
                if(fromSlot.owningUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP)){
                    doAskPayOrNot(dialogLayout,fromSlot,targetUnit);
                    return ESlotPassResult.DO_NOTHING;
                }

                // Dragging onto a shop unit means selling the dragged item to it.
                if(targetUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP)){
                    doAskSellOrNot(dialogLayout,fromSlot,targetUnit);
                    return ESlotPassResult.DO_NOTHING;
                }

                // The selection is dropped before the slot is emptied, so the stats panel does not
                // keep showing an item that has left.
                if(result){
                    if(fromSlot.isSelected){
                        unSelectSlot(dialogLayout,true);
                    }

                    playSoundPickupBAD();

                    return ESlotPassResult.DO_PASS;
                }else{
                    return ESlotPassResult.DO_CANCEL;
                }
            }

            // Only adds the item to the target; the portrait drop listener clears the source slot
            // right after this returns.
            @Override
            public void onPassToUnit(Slot fromSlot, Unit targetUnit){
                targetUnit.getInventory().addToBackPack(fromSlot.item,fromSlot.getAmount(), EItemAction.PASS);
            }

        };


        // Created once and stored in the onItemInteraction field, so slot views built later,
        // including inner item slots, share the same handler.
        onItemInteraction = getSlotInteractionHandler(dialogLayout, inventory, inventoryListener, llSlots);

        // Editor-only controls: the add-item button and a checkbox that marks this unit as a shop.
        if(inventoryToDisplay.owningUnit.map.mapUiConnector.isMapEditMode()){
            Button b = dialogLayout.findViewById(R.id.btAddItem);
            b.setVisibility(View.VISIBLE);

            CheckBox cbIsShop = dialogLayout.findViewById(R.id.cbShop);
            cbIsShop.setVisibility(View.VISIBLE);

            Unit u = inventoryToDisplay.owningUnit;
            String specName = ESpecUnitAction.IS_INV_SHOP.name();
            // The checkbox reflects whether trnSpecUnitActions holds the IS_INV_SHOP name; a null
            // list counts as not a shop.
            cbIsShop.setChecked(u.trnSpecUnitActions!=null && u.trnSpecUnitActions.contains(specName));
            OnCheckedChangeListener checkListener;
            cbIsShop .setOnCheckedChangeListener(checkListener = new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking creates the list when it is null, adds the name only once so
                    // repeated toggles leave no duplicates, and records the field as edited for
                    // the map editor.
                    if(isChecked) {
                        if(u.trnSpecUnitActions == null){
                            u.trnSpecUnitActions = new ArrayList<>();
                        }
                        if(!u.trnSpecUnitActions.contains(specName)) {
                            u.trnSpecUnitActions.add(specName);
                        }
                        u.addMapeditStatsModified("trnSpecUnitActions");
                    }else{
                        // Unchecking removes the name; when that leaves the list empty, the edit
                        // mark is removed and the list is set back to null, the same state as a
                        // unit that never had special actions.
                        if(u.trnSpecUnitActions!=null && u.trnSpecUnitActions.contains(specName)) {
                            u.trnSpecUnitActions.remove(specName);
                            if(u.trnSpecUnitActions.size()==0){
                                Log.e("TRN","trnSpecUnitActions emptying, cleared.");
                                u.removeMapeditStatsModified("trnSpecUnitActions");
                                u.trnSpecUnitActions = null;
                            }
                        }
                    }
                    // The backpack grid is rebuilt with the same listener and handler after each
                    // toggle.
                    refreshBackpack(glBackPack, inventoryToDisplay, dialogLayout, inventoryListener,onItemInteraction);

                }
            });
        }


        //All unselect on init start.
        if(inventory.slots != null){
            // Selection flags are cleared on every equipment and backpack slot, so nothing is
            // highlighted red when the screen opens.
            for (Slot slot : inventory.slots) {
                slot.isSelected=false;
            }
        }
        if(inventory.backpackFlat != null){
            for (Slot slot : inventory.backpackFlat) {
                slot.isSelected=false;
            }
        }

        // Equipment slots are added in inventory order; each view is tagged with its Slot for
        // later lookups.
        llSlots.removeAllViews();
        for (Slot t : inventory.slots) {
           llSlots.addView(makeSlotFilling(dialogLayout,inventoryListener, onItemInteraction,t, false));
        }

        refreshBackpack(glBackPack, inventory, dialogLayout, inventoryListener,onItemInteraction);


        // One portrait per nearby unit that can be looted; each is a drop target for passing items
        // and a button that opens that unit's inventory.
        llNearbyUnits.removeAllViews();
        ArrayList<Unit> thisIs = getNearbyUnitsForThisInventory(inventoryToDisplay.owningUnit);
        for (Unit tys : thisIs) {//List units that should be looted:
            inventoryAddNearbyUnit(inventoryToDisplay, dialogLayout, llNearbyUnits, tys, inventoryListener);
        }

        return dialogLayout;
    }

    /**
     * Redraws the unit's map indicators and the stat panel. Each value is shown against a fresh
     * sample of the same unit type through getFormattedValueInDifferenceFormat, so the panel shows
     * how items changed the unit. HP is shown as current/max, and armour as normal/pierce.
     */
    private void updateInventoryUnitStats() {
        inventoryToDisplay.owningUnit.map.mapUiConnector.updateUiUnitStatusIndicators(this.inventoryToDisplay.owningUnit, null,false);

        // The sample supplies the base values for this unit type.
        Unit u = UnitSamples.getSample(inventoryToDisplay.owningUnit.type);

        String rangeAttBase="";
        // A minimum attack range is only shown when positive; with a minimum of 2 and a range of 5
        // the text reads as the formatted 2, then " -> ", then the formatted 5.
        if(inventoryToDisplay.owningUnit.rangeAttackMin>0) {
            rangeAttBase = DocHandler.getFormattedValueInDifferenceFormat(inventoryToDisplay.owningUnit.rangeAttackMin, u.rangeAttackMin) +" -> ";

        }

        txValHP.setText(DocHandler.fmt(inventoryToDisplay.owningUnit.hp)+"/"+DocHandler.fmt(inventoryToDisplay.owningUnit.hpMax));
        txValPower.setText(DocHandler.getFormattedValueInDifferenceFormat(inventoryToDisplay.owningUnit.power,u.power));
        txValRangeAttack.setText(rangeAttBase+DocHandler.getFormattedValueInDifferenceFormat(inventoryToDisplay.owningUnit.rangeAttack,u.rangeAttack));
        txValArmourGeneral.setText(DocHandler.getFormattedValueInDifferenceFormat(inventoryToDisplay.owningUnit.armorNormal,u.armorNormal)+"/"+DocHandler.getFormattedValueInDifferenceFormat(inventoryToDisplay.owningUnit.armorPierce,u.armorPierce));
        txValRangeWalk.setText(DocHandler.getFormattedValueInDifferenceFormat(inventoryToDisplay.owningUnit.rangeWalk,u.rangeWalk));

    }

    /**
     * Builds the tap handler, stores it in the onItemInteraction field and returns it; all three
     * callbacks read inventoryToDisplay, so they act on the inventory this fragment was opened
     * for.
     */
    private SlotInteractionHandler getSlotInteractionHandler(View layout, Inventory inventory, SlotChangeListener inventoryListener, LinearLayout llSlots) {

        onItemInteraction = new SlotInteractionHandler(){
            // Single tap: the old selection is cleared without a full redraw. An empty slot with a
            // type name shows that name in the panel. A slot with an item becomes selected unless
            // it was already the selection, so tapping the selected slot again only deselects it.
            // A full redraw at the end updates the related-slot highlights. The return value is
            // ignored by setupDragDrop.
            @Override
            public boolean onClick(View dragRoot, Slot slot) {

                Slot selectedSlot = unSelectSlot(layout,false);

                //Update slot type name to not selected;
                if(!slot.hasItem() && slot.hasSlotTypeNiceName()){
                    showItemStatsDisplay(layout, slot, inventoryListener);
                }

                // Comparing with the previous selection is what makes a second tap toggle the
                // selection off.
                if(selectedSlot!=slot){
                    if(slot.hasItem()) {
                        inventoryToDisplay.setSelectedSlot(slot);

                        showItemStatsDisplay(layout, slot, inventoryListener);

                    }
                }


                // All slots are redrawn because selecting one can change which others count as
                // related.
                refreshAllSlotImages(layout,inventoryToDisplay);

                return false;
            }

            // Double tap, only outside map edit mode and only on a slot with an item. A non-shop
            // owner that is observer controlled and playing either consumes a consumable after
            // confirmation or reads the item's message. A shop owner sells to the first nearby
            // unit that can pay. A non-shop owner that is not observer controlled is looted when
            // exactly one nearby unit is. Returns true only for the consume case, which makes the
            // gesture listener redraw the slot.
            @Override
            public boolean onDoubleTap(View dragRoot,Slot slot) {
                Log.e("ITEM","doubletapping :"+slot.slotType);
                if(!ui.isMapEditMode() && slot.hasItem()) {
                    // Consuming needs all of: a non-shop owner, the IS_CONSUMABLE spec, an effect
                    // definition, and an owner that is observer controlled and playing.
                    if (
                            (slot.hasItem() &&
                            !inventoryToDisplay.owningUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP)) && slot.item.getItemType().hasSpec(EItemSpec.IS_CONSUMABLE) && slot.item.getItemType().hasEffectDef() &&inventoryToDisplay.owningUnit.isObserverControlledAndPlaying()) {

                        ArtDialog aConfirmConsume = ArtDialog.makeArtDialog(getActivity());

                        aConfirmConsume.txtTitle.setText(R.string.ZTS_Confirmation);

                        String msgString = Tools.tx("dialog_inventory_confirm_consume") + slot.item.getItemType().getItemTypeNiceName();

                        aConfirmConsume.txtMsg.setText(msgString);

                        aConfirmConsume.btOK.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The selection is dropped first, because the slot may empty when
                                // one item is removed below.
                                if (slot.isSelected) {
                                    unSelectSlot(layout, true);
                                }

                                slot.item.getItemType().playSoundByType(ESoundTypeMarker.USE);

                                // The effect is applied to the owner on itself, the stats are
                                // redrawn, then one item is taken from the stack.
                                int effectID = slot.item.getItemType().getEffectDefID();
                                EffectManager.applyEffect(inventoryToDisplay.owningUnit, effectID, inventoryToDisplay.owningUnit, 4, new PropChgModifiers(1));

                                updateInventoryUnitStats();

                                slot.decreaseOneItem();
                                refreshSlotImage(dragRoot,slot);

                                aConfirmConsume.cancel();
                            }
                        });

                        aConfirmConsume.show();
                        return true;

                    } else if (slot.hasItem() && !inventoryToDisplay.owningUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP) && !Tools.isStrEmpty(slot.item.itemMessage) && inventoryToDisplay.owningUnit.isObserverControlledAndPlaying()) {

                        // Items with a non-empty message show it in a dialog with only an OK
                        // button; this branch does not return, so the shop and loot checks below
                        // still run.
                        slot.item.getItemType().playSoundByType(ESoundTypeMarker.USE);

                        final ArtDialog messageDialog = ArtDialog.makeArtDialog(getActivity());

                        messageDialog.txtTitle.setText(slot.item.getItemNiceName());

                        messageDialog.txtMsg.setText(slot.item.getItemMessage());

                        messageDialog.btCancel.setVisibility(View.GONE);
                        messageDialog.btOK.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.cancel();
                            }

                        });

                        messageDialog.show();

                    }



                    // Buying by double tap: nearby units are checked in list order and the first
                    // one with a money slot covering one unit's buy price becomes the buyer; with
                    // none, nothing happens.
                    if (inventoryToDisplay.owningUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP)) {//Buy from shopkeeper with the first nearby unit that can pay
                        ArrayList<Unit> thisIs = getNearbyUnitsForThisInventory(inventoryToDisplay.owningUnit);
                        Unit rich = null;
                        for (Unit tys : thisIs) {
                            if (tys.hasInventory() && tys.getInventory().getAvailableMoneySlot(slot.item.getItemPriceBuy())!=null) {
                                rich = tys;
                                break;
                            }
                        }


                        if (rich != null) {
                            doAskPayOrNot(dragRoot, slot, rich);
                        }

                    }

                    // Looting by double tap from an inventory whose owner is not observer
                    // controlled: nearby units that are observer controlled are collected, despite
                    // the list's name.
                    if (!inventoryToDisplay.owningUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP) && !inventoryToDisplay.owningUnit.isObserverControlledAndPlaying()) {//Loot the item if exactly one player-controlled unit is nearby
                        ArrayList<Unit> thisIs = getNearbyUnitsForThisInventory(inventoryToDisplay.owningUnit);
                        ArrayList<Unit> aiNearby = new ArrayList<>();
                        Unit unitNearby = null;

                        //List units that can loot it:
                        for (Unit unit : thisIs) {
                            if (unit.isObserverControlledAndPlaying()) {
                                aiNearby.add(unit);
                            }
                        }

                        // Exactly one candidate receives the whole stack with EItemAction.LOOT;
                        // with two or more a message asks the player to choose, and with none
                        // nothing happens.
                        if (aiNearby.size() == 1) {
                            for (Unit u : aiNearby) {
                                unitNearby = u;
                                playSoundArrivedToSlotBAD(slot.item.getItemType());
                                moveItemsToUnit(inventoryToDisplay.owningUnit, unitNearby, slot, slot.getAmount(), EItemAction.LOOT);
                                refreshAllSlotImages(dragRoot,inventoryToDisplay);
                                break;
                            }

                        } else if (aiNearby.size() > 1) {

                            inventoryToDisplay.owningUnit.map.mapUiConnector.showMessage("", Tools.tx("dialog_inventory_msg_ambigous_targets"),true);
                        }

                    }

                }
                return false;
            }


            // Long press on a slot with an item opens a menu assembled from its state. Editor mode
            // adds text editing; a shop owner outside the editor adds Buy; a non-shop unit on its
            // turn adds Use; Details is always added. Split, split one and trash need the editor
            // or the owner's turn without shop status, and the two splits also need a stack above
            // 1.
            @Override
            public boolean onLongClick(View dragRoot,Slot slot) {
                if (slot.hasItem()) {


                    ArrayList<GeneralMenuItem> items = new ArrayList<>();

                    // Editor entries are added first so they appear at the top of the menu.
                    popupMenuSlotLongClickMapeditor(slot,  items);

                    if (!ui.isMapEditMode()&&inventoryToDisplay.owningUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP)) {
                        items.add(new GeneralMenuItem(Tools.getTextFromStringID("dialog_inventory_menu_buy_item"), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Buy and Use both replay the double tap, so they follow exactly
                                // the same conditions as onDoubleTap.
                                onDoubleTap(dragRoot,slot);//Emulate doubletap buy operation
                            }
                        }));
                    }
                    if (!ui.isMapEditMode()&&inventoryToDisplay.owningUnit.map.turnHandler.isUnitTurn(inventoryToDisplay.owningUnit)&&!inventoryToDisplay.owningUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP)) {
                        items.add(new GeneralMenuItem(Tools.getTextFromStringID("dialog_inventory_menu_use_item"), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onDoubleTap(dragRoot,slot);//Emulate doubletap use operation
                            }
                        }));
                    }

                    items.add(new GeneralMenuItem(Tools.getTextFromStringID("dialog_inventory_menu_details"), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InventoryItemStats.showItemStatDialog(getActivity(), slot,null,null);
                        }
                    }));

                    // For example, a stack of 3 on the owner's turn gets both split entries; a
                    // stack of 1 gets neither.
                    if ((ui.isMapEditMode()||(inventoryToDisplay.owningUnit.map.turnHandler.isUnitTurn(inventoryToDisplay.owningUnit)&&!inventoryToDisplay.owningUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP))) && slot.getAmount() > 1) {

                        items.add(new GeneralMenuItem(Tools.getTextFromStringID("dialog_inventory_menu_split_one"), new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The amount is checked again because the stack may have changed
                                // between opening the menu and choosing the entry.
                                if (slot.getAmount() > 1) {
                                    // The one-item entry passes true and the plain split entry
                                    // below passes false; only a non-null returned backpack slot
                                    // is redrawn.
                                    Slot flat = inventory.splitToBackpack(inventoryToDisplay.owningUnit,slot,true);
                                    refreshSlotImage(dragRoot,slot);
                                    if(flat!=null) {
                                        refreshSlotImage(dragRoot, flat);
                                    }
                                }
                            }
                        }));
                    }

                    if ((ui.isMapEditMode()||(inventoryToDisplay.owningUnit.map.turnHandler.isUnitTurn(inventoryToDisplay.owningUnit)&&!inventoryToDisplay.owningUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP))) && slot.getAmount() > 1) {

                        items.add(new GeneralMenuItem(Tools.getTextFromStringID("dialog_inventory_menu_split"), new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (slot.getAmount() > 1) {
                                    Slot flat = inventory.splitToBackpack(inventoryToDisplay.owningUnit,slot,false);
                                    refreshSlotImage(dragRoot,slot);
                                    if(flat!=null) {
                                        refreshSlotImage(dragRoot, flat);
                                    }
                                }
                            }
                        }));

                    }

                    // Trashing asks for confirmation first; in the editor it calls clearSlot, in
                    // play clearSlotSafe, and the unit stats are redrawn afterwards.
                    if (ui.isMapEditMode() || (inventoryToDisplay.owningUnit.map.turnHandler.isUnitTurn(inventoryToDisplay.owningUnit) && !inventoryToDisplay.owningUnit.hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP))) {

                        items.add(new GeneralMenuItem(Tools.getTextFromStringID("dialog_inventory_menu_trash_item"), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final ArtDialog confirmDialog = makeArtDialog(getActivity());
                                confirmDialog.txtTitle.setText(Tools.tx("ZTS_Confirmation"));
                                confirmDialog.txtMsg.setText(Tools.tx("dialog_inventory_menu_confirm_trash_item"));
                                confirmDialog.btOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (slot.isSelected) {
                                            unSelectSlot(layout, true);
                                        }

                                        playSoundTrash();


                                        if (ui.isMapEditMode()) {
                                            slot.clearSlot();
                                        } else {
                                            slot.clearSlotSafe();
                                        }

                                        refreshSlotImage(layout, slot);
                                        updateInventoryUnitStats();

                                        confirmDialog.cancel();

                                    }
                                });

                                confirmDialog.show();


                            }
                        }));
                    }


                    if (items.size() > 0) {
                        showGeneralMenu(getActivity(), slot.item.getItemNiceName(), slot.item.getItemDesc(), items);
                    }

                }

                return false;
            }
        };
        return onItemInteraction;
    }

    /**
     * Adds the editor-only "set texts" entry: a dialog of edit fields for the item's id, name,
     * description, message, prices and condition, all written back to the item when OK is pressed.
     */
    private void popupMenuSlotLongClickMapeditor(Slot slot, ArrayList<GeneralMenuItem> items) {
        if(ui.isMapEditMode()){
            items.add(new GeneralMenuItem(Tools.getTextFromStringID("dialog_inventory_menu_set_texts"), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArtDialog dialog = makeArtDialog(getActivity());
                    dialog.txtTitle.setText(Tools.tx("dialog_inventory_menu_set_texts"));
                    dialog.txtMsg.setText("");

                    // Each EditText is added to the dialog's llInject container in this order,
                    // which is the order shown.
                    final EditText edID= new EditText(getActivity());
                    dialog.llInject.addView(edID);
                    edID.setHint(Tools.tx("dialog_inventory_menu_hint_id"));
                    edID.setText(slot.item.itemPermanentId);
                    final EditText edName= new EditText(getActivity());
                    dialog.llInject.addView(edName);
                    edName.setHint(Tools.tx("dialog_inventory_menu_hint_nicename"));
                    edName.setText(slot.item.itemNiceName);
                    final EditText edDesc= new EditText(getActivity());
                    dialog.llInject.addView(edDesc);
                    edDesc.setHint(Tools.tx("dialog_inventory_menu_hint_desc"));
                    edDesc.setText(slot.item.itemDesc);
                    final EditText edMsg= new EditText(getActivity());
                    dialog.llInject.addView(edMsg);
                    edMsg.setHint(Tools.tx("dialog_inventory_menu_hint_text"));
                    edMsg.setText(slot.item.itemMessage);


                    // Price fields are left empty when the stored price is not positive, so the
                    // hint, which shows the price from getItemPriceSell, getItemPriceBuy or the
                    // type's shopBasePrice, is what the editor sees.
                    final EditText edPriceSell= new EditText(getActivity());
                    dialog.llInject.addView(edPriceSell);
                    edPriceSell.setHint(DocHandler.fmt(slot.item.getItemPriceSell())+Tools.tx("dialog_inv_menu_hint_price_on_sell_to_shop"));
                    edPriceSell.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    if(slot.item.itemPriceSell>0){
                        edPriceSell.setText(""+slot.item.itemPriceSell);
                    }else{
                        edPriceSell.setText("");
                    }
                    final EditText edPriceBuy= new EditText(getActivity());
                    dialog.llInject.addView(edPriceBuy);
                    edPriceBuy.setHint(DocHandler.fmt(slot.item.getItemPriceBuy())+Tools.tx("dialog_inv_menu_hint_price_on_buy_from_shop"));
                    edPriceBuy.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    edPriceBuy.setText(""+slot.item.itemPriceBuy);
                    if(slot.item.itemPriceBuy>0){
                        edPriceBuy.setText(""+slot.item.itemPriceBuy);
                    }else{
                        edPriceBuy.setText("");
                    }
                    final EditText edPriceMean= new EditText(getActivity());
                    dialog.llInject.addView(edPriceMean);
                    edPriceMean.setHint(DocHandler.fmt(slot.item.getItemType().shopBasePrice)+Tools.tx("dialog_inv_menu_hint_price_mean"));
                    edPriceMean.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    if(slot.item.itemPriceMean>0){
                        edPriceMean.setText(""+slot.item.itemPriceMean);
                    }else{
                        edPriceMean.setText("");
                    }
                    final EditText edCondition= new EditText(getActivity());
                    dialog.llInject.addView(edCondition);
                    edCondition.setHint(Tools.tx("dialog_inventory_menu_hint_condition"));
                    edCondition.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // Condition is only pre-filled when below 100; otherwise the field is empty.
                    if(slot.item.getCondition()<100){
                        edCondition.setText(""+slot.item.getCondition());
                    }else{
                        edCondition.setText("");
                    }



                    // OK writes every field back at once; text fields are stored as typed,
                    // including empty text.
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        /**
                         * Called when a view has been clicked.
                         *
                         * @param v The view that was clicked.
                         */
                        @Override
                        public void onClick(View v) {
                            slot.item.itemPermanentId = edID.getText().toString();
                            slot.item.itemNiceName = edName.getText().toString();
                            slot.item.itemDesc = edDesc.getText().toString();
                            slot.item.itemMessage = edMsg.getText().toString();
                            // Numeric fields go through safeParseFloat, so empty or non-numeric
                            // text stores 0.
                            slot.item.setCondition(safeParseFloat(edCondition));
                            slot.item.itemPriceSell=safeParseFloat(edPriceSell);
                            slot.item.itemPriceBuy=safeParseFloat(edPriceBuy);
                            slot.item.itemPriceMean=safeParseFloat(edPriceMean);
                            dialog.cancel();
                        }
                    });

                    dialog.show();

                }
            }));
        }
    }

    /**
     * Clears the isSelected flag of the inventory's current selection, redraws that slot and hides
     * the item panel; with refresh true all slots are redrawn too. Returns the slot that was
     * selected, or null when none was, which lets onClick tell a repeat tap from a new one.
     */
    private Slot unSelectSlot(View dragRoot, boolean refresh) {
        Slot selectedSlot = inventoryToDisplay.getSelectedSlot();
        if (selectedSlot != null) {
            selectedSlot.isSelected = false;
            refreshSlotImage(dragRoot,selectedSlot);
            hideItemStatsDisplay();
            if(refresh){
                refreshAllSlotImages(dragRoot,inventoryToDisplay);//Up all selected slots
            }
        }
        return selectedSlot;
    }
    /**
     * Sets the backpack header. The default title is used unless the unit's inventory hides the
     * player side, in which case the shop title is used, followed by ": " and the item name when a
     * slot with an item is given.
     */
    private void displayTitle(Unit u,Slot slot){
        String s=Tools.tx("dialog_inventory_title_default");
        if(u!=null && u.hasInventory()&&!u.getInventory().showPlayerSide()){
            //This unit is SHOP
            s=Tools.tx("dialog_inventory_title_shop");

            if(slot!=null && slot.hasItem()){
                s+=": "+slot.item.getItemNiceName();
            }
        }
        txBackpack.setText(s);
    }

    /**
     * The item panel and the unit stat panel share one place; only one is visible at a time.
     */
    private void hideItemStatsDisplay() {
        llItemStats.setVisibility(View.GONE);
        llStats.setVisibility(View.VISIBLE);

    }

    /**
     * Fills the item panel for a slot: name and image come from the item, or from the slot type
     * when the slot is empty and has a type name, otherwise both stay empty. Attributes come from
     * getItemAttributes. The item's inner slots are rebuilt as slot views that use the same
     * listener and handler, so they take drops and taps like any other slot.
     */
    private void showItemStatsDisplay(View dragRoot, Slot slot, SlotChangeListener inventoryListener) {
        displayTitle(slot.owningUnit, slot);
        llItemStats.setVisibility(View.VISIBLE);
        llStats.setVisibility(View.GONE);
        String lbText=""; Bitmap itemImg=null;
        if (slot.hasItem()) {
            lbText=slot.item.getItemNiceName();
            itemImg= slot.item.getItemBitmap();
        }else{

            if(slot.hasSlotTypeNiceName()){
                lbText = slot.getSlotTypeNiceName();
                itemImg=slot.getSlotBitmap();
            }
        }

        lbItemName.setText(lbText);
        String strAttrs = getItemAttributes(slot, "");
        lbItemAttrs.setText(strAttrs);
        imgGun.setImageBitmap(itemImg);

        llItemSlots.removeAllViews();

        // Inner slots are reinitialized for the owning unit before being read, and rebuilt from
        // scratch each time the panel is shown.
        if (slot.hasItem()) {
            slot.item.reInitInnerSlots(slot.owningUnit);
            if (slot.item.hasSlots()) {//Display Sub slots of Item
                for (Slot t : slot.item.itemSlots) {
                    FrameLayout layout = makeSlotFilling(dragRoot, inventoryListener, onItemInteraction, t, false);
                    llItemSlots.addView(layout);
                }
            }
        }

    }



    /**
     * Rebuilds the backpack grid from inventory.backpackFlat, with the column count taken from
     * invBackpackCols, so a flat list of 12 with 4 columns fills 3 rows.
     */
    private void refreshBackpack(GridLayout glBackPack, Inventory inventory, View dragRoot,
                                 SlotChangeListener inventoryListener, SlotInteractionHandler onItemInteraction) {
        glBackPack.removeAllViews();
        glBackPack.setColumnCount(inventory.invBackpackCols);

        for (Slot t : inventory.backpackFlat) {
            glBackPack.addView(makeSlotFilling(dragRoot,inventoryListener, onItemInteraction, t, true));
            // Redraws each slot again after it is added; the lookup goes through this.dialogLayout
            // and the slot's tag.
            refreshSlotImage(this.dialogLayout, t);
        }
    }

    /**
     * Builds one slot view: a FrameLayout with the item image first and the index label second.
     * refreshSlotImage depends on that child order to find the label. The image is tagged with the
     * slot, which is how refreshSlotImage(View, Slot) finds it again.
     */
    private FrameLayout makeSlotFilling(View dragRoot, SlotChangeListener inventoryListener, SlotInteractionHandler onItemInteraction, Slot t, boolean isBackpack) {
        FrameLayout slotLayout = new FrameLayout(getActivity());

        // performClick is overridden so the touch listener set in setupDragDrop has a click to
        // report; it always returns true.
        ImageView itemGfx = new androidx.appcompat.widget.AppCompatImageView(getActivity()) {
            @Override
            public boolean performClick() {
                super.performClick();
                return true;
            }
        };
        // The minimum size keeps empty slots at full size before the first refresh sets layout
        // params.
        int itemDp = slotDp;
        itemGfx.setMinimumWidth(dpToPx(itemDp));
        itemGfx.setMinimumHeight(dpToPx(itemDp));

        itemGfx.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // At this point the image has no parent yet, so refreshSlotImage cannot reach the label;
        // its text is set directly further down.
        refreshSlotImage(itemGfx, t);
        itemGfx.setTag(t);

        setupDragDrop(itemGfx,t,dragRoot, inventoryListener, onItemInteraction);

        slotLayout.addView(itemGfx);

        // Small bold black text with a white shadow, placed at the bottom left of the slot.
        TextView lb = new TextView(getActivity());
        lb.setTextSize(10);
        lb.setTextColor(Color.BLACK);
        lb.setTypeface(Typeface.DEFAULT_BOLD);
        lb.setShadowLayer(1.5f, 1, 1, Color.WHITE); // White shadow for better visibility
        lb.setPadding(8, 4, 0, 0);
        lb.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT
        );
        lb.setLayoutParams(fparams);

        String txtDisplay = t.getIndexDisplayText();
        lb.setText(txtDisplay);

        slotLayout.addView(lb);


        // Backpack slots need GridLayout params to sit in the grid; equipment slot views keep the
        // default params of the container they are added to.
        if(isBackpack) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();

            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            slotLayout.setLayoutParams(params);

        }



        return slotLayout;
    }


    /**
     * Buying from a shop slot. The buyer must first have a money slot covering one unit's price,
     * otherwise an error is shown. For a stackable item the amount defaults to the whole stack and
     * can be edited; otherwise exactly 1 is bought. On OK, money for price times amount and room
     * for the amount are checked again, the money is paid and a clone of the item goes to the
     * buyer's backpack.
     */
    private void doAskPayOrNot(View dragRoot, Slot slotInShop, Unit rich) {

        Slot availableMoneySlot = rich.getInventory().getAvailableMoneySlot(slotInShop.item.getItemPriceBuy());
        if (availableMoneySlot != null) {
            final ArtDialog aConfirmPurchase = makeArtDialog(getActivity());

            aConfirmPurchase.txtTitle.setText(R.string.ZTS_Confirmation);

            // EditText for entering the amount to purchase
            final EditText edID = new EditText(getActivity());
            aConfirmPurchase.llInject.addView(edID);
            edID.setHint(Tools.tx("dialog_inventory_purchase_amount_hint"));
            edID.setText("1");

            // A one-element array so the value can be set here and read when the message is first
            // built.
            final int[] buyAmount = {1}; // Track the purchase amount

            // Non-stackable items hide the amount field, and the OK handler ignores its text.
            final boolean isStackable = slotInShop.item.getItemType().isStackable();
            if (!isStackable) {
                edID.setVisibility(View.GONE); // Hide input if not stackable
            } else {
                // Cast to int, so a stack amount of 3.0 gives 3 and 2.7 gives 2.
                buyAmount[0] = (int) slotInShop.getAmount(); // Default to the whole stack if stackable
                edID.setText(""+buyAmount[0]);
                edID.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        String input = s.toString();
                        // Integer input redraws the message with the new total; anything else
                        // shows 0 and "?" as the currency.
                        if (Tools.isInteger(input)) {
                            int amount = Integer.valueOf(input);
                            updateDialogText(slotInShop, amount, availableMoneySlot.item.getItemNiceName(), aConfirmPurchase);
                        } else {
                            updateDialogText(slotInShop, 0, "?", aConfirmPurchase); // Invalid input
                        }
                    }
                });
            }


            // Set initial message
            updateDialogText(slotInShop, buyAmount[0], availableMoneySlot.item.getItemNiceName(), aConfirmPurchase);

            // Reads the field again on OK; a non-integer entry falls back to 1 unit.
            aConfirmPurchase.btOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    String input = edID.getText().toString();
                    int amountToPurchase = 1;

                    if(isStackable) {
                        if (Tools.isInteger(input)) {
                            amountToPurchase = Integer.valueOf(input);
                        }
                    }

                    Inventory inv= rich.getInventory();
                    // For example, a buy price of 5 and an amount of 3 needs a money slot covering
                    // 15; when none exists, nothing is bought and an error is shown.
                    Slot slotMoney=inv.getAvailableMoneySlot(slotInShop.item.getItemPriceBuy()* amountToPurchase);
                    if(slotMoney!=null) {

                        // Room is checked for the full amount; when paying fails, nothing is
                        // added, but the shop slot is still redrawn.
                        if (rich.getInventory().isHaveSlotToReceiveItemAmount(slotInShop.item, amountToPurchase)) {
                                if (rich.getInventory().payThisMoney(slotInShop.item.getItemPriceBuy() * amountToPurchase)) {
                                    // Nothing in this handler changes the shop slot itself; the
                                    // buyer gets a clone with the chosen amount.
                                    Item newItem = slotInShop.item.getAClone(true);
                                    playSoundPurchaseBAD();
                                    rich.getInventory().addToBackPack(newItem, amountToPurchase, EItemAction.PURCHASE);

                                }
                            refreshSlotImage(dragRoot, slotInShop);
                        }else{
                            showArtDialogSimpleMessage(getActivity(),Tools.tx("ZTS_Confirmation"), Tools.tx("dialog_inventory_menu_err_can_not_buy_no_space"));
                        }

                    }else{
                        showArtDialogSimpleMessage(getActivity(),Tools.tx("ZTS_Confirmation"), Tools.tx("dialog_inventory_menu_err_can_not_buy_item"));
                    }

                    // The dialog closes in every outcome, including the error ones.
                    aConfirmPurchase.cancel(); // Close the dialog
                }
            });

            aConfirmPurchase.show();
        } else {
            showArtDialogSimpleMessage(getActivity(),Tools.tx("ZTS_Confirmation"), Tools.tx("dialog_inventory_menu_err_can_not_buy_item"));

        }
    }
    /**
     * Confirmation text: the localized prompt, then amount, item name and total; for example 3 of
     * an item priced 5 show as "3 x name: 15 currency", with the numbers formatted by
     * DocHandler.fmt.
     */
    private void updateDialogText(Slot slotInShop, int amount, String currencyName, ArtDialog dialog) {
        String msgString = Tools.tx("dialog_inventory_menu_confirm_buy_item") + "\n" + amount + " x " +
                slotInShop.item.getItemNiceName() + ": " + DocHandler.fmt(slotInShop.item.getItemPriceBuy() * amount) + " " + currencyName;
        dialog.txtMsg.setText(msgString);
    }


    /**
     * Selling a slot's item to a shop unit. The shop sets the unit price; a value of -1 or below
     * means it will not buy, and an error dialog is shown. Otherwise the total is shown for
     * confirmation, and on OK the seller's inventory receives the money. The slot is emptied only
     * if a money slot took the payment, and an error is shown if none did.
     */
    private void doAskSellOrNot(View dragRoot, Slot slotOnCharacter, Unit shopUnit) {
        if (shopUnit.hasInventory()) {
            //get Buy item price from trade unit:

            if(slotOnCharacter.hasItem()) {
                // Price comes from the shop's inventory for this item.
                float pItemBuy = shopUnit.getInventory().getUnitPriceInShop(slotOnCharacter.item);
                if (pItemBuy > -1) {
                    final float priceFinal;
                    // Stacks are sold whole: a unit price of 4 with an amount of 3 gives 12.
                    if(slotOnCharacter.getAmount()>1){
                        priceFinal=pItemBuy*slotOnCharacter.getAmount();
                    }else{priceFinal=pItemBuy;}

                    final ArtDialog aConfirmPurchase = makeArtDialog(getActivity());

                    aConfirmPurchase.txtTitle.setText(R.string.ZTS_Confirmation);

                    String msgString;
                    // The currency word in this message is the fixed text "gold".
                    msgString = Tools.tx("dialog_inventory_menu_confirm_sell_item") + "\n" + slotOnCharacter.item.getItemNiceName() + ": " + DocHandler.fmt(priceFinal) + " gold";

                    aConfirmPurchase.txtMsg.setText(msgString);

                    aConfirmPurchase.btOK.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (slotOnCharacter.isSelected) {
                                unSelectSlot(dragRoot, true);
                            }

                            // gainThisMoney returns the slot that received the money, or null when
                            // there was no room; the item is only cleared in the success case.
                            Slot successMoneySlot= slotOnCharacter.owningUnit.getInventory().gainThisMoney(priceFinal);

                            if(successMoneySlot!=null){
                                slotOnCharacter.clearSlotSafe();

                                refreshSlotImage(dragRoot, slotOnCharacter);
                                refreshSlotImage(dragRoot, successMoneySlot);

                                playSoundPurchaseBAD();
                            }else{
                                final ArtDialog dialog = makeArtDialog(getActivity());
                                dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                                dialog.txtMsg.setText(Tools.tx("dialog_inv_menu_err_sell_item_no_space"));
                                dialog.btCancel.setVisibility(View.GONE);
                                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();

                            }
                            // Redrawn in both outcomes, so the view matches the slot even when the
                            // sale failed.
                            refreshSlotImage(dragRoot, slotOnCharacter);
                            aConfirmPurchase.cancel();
                        }
                    });

                    aConfirmPurchase.show();

                } else {
                    final ArtDialog aErrWillNotBuy = makeArtDialog(getActivity());

                    aErrWillNotBuy.txtTitle.setText(R.string.ZTS_Confirmation);

                    aErrWillNotBuy.txtMsg.setText(Tools.tx("dialog_inventory_menu_err_can_not_sell_item"));
                    aErrWillNotBuy.btCancel.setVisibility(View.GONE);

                    aErrWillNotBuy.btOK.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aErrWillNotBuy.cancel();
                        }

                    });

                    aErrWillNotBuy.show();

                }


            }


        }

    }





    /**
     * Converts an edit field to a float for the editor dialog: surrounding spaces are removed, and
     * empty or unparsable text gives 0, so " 2.5 " gives 2.5 and "abc" gives 0.
     */
    private static float safeParseFloat(EditText editText) {
        String text = editText.getText().toString().trim(); // Remove extra spaces
        if (text.isEmpty()) return 0.0f; // Return 0 if input is empty

        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0.0f; // Return 0 if input is not a valid float
        }
    }


    /**
     * Shorthand with adding set to false.
     */
    private ArrayList<Unit> getNearbyUnitsForThisInventory(Unit unit) {
        return getNearbyUnitsForThisInventory(unit, false);
    }
    /**
     * Collects units whose inventory can be opened from this one: the map's valid adjacent units,
     * plus units carried by or carrying this unit or any adjacent unit, with duplicates removed. A
     * unit is kept when it has an inventory to loot and passes one of three player checks made
     * against the player whose turn it is.
     */
    private ArrayList<Unit> getNearbyUnitsForThisInventory(Unit unit,boolean adding) {
        ArrayList<Unit> rv = new ArrayList<>();

        // Carried and carrier units are gathered separately and then merged in only if not already
        // present, so a unit that is both adjacent and carried appears once.
        ArrayList<Unit> thisIs = unit.map.getValidAdjacentUnits(unit, null);
        ArrayList<Unit> extraUnits = new ArrayList<>();
        getNearbyUnitsEncapsulation(unit, extraUnits);
        for(Unit y:thisIs){
            getNearbyUnitsEncapsulation(y, extraUnits);
        }
        for(Unit y:extraUnits){
            if(!thisIs.contains(y)){
                thisIs.add(y);
            }
        }
         // The list includes this unit only if the map's adjacency or a carrier relation returns
         // it.
         for(Unit u:thisIs){
                if(u.hasInventoryToLootFrom()) {
                    boolean isEnemy = false;
                    boolean isFriend = false;
                    boolean isNeutral = false;
                    Player playerCurrent = unit.map.turnHandler.getCurrentPlayer();

                    // First check: the candidate's player is an ally of the current player.
                    isEnemy = u.getPlayer().isAlly(playerCurrent);
                    isNeutral = (u.getPlayer().isNeutral() && playerCurrent.isAlly(unit.getPlayer()));//Can Loot neutral player if in me is good

                    isFriend = (unit.getPlayer().isNeutral() && playerCurrent.isAlly(u.getPlayer()));//All players can loot Neutral

                    // Second check: the candidate is neutral and the current player is allied with
                    // the owner's player. Third: the owner is neutral and the current player is
                    // allied with the candidate's player. Any one of the three is enough.
                    boolean canLoot = (isEnemy || isNeutral || isFriend);

                    if (canLoot) {
                        rv.add(u);
                    }

                }

        }

        return rv;
    }

    /**
     * Appends to rv the units this source carries and the units carrying it, skipping units
     * already in rv.
     */
    private void getNearbyUnitsEncapsulation(Unit source, ArrayList<Unit> rv) {
        if(source.isCarryingCurrently()){
            for(Unit u2 : source.getCarriedUnits()){
                if(!rv.contains(u2)) {
                    rv.add(u2);
                }
            }
        }
        if(source.isCarriedCurrently()){
            for(Unit u2 : source.getCarriers()){
                if(!rv.contains(u2)) {
                    rv.add(u2);
                }
            }
        }
    }


    /**
     * Redraws every slot returned by getAllSlots(false); slots without a view on screen are
     * skipped by the null check in refreshSlotImage.
     */
    private void refreshAllSlotImages(View dragRoot, Inventory inventoryToDisplay) {

        for(Slot t : inventoryToDisplay.getAllSlots(false)) {
            refreshSlotImage(dragRoot,t);
        }

    }

    /**
     * Finds the slot's image by its tag under dragRoot; the result is null when the slot has no
     * view there, which the ImageView overload accepts.
     */
    private void refreshSlotImage(View dragRoot, Slot t) {
        ImageView itemGfx = dragRoot.findViewWithTag(t);
        refreshSlotImage(itemGfx, t);
    }

    /**
     * Density scaling from the application context, rounded: 52 dp gives 104 px at density 2.0 and
     * 78 px at 1.5.
     */
    public static int dpToPx(int dp) {
        float density = ZTSApplication.getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Alternative sizing that keeps the image's aspect ratio for equipment slots: at a slot height
     * of 104 px, a 200x100 bitmap gets a width of 208 px. Backpack slots are square and the bitmap
     * is not read.
     */
    private void adjustSlotSizeDYNAMIC(ImageView image, Bitmap img,boolean isBackpack) {

        LayoutParams params = getLayoutParamsSafe(image);

        int imageIntWidth=0;
        int imageIntHeight=0;
        int itemDp = 0;

        if(!isBackpack) {
            imageIntWidth=img.getWidth();
            imageIntHeight=img.getHeight();

            itemDp = dpToPx(slotDp);
            float imageWidth = (float) imageIntWidth / (float) imageIntHeight;

            params.width = Math.round(itemDp * imageWidth);
            params.height = itemDp;
        }else{
            itemDp = slotDp;
            params.width = dpToPx(itemDp);
            params.height = dpToPx(itemDp);
        }

        image.setLayoutParams(params);

    }



    /**
     * Sizes an item image: in equipment slots an image wider than tall gets double width and the
     * wide background, anything else a square slot; backpack slots are always square with the
     * backpack background. At density 2.0 a wide item becomes 208 x 104 px.
     */
    private void adjustSlotSize(ImageView image, Bitmap img,boolean isBackpack) {

        int imageIntWidth=img.getWidth();
        int imageIntHeight=img.getHeight();

        int itemDp = slotDp;
        itemDp = dpToPx(itemDp);

        LayoutParams params = getLayoutParamsSafe(image);

        if(!isBackpack) {
            if (imageIntWidth > imageIntHeight) {
                //Horizontal item
                image.setBackgroundResource(bgSlotx2);
                params.width = itemDp * 2;


            } else {//Square item
                image.setBackgroundResource(bgSlot);
                params.width = itemDp;
            }

            params.height = itemDp;
        }else{//Always square:
            image.setBackgroundResource(bgBackpackSlot);
            params.width = dpToPx(slotDp);
            params.height = dpToPx(slotDp);
        }

        image.setLayoutParams(params);

    }

    /**
     * Views not yet attached may have no layout params; WRAP_CONTENT params are made then so the
     * caller can still set width and height.
     */
    private LayoutParams getLayoutParamsSafe(ImageView image) {
        LayoutParams params = image.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
        }
        return params;
    }

    /**
     * Used for empty slots: restores the plain background and sets the width back to the height,
     * so a slot that held a wide item returns to square.
     */
    private void resetSlotSize(ImageView image,boolean isBackpack) {

        if(isBackpack) {
            image.setBackgroundResource(bgBackpackSlot);
        }else{
            image.setBackgroundResource(bgSlot);
        }

        LayoutParams params = getLayoutParamsSafe(image);

        params.width = params.height;
        image.setLayoutParams(params);
    }

    /**
     * Redraws one slot image: bitmap, size and padding from the item, or the slot-type picture for
     * an empty equipment slot; the index label; and a tint for the selection state. A null view is
     * ignored.
     */
    private void refreshSlotImage(ImageView itemGfx, Slot t){

        if(itemGfx != null){
            // Items with GFX_NEED_NO_PADDING fill the slot with no inset; others get the
            // slotInsetDp inset.
            if (t.hasItem()) {
                Bitmap img = t.item.getItemBitmap();
                itemGfx.setImageBitmap(img);

                adjustSlotSize(itemGfx,img, t.isBackpack());

                int padding;
                if(t.item.getItemType().hasSpec(EItemSpec.GFX_NEED_NO_PADDING)){
                    padding=0;
                }else{
                    padding=dpToPx(slotInsetDp);
                }

                itemGfx.setPadding(padding,padding,padding,padding);

            }else{//No item
                // Empty slots are reset to square with the standard inset before any picture is
                // chosen.
                resetSlotSize(itemGfx,t.isBackpack());

                int padding = dpToPx(slotInsetDp);//SET PADDING
                itemGfx.setPadding(padding,padding,padding,padding);
                if(!t.isBackpack()) {
                    // Any exception while getting the slot picture is treated as no picture, so
                    // the slot is simply left blank.
                    try {
                        Bitmap img = t.getSlotBitmap();
                        if (img != null) {
                            itemGfx.setImageBitmap(img);//Draw slot type representation
                        }else{
                            itemGfx.setImageDrawable(null);//remove image
                        }
                    } catch (Exception e) {
                        itemGfx.setImageDrawable(null);//remove image
                    }
                }else{
                    itemGfx.setImageDrawable(null);//remove image
                }

            }

            // Set text for index
            View parent = (View) itemGfx.getParent();
            // The label is the second child of the slot's FrameLayout, as built in
            // makeSlotFilling; while the image has no parent this step is skipped.
            if (parent instanceof FrameLayout) {
                FrameLayout slotLayout = (FrameLayout) parent;
                if (slotLayout.getChildCount() > 1) {
                    View indexTextView = slotLayout.getChildAt(1);
                    if (indexTextView instanceof TextView) {


                        String txtDisplay = t.getIndexDisplayText();
                        ((TextView) indexTextView).setText(txtDisplay);
                    }
                }
            }



            // Selected slots with an item get a translucent red tint, slots related to the
            // selection a translucent green one (alpha 100 of 255), and all others no tint; an
            // empty selected slot is not tinted red.
            if(t.isSelected&&t.hasItem()){
                itemGfx.setColorFilter(Color.argb(100, 204, 0, 0)); // Set selected color here
            }else if(t.isRelatedToTheSelected()){
                itemGfx.setColorFilter(Color.argb(100, 0, 130, 0)); // Set related color here
            }else{
                itemGfx.setColorFilter(null); // Reset the color
            }

        }
    }
    /**
     * Set by getSlotInteractionHandler and reused when the item panel builds inner slot views.
     */
    SlotInteractionHandler onItemInteraction;

    /**
     * Tap callbacks a slot view forwards from its GestureDetector. setupDragDrop ignores the
     * result of onClick and onLongClick; onDoubleTap returning true makes it redraw the slot and
     * consume the event.
     */
    public interface SlotInteractionHandler {
        boolean onClick(View dragRoot,Slot slot);
        boolean onDoubleTap(View dragRoot,Slot slot);

        boolean onLongClick(View dragRoot,Slot slot);

    }

    /**
     * Callbacks the drop listeners call in a fixed order. On a slot: onSlotChangeAttempt first,
     * then, only for DO_SWITCH, onSlotBeforeChanged, the swap, and onSlotAfterChanged. On a unit
     * portrait: onPassToUnitAttempt, then, only for DO_PASS, onPassToUnit, after which the source
     * slot is cleared.
     */
    public interface SlotChangeListener {
        // Callback when a user tries to move/drop a slot to another slot
        ESlotChangeResult onSlotChangeAttempt(Slot fromSlot, Slot toSlot);

        // Callbacks around a successful move/drop
        void onSlotBeforeChanged(Slot fromSlot, Slot toSlot);
        void onSlotAfterChanged(Slot fromSlot, Slot toSlot);

        // Callback when a user tries to move/drop a slot on a portrait of another unit:
        ESlotPassResult onPassToUnitAttempt(Slot fromSlot, Unit targetUnit);

        void onPassToUnit(Slot fromSlot, Unit targetUnit);

    }

    /**
     * Handled by the slot drop listener: DO_CANCEL rejects the drop, DO_NOTHING accepts it without
     * swapping, and DO_SWITCH swaps the two slots with the before and after hooks around the swap.
     */
    enum ESlotChangeResult {
        DO_NOTHING,
        DO_SWITCH,
        DO_CANCEL;
    }
    /**
     * Handled by the portrait drop listener: DO_CANCEL rejects the drop, DO_NOTHING accepts it
     * without changing anything, and DO_PASS hands the item over and clears the source slot.
     */
    enum ESlotPassResult {
        DO_NOTHING,
        DO_PASS,
        DO_CANCEL;
    }


    /**
     * Wires one slot view: a GestureDetector for single tap, double tap and long press, a touch
     * listener that starts a drag once the finger has moved far enough, and a drag listener that
     * handles drops onto this slot.
     */
    private void setupDragDrop(ImageView itemGfx, Slot t, View rootDrag, SlotChangeListener slotChangeListener, SlotInteractionHandler onItemInteraction) {

        final Slot fSlot = t;

        GestureDetector gestureDetector = new GestureDetector(itemGfx.getContext(), new GestureDetector.SimpleOnGestureListener() {

            // GestureDetector only reports later gestures when onDown returns true.
            @Override
            public boolean onDown(MotionEvent e) {
                return true; // Return true to enable other gesture callbacks
            }

            // A confirmed single tap fires only after the double-tap timeout has passed, so a
            // double tap never also counts as a click.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onItemInteraction != null) {
                    onItemInteraction.onClick(rootDrag, fSlot);
                    refreshSlotImage(rootDrag, fSlot);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (onItemInteraction != null) {
                    onItemInteraction.onLongClick(rootDrag, fSlot);
                    refreshSlotImage(rootDrag, fSlot);
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (onItemInteraction != null) {
                    if(onItemInteraction.onDoubleTap(rootDrag, fSlot)) {
                        refreshSlotImage(rootDrag, fSlot);
                        return true;
                    }
                }
                return false;
            }
        });



        itemGfx.setOnTouchListener(new View.OnTouchListener() {

            // Kept per view across events of one gesture; ACTION_DOWN resets them.
            float startX, startY;
            boolean isDragging = false;
            final int DRAG_THRESHOLD = 10; // Distance in pixels to trigger drag

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event goes to the GestureDetector first, so taps and long presses are
                // still detected while the drag logic below runs.
                gestureDetector.onTouchEvent(event); // Pass touch events to the GestureDetector
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Save the initial touch position
                        startX = event.getX();
                        startY = event.getY();
                        isDragging = false; // Reset drag state
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Check if the user has moved beyond the drag threshold
                        float dx = Math.abs(event.getX() - startX);
                        float dy = Math.abs(event.getY() - startY);
                        // A move of more than 10 px on either axis starts the drag, for example 12
                        // px sideways; empty slots never start one, and isDragging keeps it to one
                        // drag per gesture.
                        if (!isDragging && (dx > DRAG_THRESHOLD || dy > DRAG_THRESHOLD) && fSlot.hasItem()) {
                            // Start the drag
                            View.DragShadowBuilder shadowBuilder = new ItemDragShadowBuilder(fSlot.item.getItemBitmap());

                            // The source Slot travels as the drag's local state, which the drop
                            // listeners read back with getLocalState.
                            view.startDrag(null, shadowBuilder, fSlot, 0);
                            isDragging = true; // Mark drag as started
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        return true;
                }
                return false;
            }

        });




        // Set drag listener to the ImageView
        itemGfx.setOnDragListener(new View.OnDragListener() {
            // Handles drag events on this slot as a drop target.
            @Override
            public boolean onDrag(View target, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        break;
                    // Returning true here registers the view for the rest of this drag, including
                    // ACTION_DROP.
                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        break;
                    case DragEvent.ACTION_DROP:
                        // The source slot comes from the drag's local state; the target is the
                        // slot this view was built for.
                        Slot fromSlot= (Slot) event.getLocalState();
                        Slot toSlot=fSlot;
                        // With no listener every drop swaps.
                        ESlotChangeResult result =ESlotChangeResult.DO_SWITCH;

                        if(slotChangeListener!=null){
                            result=slotChangeListener.onSlotChangeAttempt(fromSlot,toSlot);
                        }

                        // Returning false on a drop reports the drop as failed to the drag
                        // framework.
                        if(result==ESlotChangeResult.DO_CANCEL){
                            return false;
                        }else{//DO_SWITCH / DO_NOTHING

                            if(result==ESlotChangeResult.DO_SWITCH){//Swap the items of the two slots
                                if(slotChangeListener!=null){
                                    slotChangeListener.onSlotBeforeChanged(fromSlot,toSlot);
                                }
                                fromSlot.switchWithSlot(toSlot);

                                // The selection follows the item: after a swap the selected item's
                                // new slot becomes the selected one.
                                switchSelectedIfNeeded(fromSlot, toSlot);

                                refreshSlotImage(rootDrag,fromSlot);
                                refreshSlotImage(rootDrag,toSlot);


                                if(slotChangeListener!=null){
                                    slotChangeListener.onSlotAfterChanged(fromSlot,toSlot);
                                }
                            }

                        }
                        return true;
                    default:
                        return false;
                }
                // Reached by the cases that break, which also return true.
                return true;
            }
        });

    }

    /**
     * Drag shadow that always draws the item bitmap scaled to 128 x 128 px, with the finger at its
     * centre (64, 64).
     */
    public class ItemDragShadowBuilder extends View.DragShadowBuilder {

        private final Bitmap shadowBitmap;
        private final int width, height;

        public ItemDragShadowBuilder(Bitmap itemBitmap) {
            // Fixed size for the shadow
            this.width = 128;  // Shadow width
            this.height = 128; // Shadow height

            // Scale the bitmap for a consistent shadow size
            this.shadowBitmap = Bitmap.createScaledBitmap(itemBitmap, width, height, true);
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touchPoint) {
            size.set(width, height); // Set the size of the drag shadow
            touchPoint.set(width / 2, height / 2); // Set touch point at the center
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            canvas.drawBitmap(shadowBitmap, 0, 0, null); // Draw the bitmap as the shadow
        }
    }



    /**
     * Moves the selection across a swap. If fromSlot was selected, toSlot becomes selected, and
     * the other way round. Both checks compare with the selection read at the start, so the first
     * change cannot trigger the second.
     */
    private void switchSelectedIfNeeded(Slot fromSlot, Slot toSlot) {
        Slot selectedOld = this.inventoryToDisplay.getSelectedSlot();
        if(selectedOld !=null){
            if(selectedOld ==fromSlot){
                selectedOld.isSelected=false;
                inventoryToDisplay.setSelectedSlot(toSlot);
            }
            if(selectedOld ==toSlot){
                selectedOld.isSelected=false;
                inventoryToDisplay.setSelectedSlot(fromSlot);
            }
        }

    }



    /**
     * Adds one nearby unit's portrait, tinted with its player's colour and tagged with the unit.
     * Clicking opens that unit's inventory; dropping a dragged slot onto it runs the pass protocol
     * of the shared listener.
     */
    public void inventoryAddNearbyUnit(Inventory inv, View dialogLayout, LinearLayout llNearbyUnits, Unit u, SlotChangeListener slotChangeListener) {
        ImageView btUnit = new ImageView(ZTSApplication.getContext());
        Bitmap bm = BitmapHandler.getUiUnitBitmap(u.type, u.getPlayer().getColor(), ZTSApplication.getContext().getAssets(), true);
        bm = BitmapHandler.getUiUnitBitmapShrink(u.type, bm);

        btUnit.setBackgroundResource(R.drawable.ic_unit_background);
        btUnit.setImageBitmap(bm);
        btUnit.setTag(u);

        int dps= 48;
        btUnit.setMinimumWidth(dps);
        btUnit.setMinimumHeight(dps);

        btUnit.setPadding(5,5,5,5);

        // The nearby list is computed again at click time and the unit is opened only if it is
        // still in it; the current activity is finished before showInventory starts the new one.
        btUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Unit> thisIs = getNearbyUnitsForThisInventory(inv.owningUnit,true);

                for(Unit unit:thisIs){
                    if(u==unit){
                        getActivity().finish();
                        showInventory(mf,unit);
                        break;
                    }
                }

            }
        });

        // Handles drops of a dragged slot onto this portrait; ACTION_DRAG_STARTED returns true so
        // that drops arrive here.
        btUnit.setOnDragListener((view, dragEvent) -> {
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;

                case DragEvent.ACTION_DROP: {
                    //Receiving passed item from unit
                    Slot fromSlot = (Slot) dragEvent.getLocalState();
                    Unit targetUnit = (Unit) view.getTag();
                    // Without a listener the result stays DO_NOTHING, so the drop is accepted but
                    // nothing moves.
                    ESlotPassResult result = ESlotPassResult.DO_NOTHING;

                    if (slotChangeListener != null) {
                        result = slotChangeListener.onPassToUnitAttempt(fromSlot, targetUnit);
                        if (result == ESlotPassResult.DO_CANCEL) {
                            return false;
                        }
                    }

                    // Only DO_PASS moves the item: the listener adds it to the target, then the
                    // source is cleared with clearSlotSafe and redrawn; the shop cases return
                    // DO_NOTHING and leave the moving to their dialogs.
                    if(result==ESlotPassResult.DO_PASS){
                        if(slotChangeListener!=null){
                            slotChangeListener.onPassToUnit(fromSlot, targetUnit);
                        }
                        //Pass by drop if there is an item at all left
                        if(fromSlot!=null){
                            fromSlot.clearSlotSafe();
                            refreshSlotImage(dialogLayout,fromSlot);
                        }
                    }

                    return true;

                }
            }
            // Other drag events on the portrait, such as entering or moving over it, are not
            // handled.
            return false;
        });

        // Portraits are added in the order the nearby list returns them.
        llNearbyUnits.addView(btUnit);
    }

}
