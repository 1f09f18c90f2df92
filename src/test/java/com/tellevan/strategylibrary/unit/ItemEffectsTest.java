/*
 * Launches the tutorial game, finds player 0's unit that has inventory slots, gives it a sword and
 * opens its inventory screen. The sword is moved between backpack and hand by delivering drop
 * events to the slot views. The unit's power is checked after each move and after transformUnit,
 * with the sword's bonus being +2 over the value before. drop is also used by InventoryTest.
 */
package com.tellevan.strategylibrary.unit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import com.tellevan.strategylibrary.CampaignTest;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.unit.InventoryHandler.EItemAction;
import com.tellevan.strategylibrary.unit.InventoryHandler.Inventory;
import com.tellevan.strategylibrary.unit.InventoryHandler.Item;
import com.tellevan.strategylibrary.unit.InventoryHandler.Slot;
import com.tellevan.strategylibrary.unit.inventory.InventoryActivity;
import com.tellevan.strategylibrary.unit.inventory.InventoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

/** Item effects in a played game (the tutorial's swordsman): the sword's power bonus while in hand; a transform keeps it. The potion's heal: InventoryTest. */
@RunWith(RobolectricTestRunner.class)
public class ItemEffectsTest {

    @Test
    public void swordInHandAddsPowerAndATransformKeepsIt() throws Exception {
        Activity menu = CampaignTest.startTheApp();
        menu.findViewById(R.id.btCampaignTutorial).performClick();
        Activity maps = CampaignTest.follow(menu);
        shadowOf((ListView) maps.findViewById(android.R.id.list)).performItemClick(0);
        Activity setup = CampaignTest.follow(maps);
        setup.findViewById(R.id.btLaunch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GameForm form = CampaignTest.openGame(shadowOf(setup).getNextStartedActivity()).get();
        Unit swordman = null;
        // Only a unit with inventory slots is kept; if there are several, the last one wins.
        for (Unit u : form.game.mWorldMap.getAllPlayerUnits(form.game.players[0], 0)) if (u.invSlots != null) swordman = u;
        Inventory inv = swordman.getInventory();
        Slot sword = inv.addToBackPack(new Item("ITEM_WEAPON_SWORD_MITHRIL"), 1, EItemAction.ADD);
        Slot hand = inv.slots.get(0);
        InventoryFragment.showInventory(form, swordman);
        InventoryActivity screen = Robolectric.buildActivity(InventoryActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getSupportFragmentManager().findFragmentById(R.id.inventory_container).getView();

        // in the hand the sword adds its power; back in the backpack it adds none
        float power = swordman.power;
        drop(root, sword, hand);
        assertEquals(power + 2, swordman.power, 0f);
        // Dropping the hand onto the sword's old backpack slot moves the sword back out of the
        // hand.
        drop(root, hand, sword);
        assertEquals(power, swordman.power, 0f);

        // a transform keeps the bonus of the sword in hand
        drop(root, sword, hand);
        // The transformed unit's base power is its own type's sample power. Getting that plus 2
        // shows that the sword's bonus carried over.
        Unit bowman = form.game.mWorldMap.transformUnit(swordman, swordman.transformTo1, swordman.getPlayer());
        assertEquals(UnitSamples.getSample(bowman.type).power + 2, bowman.power, 0f);
    }

    /**
     * The target slot's view is found by its Slot tag, and the source Slot travels as the event's
     * local state. The looper is idled so the drop handler's posted work finishes before the
     * caller checks anything.
     */
    static void drop(View root, Slot from, Slot to) {
        root.findViewWithTag(to).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(from).build());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
