/*
 * Builds the item statistics shown to the player: attribute text taken from the sample unit that
 * an item's effect points to, and a modal dialog listing price, effects, wear, mend rate, stack
 * limit, usable ammo, fitting slots and item groups. showItemStatDialog creates the dialog and
 * hands it to fillDialogData, which works out which Item and ItemType to show. It then fills one
 * attributes container in a fixed order: populateAttributes clears it and adds text rows,
 * populateAmmos and populateSlots append icon grids, and populateAttributesAddition appends the
 * groups row.
 */
package com.tellevan.strategylibrary.unit.inventory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.LoadItems;
import com.tellevan.strategylibrary.unit.InventoryHandler;
import com.tellevan.strategylibrary.unit.InventoryHandler.Item;
import com.tellevan.strategylibrary.unit.InventoryHandler.ItemType;
import com.tellevan.strategylibrary.unit.InventoryHandler.Slot;

import java.util.ArrayList;
import java.util.List;

public class InventoryItemStats {

    /**
     * Appends a slash-separated summary of the effect's stats to r and returns it. r comes back
     * unchanged when the slot is empty, the item type has no effect def, or the effect has no
     * property-changer unit. slot must be non-null because hasItem is called on it directly.
     */
    public static String getItemAttributes(final InventoryHandler.Slot slot, String r){

        if(slot.hasItem() && slot.item.getItemType().getEffectDef()!=null){
            final Const.EffectDef eff = slot.item.getItemType().getEffectDef();
            if(eff.hasPropertyChangerUnitID()) {
                final Unit uTargetTypeEffect = UnitSamples.getSample(eff.propertyChangerUnitID);

                // Power, accuracy penalty and attack range are added when nonzero, so negative
                // values appear too. Hp, armour and action count below are added only when
                // positive, and those get a leading "+".
                if(uTargetTypeEffect.power !=0) r += DocHandler.fmt(uTargetTypeEffect.power )+"/";
                if(uTargetTypeEffect.powerAccuracyPenalty !=0) r += DocHandler.getFormattedPercent(uTargetTypeEffect.powerAccuracyPenalty )+"/";

                if(uTargetTypeEffect.rangeAttack!=0) r += DocHandler.fmt(uTargetTypeEffect.rangeAttack)+"/";

                if(uTargetTypeEffect.hpPercent >0) r += "+"+DocHandler.getFormattedPercent(uTargetTypeEffect.hpPercent)+"/";
                if(uTargetTypeEffect.hp >0) r += "+"+DocHandler.fmt(uTargetTypeEffect.hp)+"/";

                if(uTargetTypeEffect.armorNormal >0) r += "+"+DocHandler.fmt(uTargetTypeEffect.armorNormal)+"/";
                if(uTargetTypeEffect.armorPierce >0) r += "+"+DocHandler.fmt(uTargetTypeEffect.armorPierce)+"/";

                if(uTargetTypeEffect.maxActionCount >0) r += "+"+DocHandler.fmt(uTargetTypeEffect.maxActionCount)+"/";

                // Strips slash runs only at the two ends, including any already at the ends of the
                // incoming r. With power formatted as P and hp as H, r gains "P/+H/" and the trim
                // leaves "P/+H". If no stat qualifies, r only loses its edge slashes.
                r = r.replaceAll("^/+|/+$", ""); //removes "/" at the beginning and end

            }
        }
        return r;
    }
    /**
     * Returns labelled rows for the dialog and an empty list when there is no effect def or
     * property-changer unit. type must be non-null. Unlike getItemAttributes, this adds walk range
     * and the three dodge values and leaves out action count.
     */
    public static List<AttributePair> getItemEffectAttributePairs(final InventoryHandler.ItemType type) {
        List<AttributePair> list = new ArrayList<>();
        if(type.getEffectDef()!=null) {
            final Const.EffectDef eff = type.getEffectDef();
            if(eff.hasPropertyChangerUnitID()) {
                final Unit uTargetTypeEffect = UnitSamples.getSample(eff.propertyChangerUnitID);

                if (uTargetTypeEffect.power != 0)
                    list.add(new AttributePair(Tools.tx("lb_power"), DocHandler.fmt(uTargetTypeEffect.power, true)));
                if (uTargetTypeEffect.powerAccuracyPenalty != 0)
                    list.add(new AttributePair(Tools.tx("lb_powerAccuracyPenalty"), DocHandler.getFormattedPercent(uTargetTypeEffect.powerAccuracyPenalty)));

                if (uTargetTypeEffect.rangeAttack != 0)
                    list.add(new AttributePair(Tools.tx("lb_rangeAttack"), DocHandler.fmt(uTargetTypeEffect.rangeAttack, true)));

                // A type with both a positive hpPercent and a positive hp gets two rows that share
                // the "lb_hp" label, the percent row first.
                if (uTargetTypeEffect.hpPercent > 0) list.add(new AttributePair(Tools.tx("lb_hp"), DocHandler.getFormattedPercent(uTargetTypeEffect.hpPercent)));
                if (uTargetTypeEffect.hp > 0) list.add(new AttributePair(Tools.tx("lb_hp"), DocHandler.fmt(uTargetTypeEffect.hp)));

                // Both armour values share one row, shown when either is positive; armorNormal 3
                // with armorPierce 0 gives fmt(3) + "/" + fmt(0).
                if (uTargetTypeEffect.armorNormal > 0 || uTargetTypeEffect.armorPierce > 0) list.add(new AttributePair(Tools.tx("lb_armour_general"), DocHandler.fmt(uTargetTypeEffect.armorNormal) + "/" + DocHandler.fmt(uTargetTypeEffect.armorPierce)));

                if (uTargetTypeEffect.rangeWalk > 0) list.add(new AttributePair(Tools.tx("lb_rangeWalk"), DocHandler.fmt(uTargetTypeEffect.rangeWalk, true)));

                if (uTargetTypeEffect.dodgeClose > 0) list.add(new AttributePair(Tools.tx("lb_dodge_close"), DocHandler.getFormattedPercent(uTargetTypeEffect.dodgeClose)));
                if (uTargetTypeEffect.dodgeRanged > 0) list.add(new AttributePair(Tools.tx("lb_dodge_ranged"), DocHandler.getFormattedPercent(uTargetTypeEffect.dodgeRanged)));
                if (uTargetTypeEffect.dodgeCounter > 0) list.add(new AttributePair(Tools.tx("lb_dodge_counter"), DocHandler.getFormattedPercent(uTargetTypeEffect.dodgeCounter)));

            }
        }
        return list;
    }

