/*
 * Loads item type definitions from a binary file, taken from the mod directory when
 * FileManager.getModDir returns one and from the app assets otherwise. Each record is converted
 * into an InventoryHandler.ItemType and kept in a static map keyed by type name. The getters that
 * read the map call loadItemsIfNeeded first, so the first access triggers the load and later
 * accesses reuse the result. Helper queries build de-duplicated lists of slot types, type names
 * and groups from that map, placing ammo and money entries after the rest.
 */
package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.util.Log;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.files.fbs.ItemType;
import com.tellevan.strategylibrary.files.fbs.ItemTypeList;
import com.tellevan.strategylibrary.files.fbs.ItemVisual;
import com.tellevan.strategylibrary.unit.InventoryHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * Purpose: read the item definition file, can be read from assets, or from a modded dir
 */
public class LoadItems {

    /**
     * Allocates a direct buffer of is.available() bytes, fills it with one channel read, and then
     * flips it so position 0 to limit covers the bytes that were read.
     */
    public static ByteBuffer loadFromAssets(Context context, String fileName) throws Exception {
        try (InputStream is = context.getAssets().open(fileName);
             ReadableByteChannel ch = Channels.newChannel(is)) {

            ByteBuffer buffer = ByteBuffer.allocateDirect(is.available());
            ch.read(buffer);
            ((Buffer) buffer).flip();
            return buffer;
        }
    }

    /**
     * This stays null until the first load, and loadItemTypes swaps in an empty map before
     * reading; after a failed asset read it therefore stays empty and no load is tried again.
     */
    private static HashMap<String, InventoryHandler.ItemType> itemTypes;

    /**
     * Returns the shared map itself, so changes a caller makes are seen by every later lookup.
     */
    public static HashMap<String, InventoryHandler.ItemType> getItemTypes() {
        loadItemsIfNeeded();
        return itemTypes;
    }

    /**
     * A new list of the values, in HashMap iteration order rather than file order.
     */
    public static ArrayList<InventoryHandler.ItemType> getItemTypesAsList() {
        loadItemsIfNeeded();
        return new ArrayList<>(itemTypes.values());
    }

    /**
     * Keeps only the types whose isAmmo() is true, in map iteration order.
     */
    public static ArrayList<InventoryHandler.ItemType> getAmmoItemTypesAsList() {
        loadItemsIfNeeded();
        ArrayList<InventoryHandler.ItemType> ammos = new ArrayList<>();
        for (InventoryHandler.ItemType itemType : itemTypes.values()) {
            if (itemType.isAmmo())
                ammos.add(itemType);
        }
        return ammos;
    }


