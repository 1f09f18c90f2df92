/*
 * Builds an item-type list with the FlatBuffers builder, serialises it, and reads it back through
 * the generated accessor classes. The check is that every written field survives and that absent
 * fields fall back to defaults. Strings, the nested visual table and vectors are created before
 * the table that points to them is started, because the builder can't open one table while another
 * is in progress. The sword carries every field and the stone only a name, so one buffer covers
 * both the filled case and the default case.
 */
package com.tellevan.strategylibrary.files.fbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.flatbuffers.FlatBufferBuilder;

import org.junit.Test;

import java.nio.ByteBuffer;

/** An item definition file written with the schema reads back through the tables that LoadItems uses. */
public class ItemTypeListTest {
    @Test
    public void itemsReadBack() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // The image name string and the visual table must both be finished before startItemType.
        // The item table only stores their offsets.
        int img = b.createString("items/sword.png");
        ItemVisual.startItemVisual(b);
        ItemVisual.addImgName(b, img);
        ItemVisual.addImgColumns(b, 4);
        ItemVisual.addAnimFrameDuration(b, 120);
        int visual = ItemVisual.endItemVisual(b);
        // The vector holds the offsets of the two strings in the order hand, belt, so index 1
        // reads back as belt.
        int slots = ItemType.createStringVector(b, new int[]{b.createString("hand"), b.createString("belt")});
        int name = b.createString("sword");
        int sound = b.createString("swing");
        ItemType.startItemType(b);
        ItemType.addTypeName(b, name);
        ItemType.addVisualInInventory(b, visual);
        ItemType.addSlotsFitIn(b, slots);
        ItemType.addStackableMax(b, 3);
        ItemType.addShopBasePrice(b, 12.5f);
        ItemType.addWearBy(b, 0.25f);
        ItemType.addSoundOnUse(b, sound);
        int sword = ItemType.endItemType(b);
        // The second item gets nothing but a name, so every other field it has reads back as a
        // default.
        int bareName = b.createString("stone");
        ItemType.startItemType(b);
        ItemType.addTypeName(b, bareName);
        int stone = ItemType.endItemType(b);
        int items = ItemTypeList.createItemsVector(b, new int[]{sword, stone});
        ItemTypeList.startItemTypeList(b);
        ItemTypeList.addItems(b, items);
        // Finishing records the root table's offset, which is what lets getRootAsItemTypeList find
        // the list from the start of the byte array.
        ItemTypeList.finishItemTypeListBuffer(b, ItemTypeList.endItemTypeList(b));

        // sizedByteArray returns only the used part of the builder's buffer, which the builder
        // fills from its end backwards.
        ItemTypeList list = ItemTypeList.getRootAsItemTypeList(ByteBuffer.wrap(b.sizedByteArray()));

        assertEquals(2, list.itemsLength());
        ItemType read = list.items(0);
        assertEquals("sword", read.typeName());
        assertEquals(2, read.slotsFitInLength());
        assertEquals("belt", read.slotsFitIn(1));
        assertEquals(3, read.stackableMax());
        // A delta of 0 is enough because 12.5 and 0.25 are exact in binary floating point.
        assertEquals(12.5f, read.shopBasePrice(), 0f);
        assertEquals(0.25f, read.wearBy(), 0f);
        assertEquals("swing", read.soundOnUse());
        assertEquals("items/sword.png", read.visualInInventory().imgName());
        assertEquals(4, read.visualInInventory().imgColumns());
        assertEquals(120, read.visualInInventory().animFrameDuration());
        ItemType bare = list.items(1);
        assertEquals("stone", bare.typeName());
        // An unwritten table or string field reads back as null, a vector as length 0 and a scalar
        // as 0.
        assertNull(bare.visualInInventory());
        assertNull(bare.setId());
        assertEquals(0, bare.itemGroupsLength());
        assertEquals(0, bare.effectDefId());
    }
}