    /**
     * Makes the dialog window transparent, dimmed, centered and sized relative to the screen.
     */
    private static void applyDialogSizingAndMargins(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;
        final Window w = dialog.getWindow();
        // transparent window background
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // add slight dim to indicate modality without covering the whole content
        w.setDimAmount(0.50f);

        WindowManager.LayoutParams lp = w.getAttributes();

        DisplayMetrics dm = new DisplayMetrics();
        w.getWindowManager().getDefaultDisplay().getMetrics(dm);


        float widthPercent = 0.88f;  // 88% of screen width
        float heightPercent = 0.84f; // 84% of screen height
        // The int casts truncate: a 1080x1920 display gives a 950x1612 pixel window.
        w.setLayout((int) (dm.widthPixels * widthPercent),
                (int) (dm.heightPixels * heightPercent));

        // center and apply
        lp.gravity = Gravity.CENTER;
        // Writes back the gravity change on lp so the window is centred.
        w.setAttributes(lp);
    }

    /**
     * getItemType can be null param and then the slot must carry itemType, call with null otherwise
     */
    public static void showItemStatDialog(Activity activity, final Slot slot, final Item item, final ItemType itemTypeR) {
        final Dialog dialog = new Dialog(activity);
        // requestWindowFeature must come before setContentView; Android rejects feature requests
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.inventory_item_stats_dialog);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            // Stretches the window to the full screen with a transparent background, so the
            // layout's own views decide how the dialog looks.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setWindowAnimations(R.style.ScaleUpDialogAnimation);
        }

        final View btnClose = dialog.findViewById(R.id.btnClose);
        // The layout may lack a close button; in that case only cancelling, such as back or an
        // outside tap, closes the dialog.
        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());

        // Populate dialog data. If `item` is non-null, use Item runtime info; otherwise fallback to ItemType.
        fillDialogData(activity, slot, item, itemTypeR, dialog);

        // Runs after the views are filled and before show, so the window's system UI flags are set
        // before it first appears.
        Tools.hideSystemUI(activity, dialog.getWindow(), false, false);
        dialog.show();
    }

    /**
     * Fill dialog views with either ItemType or Item data. Item data takes precedence when non-null.
     */
    private static void fillDialogData(Activity activity, final Slot slot, Item item, ItemType itemType, Dialog dialog) {

        // Precedence is: the slot's item, then the passed item, then the passed itemType. A filled
        // slot overrides item, and any item overrides itemType with its own type. At least one of
        // the three must be present, or itemType is null when its price is read.
        if(slot!=null && slot.hasItem()){
            item = slot.item;
        }
        if(item!=null){
            itemType = item.getItemType();
        }

        LinearLayout llAttributesCont = dialog.findViewById(R.id.attributesContainer);
        List<AttributePair> attrList = new ArrayList<>();
        attrList.add(new AttributePair("Price", "$"+DocHandler.fmt(itemType.shopBasePrice)));
        attrList.addAll(getItemEffectAttributePairs(itemType));

        // Capacity-type wear shows the item's live fill as current/max, for example 3/10. Without
        // an item it falls back to the type's wear value, and non-capacity types show that value
        // as "Wear".
        if (itemType.wearBy > 0) {
            if (itemType.isWearIsCapacity()) {
                if(item != null) {
                    attrList.add(new AttributePair("Capacity", DocHandler.fmt(item.getCapacity()) +"/"+DocHandler.fmt(item.getMaxCapacity())));
                }else {
                    attrList.add(new AttributePair("Capacity", DocHandler.fmt(itemType.getWearBy())));
                }
            } else {
                attrList.add(new AttributePair("Wear", DocHandler.fmt(itemType.getWearBy())));
            }
        }
        if (itemType.fixCondBy > 0) {
            attrList.add(new AttributePair("Mend rate", DocHandler.fmt(itemType.fixCondBy)));
        }
        attrList.add(new AttributePair("Stack limit", DocHandler.fmt(itemType.stackableMax)));

        // The order matters: populateAttributes removes every view in the container first. The
        // ammo grid, the slot grid and the item-groups row are appended after it, so calling it
        // later would wipe them.
        populateAttributes(activity, llAttributesCont, attrList);
        populateAmmos(activity, itemType, llAttributesCont);
        populateSlots(activity, itemType, llAttributesCont);

        // Reuses the list for a second batch that is appended after the icon grids without
        // clearing the container.
        attrList.clear();
        if (itemType.itemGroups != null) {
            // Joins the group names with commas, so groups "sword" and "blade" show as "sword,
            // blade".
            attrList.add(new AttributePair("Item Groups:", String.join(", ", itemType.itemGroups)));
        }
        populateAttributesAddition(activity, llAttributesCont, attrList);


        android.graphics.Bitmap bmp;
        String name;
        String desc;

        // Image, name and description use the same precedence as the attributes: item data when an
        // item was resolved, otherwise the type's.
        if (item != null) {
            // item-level runtime info overrides type info
            bmp = item.getItemBitmap();
            name = item.getItemNiceName();
            desc = item.getItemDesc();
        } else {
            bmp = itemType.getItemTypeBitmap();
            name = itemType.getItemTypeNiceName();
            desc = itemType.getItemTypeNiceDesc();
        }

        final ImageView ivItemImage = dialog.findViewById(R.id.ivItemImage);
        ivItemImage.setImageBitmap(bmp);

        final TextView tvItemName = dialog.findViewById(R.id.tvItemName);
        tvItemName.setText(name);

        final TextView tvDescription = dialog.findViewById(R.id.tvDescription);
        tvDescription.setText(desc);
    }

    private static void populateSlots(Activity activity, final ItemType itype, LinearLayout llAttributesCont) {
        // Builds a four-column "Fits in:" grid with one icon per slot name that has a bitmap.
        // Names without a bitmap are skipped, and if none qualify the container is never attached,
        // so no empty heading appears.
        if (itype != null && itype.slotsFitIn != null && !itype.slotsFitIn.isEmpty()) {
            final LinearLayout llContainerFitsIn = addSlotContainer("Fits in:", activity, 4);
            final GridLayout gridLayoutFitSlots = llContainerFitsIn.findViewById(R.id.inv_stat_grid_slots);
            float dpW = activity.getResources().getDisplayMetrics().density;
            boolean atLeastOne = false;
            for (String itSlot : itype.slotsFitIn) {
                if(!Slot.isSlotBitmapExists(itSlot))continue;
                final Bitmap slotBitmap = Slot.getSlotBitmap(itSlot);
                if(slotBitmap==null)continue;
                atLeastOne=true;
                // Slots that the type also activates get the highlighted bgSlot backing behind the
                // icon; other slots show only the base cell.
                gridLayoutFitSlots.addView(addSlotLookingImage(activity, dpW, slotBitmap, (itype.slotsActivates!=null && itype.slotsActivates.contains(itSlot))));
            }
            if(atLeastOne)llAttributesCont.addView(llContainerFitsIn);
        }
    }

    private static void populateAmmos(Activity activity, final ItemType itype, LinearLayout llAttributesCont) {
        // Lists every loaded ammo item type that fits this type's ammo slot. It returns early when
        // the slot name is empty, and it attaches the "Uses:" grid only if at least one ammo type
        // matched.
        if (itype != null && itype.hasAmmoSlot()) {
            final String ammoSlotName = itype.getAmmoSlotName();
            if (Tools.isStrEmpty(ammoSlotName)) {
                return;
            }
            final LinearLayout llContainerFitsIn = addSlotContainer("Uses:", activity, 4);
            final GridLayout gridLayoutFitSlots = llContainerFitsIn.findViewById(R.id.inv_stat_grid_slots);
            float dpW = activity.getResources().getDisplayMetrics().density;
            boolean atLeastOne=false;

            for(final ItemType itAmmo: LoadItems.getAmmoItemTypesAsList()){
                if(!itAmmo.isFittingSlot(ammoSlotName))continue;
                final Bitmap ammoBmp = itAmmo.getItemTypeBitmap();
                atLeastOne=true;
                // Every matching ammo icon is drawn highlighted.
                gridLayoutFitSlots.addView(addSlotLookingImage(activity, dpW, ammoBmp, true));
            }
            if(atLeastOne)llAttributesCont.addView(llContainerFitsIn);
        }
    }

    /**
     * Inflates the title-plus-grid row with no parent, so the XML root's layout_ attributes are
     * not turned into layout params. The row gets its params from whatever container it is added
     * to later.
     */
    private static LinearLayout addSlotContainer(String label, Activity activity, int cols){
        LinearLayout slotsRow = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.inventory_item_stats_row_grid, null, false);
        final TextView tx_slots_title = slotsRow.findViewById(R.id.tx_slots_title);

        tx_slots_title.setText(label);

        final GridLayout gridSlotsRow = slotsRow.findViewById(R.id.inv_stat_grid_slots);
        // Icons wrap after cols cells: with 4 columns, six ammo types fill one row of four and a
        // second row of two.
        gridSlotsRow.setColumnCount(cols);

        return slotsRow;
    }

    /**
     * Builds the same title-plus-grid structure in code instead of inflating it. The grid is
     * stored as the row's tag so a caller can fetch it with getTag and add icon cells.
     */
    private static LinearLayout addSlotContainerXX(String label, Activity activity, int cols){
        LinearLayout slotsRow = new LinearLayout(activity);
        slotsRow.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not scaled by density.
        rowParams.setMargins(0, 16, 0, 20); // Add vertical margin to separate rows
        slotsRow.setLayoutParams(rowParams);

        TextView tx_fitslots_title = new TextView(activity);
        tx_fitslots_title.setText(label);
        tx_fitslots_title.setTypeface(null, Typeface.BOLD);
        tx_fitslots_title.setTextSize(16);
        tx_fitslots_title.setTextColor(0xFF333333);
        tx_fitslots_title.setPadding(0, 0, 0, 8);
        slotsRow.addView(tx_fitslots_title);


        // GridLayout to separate items in their slots
        GridLayout gridSlotsRow = new GridLayout(activity);
        gridSlotsRow.setColumnCount(cols);
        // Sets a fixed count of two rows with the column count given by the caller.
        gridSlotsRow.setRowCount(2); // Two rows for better separation
        gridSlotsRow.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        gridSlotsRow.setUseDefaultMargins(true);

        // Set GridLayout parameters
        GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL),
                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL));
        gridSlotsRow.setLayoutParams(gridParams);
        gridSlotsRow.setBackgroundColor(Color.RED);
        slotsRow.addView(gridSlotsRow);
        slotsRow.setTag(gridSlotsRow);

        // populate icons later as: addSlotLookingImage(activity, dpW, bmp, show);
        return slotsRow;
    }

    /**
     * Builds a horizontal row that holds only a bold title. Views added afterwards sit to its
     * right, separated by the title's 16-pixel right padding.
     */
    private static LinearLayout addSlotContainerX(String label, Activity activity){
        LinearLayout slotsRow = new LinearLayout(activity);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 16, 0, 20); // Add vertical margin to separate rows
        slotsRow.setOrientation(LinearLayout.HORIZONTAL);
        slotsRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        slotsRow.setLayoutParams(rowParams);

        TextView tx_fitslots_title = new TextView(activity);
        tx_fitslots_title.setText(label);
        tx_fitslots_title.setTypeface(null, Typeface.BOLD);
        tx_fitslots_title.setTextSize(16);
        tx_fitslots_title.setTextColor(0xFF333333);
        tx_fitslots_title.setPadding(0, 0, 16, 0);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tx_fitslots_title.setLayoutParams(titleParams);

        // Add title to layout
        slotsRow.addView(tx_fitslots_title);
        return slotsRow;
    }

    /**
     * Drawable ids for slot cells. addSlotLookingImage draws bgBackpackSlot under every cell and
     * adds bgSlot behind the icon only when show is true.
     */
    static int bgSlot = R.drawable.ic_unit_background;
    static int bgSlotx2 = R.drawable.ic_unit_backgroundx2;
    static int bgBackpackSlot = R.drawable.ic_unit_background_disabled;
    /**
     * Returns one slot-shaped cell: a 60dp background with a 52dp centred icon layered on top. On
     * a density-2.0 screen that is a 120-pixel cell holding a 104-pixel icon.
     */
    private static FrameLayout addSlotLookingImage(Activity activity, float dpW, Bitmap bmp, boolean show) {
        final int size = (int) (52 * dpW); // icon size (52 dp) inside the slot
        final int size2 = (int) (60 * dpW); // slot size (60 dp)

        // use FrameLayout so the slot background and the image can be layered
        final FrameLayout card = new FrameLayout(activity);
        ViewGroup.MarginLayoutParams slotParams = new ViewGroup.MarginLayoutParams(size2, size2);
        // The 12-pixel right and bottom margins space neighbouring cells in the grid.
        slotParams.setMargins(0, 0, 12, 12);
        card.setLayoutParams(slotParams);

        // slot background as a separate child view so the image can be layered above it
        View bg = new View(activity);
        bg.setBackgroundResource(bgBackpackSlot);
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(size2, size2);
        bgParams.gravity = Gravity.CENTER;
        bg.setLayoutParams(bgParams);
        card.addView(bg);


        // image shown on top of the slot background
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(bmp);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(size, size);
        imageParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // FIT_CENTER with adjusted bounds keeps the bitmap's aspect ratio inside the 52dp box.
        imageView.setAdjustViewBounds(true);
        if (show) {
            imageView.setBackgroundResource(bgSlot);
        }

        card.addView(imageView);
        return card;
    }

    /**
     * Replaces the container's contents with the given rows; it does nothing when the container is
     * null.
     */
    public static void populateAttributes(Context ctx, LinearLayout container, List<AttributePair> attributes ) {
        if(container==null)return;
        container.removeAllViews();
        populateAttributesAddition(ctx, container, attributes);
    }
    /**
     * Appends rows without clearing, so it can add to what populateAttributes left. Each row is
     * inflated against the container but not attached, so the XML's layout params become
     * LinearLayout params whose top margin can be changed.
     */
    private static void populateAttributesAddition(Context ctx, LinearLayout container, List<AttributePair> attributes) {
        if (container == null) return;

        LayoutInflater inflater = LayoutInflater.from(container.getContext());

        for (AttributePair attr : attributes) {
            View row = inflater.inflate(R.layout.inventory_item_stats_row, container, false);
            TextView tvName = row.findViewById(R.id.tvAttributeName);
            TextView tvValue = row.findViewById(R.id.tvAttributeValue);

            if (tvName != null) tvName.setText(attr.name);
            if (tvValue != null) tvValue.setText(attr.value);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) row.getLayoutParams();
            if (lp != null) {
                float density = ctx.getResources().getDisplayMetrics().density;
                // Spaces rows 12dp apart; at density 3.0 that is 36 pixels.
                lp.topMargin = (int) (12 * density);
                row.setLayoutParams(lp);
            }
            container.addView(row);
        }
    }

    /**
     * Simple data holder for attribute name and value
     */
    public static class AttributePair {
        public String name;
        public String value;
        public AttributePair(String n, String v) { name = n; value = v; }
    }
}
