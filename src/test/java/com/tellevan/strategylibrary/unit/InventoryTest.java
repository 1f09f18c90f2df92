/*
 * Tests the unit inventory in two ways. The first is directly on an Inventory built from the
 * swordman sample's slot layout. The second is through the inventory screen of both the map editor
 * and a launched game. The direct tests cover which drags are accepted, when the backpack counts
 * as full, and how many items a group removal takes. The long test carries items from the editor
 * through saving the map and running it from the draft list, then uses a potion by double tap and
 * equips a longbow so the unit transforms.
 */
package com.tellevan.strategylibrary.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.tellevan.strategylibrary.MapEditorTest.idle;
import static org.robolectric.Shadows.shadowOf;

import com.tellevan.strategylibrary.CampaignTest;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MapEditActivity;
import com.tellevan.strategylibrary.RunningGamesActivity;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The unit inventory: its screen, and its equip rules on the swordman (a hand slot, a backpack of two) with the game's two items. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    /**
     * Rebuilt before each test, so items added in one test don't carry into the next.
     */
    Inventory inv;

    @Before
    public void swordman() throws Exception {
        MapEditorTest.startTheApp();
        // Only sample 7's slot list and backpack size are copied onto a fresh unit. This gives the
        // inventory one hand slot and a two-place backpack.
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

        // The potion is refused in the hand, so it jumps back.
        assertEquals(EDraggedItemEndState.ITEM_JUMPS_BACK, InventoryHandler.itemDraggedToAnotherSlot(inv, potion, hand).state);
        assertEquals(EDraggedItemEndState.ITEM_SWITCH, InventoryHandler.itemDraggedToAnotherSlot(inv, sword, hand).state);
        // switchWithSlot makes the move the check allowed. The variables go on naming slots, not
        // items, so sword now names the backpack slot the sword came from.
        sword.switchWithSlot(hand);
        assertTrue(hand.hasItem());
        // the sword in the hand can't be swapped for the potion: the potion doesn't fit the hand
        assertEquals(EDraggedItemEndState.ITEM_JUMPS_BACK, InventoryHandler.itemDraggedToAnotherSlot(inv, hand, potion).state);
        // Moving the sword back into its former backpack slot is allowed.
        assertEquals(EDraggedItemEndState.ITEM_SWITCH, InventoryHandler.itemDraggedToAnotherSlot(inv, hand, sword).state);
    }

    @Test
    public void aFullBackpackTakesNoOtherItem() {
        inv.addToBackPack(new Item("ITEM_WEAPON_SWORD_MITHRIL"), 1, EItemAction.ADD);
        // Two swords take both backpack places.
        inv.addToBackPack(new Item("ITEM_WEAPON_SWORD_MITHRIL"), 1, EItemAction.ADD);
        assertFalse(inv.hasFreeSlotInBackpack());
        // With the backpack full, not even one potion has anywhere to go.
        assertFalse(inv.isHaveSlotToReceiveItemAmount(new Item("ITEM_POTION_SMALL"), 1));
    }

    @Test
    public void removingItemsOfAGroupTakesNoMoreThanAsked() {
        Slot two = inv.addToBackPack(new Item("ITEM_POTION_SMALL"), 2, EItemAction.ADD);
        Slot five = inv.addToBackPack(new Item("ITEM_POTION_SMALL"), 5, EItemAction.ADD);
        // Asks for 3 of the 7 (2 + 5) potions in the POTION group, so 4 must remain across the two
        // slots, whichever slot the 3 come from.
        assertTrue(inv.removeFromItems(new ArrayList<>(Arrays.asList("POTION")), 3, false));
        assertEquals(4, two.getAmount() + five.getAmount(), 0f);
    }

    /**
     * A swordman given a sword (taken in hand), a potion and a longbow on the map editor's inventory screen is in the game
     * launched on that map (the draft list's "add to own maps and run"); there the potion, double-tapped, heals him and is used up,
     * and the longbow, taken in hand, makes him a longbowman.
     */
    @Test
    public void itemsGivenInTheEditorComeIntoTheGameOnThatMapAndWorkThere() throws Exception {
        // A fresh map draft. The build dialog with type 7 picked makes the next tap on the map
        // place a swordman.
        GameForm map = MapEditorTest.openNewMapDraft();
        new UiDialogs(map).showDialogBuildForMapEditing(null, false, 1, 1);
        UnitEditorTest.pickFromBuildList(map, 7);
        // The unit goes on tile (5, 5), where both the editor and the launched game read it back.
        map.waypointModeHandler.waypointClickMapeditUnitPut(5, 5);
        Unit swordman = map.game.mWorldMap.getTileUnits()[5][5];
        View root = inventoryScreen(map, swordman);
        addItems(root, "ITEM_WEAPON_SWORD_MITHRIL", "ITEM_POTION_SMALL");
        Inventory inv = swordman.getInventory();
        Slot hand = inv.slots.get(0);
        // The sword is dragged from wherever addItems put it into the hand slot.
        ItemEffectsTest.drop(root, inv.findItemOfType("ITEM_WEAPON_SWORD_MITHRIL"), hand);
        assertEquals("ITEM_WEAPON_SWORD_MITHRIL", hand.item.getItemType().typeName);
        // The longbow is added after the sword is equipped, so it can only land in the backpack.
        addItems(root, "ITEM_WEAPON_LONGBOW");
        assertTrue(inv.findItemOfType("ITEM_WEAPON_LONGBOW").isBackpack());

        // Saving from the editor menu is what makes the map appear in the draft list.
        MapEditActivity.getMenuDialog(map, map.game).findViewById(R.id.btSave).performClick();
        idle();
        RunningGamesActivity list = MapEditorTest.openDraftList();
        RecyclerView drafts = list.findViewById(R.id.recycler_games);
        // The draft list fills asynchronously, so this polls for up to ten seconds and runs the
        // main looper between checks.
        for (long end = System.currentTimeMillis() + 10_000; drafts.getChildCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        drafts.getChildAt(0).performClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu entry is chosen by its label rather than by its position.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(Lang.getString(R.string.map_edit_add_to_custom_own_map_run)));
        idle();
        Activity setup = CampaignTest.follow(list);
        setup.findViewById(R.id.btLaunch).performClick();
        idle();
        // This is the game started by the setup screen on the saved map.
        GameForm form = CampaignTest.openGame(shadowOf(setup).getNextStartedActivity()).get();

        Unit inGame = form.game.mWorldMap.getTileUnits()[5][5];
        assertEquals(7, inGame.type);
        inv = inGame.getInventory();
        assertEquals("ITEM_WEAPON_SWORD_MITHRIL", inv.slots.get(0).item.getItemType().typeName);
        Slot potion = inv.findItemOfType("ITEM_POTION_SMALL");
        // Setting hp five below the maximum makes a heal visible.
        inGame.applyHp(inGame.hpMax - 5);
        root = inventoryScreen(form, inGame);
        View potionView = root.findViewWithTag(potion);
        long t = SystemClock.uptimeMillis();
        // A down, an up 20 ms later, and a second down at 100 ms form a double tap on the potion's
        // view. The view is found by its Slot tag.
        potionView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        potionView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        potionView.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
        // The potion restores 4 of the 5 missing hp, leaving hp one below the maximum, and its
        // slot ends up empty.
        assertEquals(inGame.hpMax - 1, inGame.hp, 0f);
        assertFalse(potion.hasItem());

        // Equipping the longbow in the hand transforms the unit, so the tile is read again to get
        // the unit that now stands there.
        ItemEffectsTest.drop(root, inv.findItemOfType("ITEM_WEAPON_LONGBOW"), inv.slots.get(0));
        Unit bowman = form.game.mWorldMap.getTileUnits()[5][5];
        assertEquals("UNIT_LONGBOWMAN", FileHandling.translateUnitTypeIDToName(bowman.type));
        assertEquals("ITEM_WEAPON_LONGBOW", bowman.getInventory().slots.get(0).item.getItemType().typeName);
    }

    /** The inventory screen's add button: the item picker, these items, then OK puts them in the backpack. */
    static void addItems(View root, String... types) {
        root.findViewById(R.id.btAddItem).performClick();
        idle();
        Dialog pick = ShadowDialog.getLatestDialog();
        GridView grid = pick.findViewById(R.id.item_grid);
        // For each grid entry whose type name is in the list, getView with a null convertView
        // builds that entry's view, and clicking it selects the item type.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (Arrays.asList(types).contains(((InventoryHandler.ItemType) grid.getAdapter().getItem(i)).typeName))
                grid.getAdapter().getView(i, null, grid).performClick();
        // OK puts the selected items into the backpack.
        pick.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    static View inventoryScreen(GameForm form, Unit unit) {
        // showInventory starts InventoryActivity from the form. Robolectric only records the
        // intent, so the activity is built here from that intent.
        InventoryFragment.showInventory(form, unit);
        InventoryActivity screen = Robolectric.buildActivity(InventoryActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        idle();
        // The fragment's view holds the slot views tagged with their Slot objects, which drop and
        // the double tap look up.
        return screen.getSupportFragmentManager().findFragmentById(R.id.inventory_container).getView();
    }
}