    /**
     * Joins with bare commas; for example, slot types head and hand give "head,hand" or
     * "hand,head", depending on HashSet order.
     */
    public static String getAllSlotTypesString() {
        ArrayList<String> slotTypes = getAllSlotTypes(false);
        StringBuilder sb = new StringBuilder();
        for (String slotType : slotTypes) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(slotType);
        }
        return sb.toString();
    }

    /**
     * Gathers each distinct slot name from slotsFitIn, optionally skipping names that have no slot
     * bitmap. Names used by ammo or money items go into a separate set that is appended at the
     * end, so a name used by both kinds of item appears once in each part.
     */
    public static ArrayList<String> getAllSlotTypes(boolean onlyIfBitmapExists) {
        HashSet<String> slotTypes = new HashSet<>();
        HashSet<String> ammoOrMoney = new HashSet<>();
        for (InventoryHandler.ItemType itemType : getItemTypesAsList()) {
            if (itemType.slotsFitIn != null) {
                for (String specFitInSlotType : itemType.slotsFitIn) {
                    if (onlyIfBitmapExists &&
                            !InventoryHandler.Slot.isSlotBitmapExists(specFitInSlotType))
                        continue;
                    // Whether a slot goes into the end group depends on the item that fits in it,
                    // not on the slot name.
                    if (itemType.isAmmo() || itemType.isMoney()) {
                        ammoOrMoney.add(specFitInSlotType);
                    } else {
                        slotTypes.add(specFitInSlotType);
                    }
                }
            }
        }
        ArrayList<String> slotTypesList = new ArrayList<>(slotTypes);
        slotTypesList.addAll(ammoOrMoney);  // ammo and money slot types go to the end of the list
        return slotTypesList;
    }

    /**
     * Splits names the same way as getAllSlotTypes, with normal types first in set order and then
     * ammo and money types.
     */
    public static ArrayList<String> getAllItemTypeNames() {
        HashSet<String> itemTypeNames = new HashSet<>();
        HashSet<String> ammoOrMoney = new HashSet<>();
        for (InventoryHandler.ItemType itemType : getItemTypesAsList()) {
            if (itemType.isAmmo() || itemType.isMoney()) {
                ammoOrMoney.add(itemType.typeName);  // ammo and money types go to the end of the list
            } else {
                itemTypeNames.add(itemType.typeName);
            }

        }
        ArrayList<String> itemTypeNamesList = new ArrayList<>(itemTypeNames);
        itemTypeNamesList.addAll(ammoOrMoney);
        return itemTypeNamesList;
    }

    /**
     * Distinct group names across all items in unspecified order; items without groups add
     * nothing.
     */
    public static ArrayList<String> getAllGroups() {
        HashSet<String> groups = new HashSet<>();
        for (InventoryHandler.ItemType itemType : getItemTypesAsList()) {
            if (itemType.itemGroups == null)
                continue;
            for (String itemGroup : itemType.itemGroups) {
                groups.add(itemGroup);
            }
        }
        return new ArrayList<>(groups);
    }


    /**
     * Replaces itemTypes with an empty map, reads the file into a buffer and converts every
     * record. When a mod directory is set, a missing file throws IOException to the caller. When
     * reading from assets, a failure is logged and the method returns with the empty map.
     */
    public static void loadItemTypes(String fileName) throws IOException {
        itemTypes = new HashMap<>();

        ByteBuffer bb = null;
        String modDir = FileManager.getModDir();
        if (modDir != null)
            bb = getByteBufferFromFile(modDir + "/" + fileName);
        else {
            try {
                bb = loadFromAssets( ZTSApplication.getContext(), fileName);
            } catch (Exception e) {
                Log.e("ITEMS", "No file found:" + fileName);
                return;
            }
        }
        // The generated fbs accessor reads records straight from the buffer by index, and
        // itemsLength bounds the loop.
        ItemTypeList itemTypeList = ItemTypeList.getRootAsItemTypeList(bb);
        int i = 0;
        while (i < itemTypeList.itemsLength()) {
            ItemType fbType = itemTypeList.items(i);
            InventoryHandler.ItemType itemType = convertToJavaObject(fbType);
            // Records that share a typeName overwrite one another, so the last one in the file
            // wins.
            itemTypes.put(itemType.typeName, itemType);
            i++;
        }
    }

    /**
     * Uses a heap buffer sized from the channel size, cast to int, and flips it after one read so
     * that parsing starts at position 0.
     */
    private static ByteBuffer getByteBufferFromFile(String file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file);
             FileChannel fc = fis.getChannel()) {
            ByteBuffer buffer = ByteBuffer.allocate((int) fc.size());
            fc.read(buffer);
            ((Buffer) buffer).flip();
            return buffer;
        }
    }

    /**
     * Returns null for a name that is not in the map.
     */
    public static InventoryHandler.ItemType getItemType(String typeName) {
        loadItemsIfNeeded();
        return itemTypes.get(typeName);
    }

    /**
     * Loads only while itemTypes is null. The finally block logs the elapsed time whether or not
     * loading succeeded; for example, 1,234,000,000 ns is logged as 1.234 sec (1234 ms).
     */
    private static void loadItemsIfNeeded() {
        if (itemTypes == null) {
            long start = System.nanoTime();
            try {
                loadItemTypes(Defines.fileItemsBin);
            } catch (IOException e) {
                Log.e("loadItemTypes", "No file found:" + Defines.fileItemsBin);
            } finally {
                long end = System.nanoTime();
                long durationNs = end - start;
                long durationMs = TimeUnit.NANOSECONDS.toMillis(durationNs);
                Log.e("loadItemTypes", String.format("Loading time took %.3f sec (%d ms)",
                        durationMs / 1000.0, durationMs));
            }
        }
    }

    /**
     * Copies the scalar fields, then the optional inventory visual, then every string vector
     * through readStringList, and finally derives itemSpecs from trnItemSpecs.
     */
    private static InventoryHandler.ItemType convertToJavaObject(ItemType fbType) {
        InventoryHandler.ItemType javaItemType = new InventoryHandler.ItemType();

        javaItemType.typeName = fbType.typeName();
        javaItemType.trnEffectDefID = fbType.trnEffectDefId();
        javaItemType.effectDefID = fbType.effectDefId();
        javaItemType.stackableMax = fbType.stackableMax();
        javaItemType.shopBasePrice = fbType.shopBasePrice();
        javaItemType.trnSetEffectDefID = fbType.trnSetEffectDefId();
        javaItemType.skinsUnitWhenUsed = fbType.skinsUnitWhenUsed();
        javaItemType.setID = fbType.setId();

        // When the record has no visual, visualInInventory stays unset.
        ItemVisual fsvVisual = fbType.visualInInventory();
        if (fsvVisual != null) {
            javaItemType.visualInInventory = new InventoryHandler.ItemVisual();
            javaItemType.visualInInventory.imgName = fsvVisual.imgName();
            javaItemType.visualInInventory.imgColumns = fsvVisual.imgColumns();
            javaItemType.visualInInventory.animFrameDuration = fsvVisual.animFrameDuration();
        }

        // Each of these lists comes back non-null and is empty when its vector length is 0.
        javaItemType.itemGroups = readStringList(fbType.itemGroupsLength(), fbType::itemGroups);
        javaItemType.trnItemSpecs = readStringList(fbType.trnItemSpecsLength(), fbType::trnItemSpecs);
        javaItemType.slotsFitIn = readStringList(fbType.slotsFitInLength(), fbType::slotsFitIn);
        javaItemType.slotsInside = readStringList(fbType.slotsInsideLength(), fbType::slotsInside);
        javaItemType.slotsActivates = readStringList(fbType.slotsActivatesLength(), fbType::slotsActivates);
        javaItemType.fixCondOnGroups = readStringList(fbType.fixCondOnGroupsLength(), fbType::fixCondOnGroups);
        javaItemType.craftableFrom = readStringList(fbType.craftableFromLength(), fbType::craftableFrom);
        javaItemType.setCompleteWith = readStringList(fbType.setCompleteWithLength(), fbType::setCompleteWith);
        javaItemType.fixCondBy = fbType.fixCondBy();
        javaItemType.wearBy = fbType.wearBy();
        javaItemType.soundOnUse = fbType.soundOnUse();



        // Each trnItemSpecs name goes through EItemSpec.valueOf, which needs the exact constant
        // name. Names that do not match are logged and skipped; for example, [A, Bad] keeps only A
        // when only A is a constant.
        if (javaItemType.itemSpecs == null && javaItemType.trnItemSpecs != null && !javaItemType.trnItemSpecs.isEmpty()) {
            javaItemType.itemSpecs = new ArrayList<>();
            for (String trnItemSpec : javaItemType.trnItemSpecs) {

                try {
                    InventoryHandler.ItemType.EItemSpec itemSpec = InventoryHandler.ItemType.EItemSpec.valueOf(trnItemSpec);
                    javaItemType.itemSpecs.add(itemSpec);
                } catch (IllegalArgumentException e) {
                    Log.e("FB", "Invalid EItemSpec: " + trnItemSpec);
                }
            }
        }

        return javaItemType;
    }

    /**
     * Calls getter for indices 0 through length-1, so a length of 0 gives an empty list.
     */
    private static ArrayList<String> readStringList(int length, StringGetter getter) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            list.add(getter.get(i));
        }
        return list;
    }

    /**
     * Lets the fbs vector accessors be passed as method references such as fbType::itemGroups.
     */
    private interface StringGetter {
        String get(int index);
    }
}
