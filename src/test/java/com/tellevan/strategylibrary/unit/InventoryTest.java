package com.tellevan.strategylibrary.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.tellevan.strategylibrary.MapEditorTest.idle;
import static org.robolectric.Shadows.shadowOf;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MapEditorTest;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.unit.InventoryHandler.EDraggedItemEndState;
import com.tellevan.strategylibrary.unit.InventoryHandler.EItemAction;
import com.tellevan.strategylibrary.unit.InventoryHandler.Inventory;
import com.tellevan.strategylibrary.unit.InventoryHandler.Item;
import com.tellevan.strategylibrary.unit.InventoryHandler.Slot;
import com.tellevan.strategylibrary.unit.inventory.InventoryActivity;
import com.tellevan.strategylibrary.unit.inventory.InventoryFragment;

import android.app.Dialog;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

/** The unit inventory (job 7): its screen, and its equip rules on the swordman (a hand slot, a backpack of two) with the game's two items. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    Inventory inv;

    @Before
    public void swordman() throws Exception {
        MapEditorTest.startTheApp();
        Unit sample = UnitSamples.getSample(7);
        Unit u = new Unit();
        u.invSlots = sample.invSlots;
        u.invBackpackSize = sample.invBackpackSize;
        inv = u.getInventory();
    }

    @Test
    public void onlyWhatFitsASlotGoesIntoIt() {
        Slot sword = inv.addToBackPack(new Item("ITEM_WEAPON_SWORD_MITHRIL"), 1, EItemAction.ADD);
        Slot potion = inv.addToBackPack(new Item("ITEM_POTION_SMALL"), 1, EItemAction.ADD);
        Slot hand = inv.slots.get(0);
        assertEquals("hand", hand.slotType);

        assertEquals(EDraggedItemEndState.ITEM_JUMPS_BACK, InventoryHandler.itemDraggedToAnotherSlot(inv, potion, hand).state);
        assertEquals(EDraggedItemEndState.ITEM_SWITCH, InventoryHandler.itemDraggedToAnotherSlot(inv, sword, hand).state);
        sword.switchWithSlot(hand);
        assertTrue(hand.hasItem());
        // the sword in the hand can't be swapped for the potion: the potion doesn't fit the hand
        assertEquals(EDraggedItemEndState.ITEM_JUMPS_BACK, InventoryHandler.itemDraggedToAnotherSlot(inv, hand, potion).state);
        assertEquals(EDraggedItemEndState.ITEM_SWITCH, InventoryHandler.itemDraggedToAnotherSlot(inv, hand, sword).state);
    }

    @Test
    public void aFullBackpackTakesNoOtherItem() {
        inv.addToBackPack(new Item("ITEM_WEAPON_SWORD_MITHRIL"), 1, EItemAction.ADD);
        inv.addToBackPack(new Item("ITEM_WEAPON_SWORD_MITHRIL"), 1, EItemAction.ADD);
        assertFalse(inv.hasFreeSlotInBackpack());
        assertFalse(inv.isHaveSlotToReceiveItemAmount(new Item("ITEM_POTION_SMALL"), 1));
    }

    /** Job 7: the map editor's swordman gets a sword through the inventory screen and takes it in hand; a transform keeps it. */
    @Test
    public void swordTakenInHandOnTheInventoryScreen() throws Exception {
        GameForm form = MapEditorTest.openNewMapDraft();
        GameForm.modifyUnitsModeSelectedUnitType = 7;
        form.waypointModeHandler.waypointClickMapeditUnitPut(5, 5);
        Unit swordman = form.game.mWorldMap.getTileUnits()[5][5];
        InventoryFragment.showInventory(form, swordman);
        InventoryActivity screen = Robolectric.buildActivity(InventoryActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        idle();
        View root = screen.getSupportFragmentManager().findFragmentById(R.id.inventory_container).getView();

        // the add button's item picker: the sword, then OK puts it in the backpack
        root.findViewById(R.id.btAddItem).performClick();
        idle();
        Dialog pick = ShadowDialog.getLatestDialog();
        GridView grid = pick.findViewById(R.id.item_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((InventoryHandler.ItemType) grid.getAdapter().getItem(i)).typeName.equals("ITEM_WEAPON_SWORD_MITHRIL"))
                grid.getAdapter().getView(i, null, grid).performClick();
        pick.findViewById(R.id.btn_ok).performClick();
        idle();
        Inventory inv = swordman.getInventory();
        Slot sword = inv.findItemOfType("ITEM_WEAPON_SWORD_MITHRIL");
        Slot hand = inv.slots.get(0);
        assertTrue(sword.isBackpack());

        // dropped on the hand slot
        root.findViewWithTag(hand).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(sword).build());
        idle();
        assertEquals("ITEM_WEAPON_SWORD_MITHRIL", hand.item.getItemType().typeName);
        assertFalse(sword.hasItem());

        // the swordman's transform keeps his inventory
        Unit bowman = form.game.mWorldMap.transformUnit(swordman, swordman.transformTo1, swordman.getPlayer());
        assertEquals("UNIT_LONGBOWMAN", FileHandling.translateUnitTypeIDToName(bowman.type));
        assertEquals("ITEM_WEAPON_SWORD_MITHRIL", bowman.getInventory().slots.get(0).item.getItemType().typeName);
    }
}
