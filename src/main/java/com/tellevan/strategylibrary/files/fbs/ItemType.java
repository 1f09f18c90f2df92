// FlatBuffers table of the item definition file (files/LoadItems), in the form flatc --java gives.
// Schema: see ItemVisual.
package com.tellevan.strategylibrary.files.fbs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Reads fields lazily from a ByteBuffer. Each accessor looks up its field in the table's vtable
 * through __offset, and an absent field reads as null, 0 or 0.0f instead of failing. Writing goes
 * through the static builder methods, called between startItemType and endItemType.
 */
@SuppressWarnings("unused")
public final class ItemType extends Table {
  /**
   * Points this accessor at the table starting at _i in _bb. One object can be reused for many
   * tables, which avoids allocations.
   */
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  /**
   * Same as __init but returns this, as visualInInventory relies on with ItemVisual.
   */
  public ItemType __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable offsets step by 2 from 4: builder field n is at 4 + 2n. So typeName, field 0, is at 4,
   * and wearBy, field 19, is at 42.
   */
  public String typeName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Allocates a new ItemVisual on each call; the other overload reuses the one passed in.
   */
  public ItemVisual visualInInventory() { return visualInInventory(new ItemVisual()); }
  /**
   * A table field is stored as an offset, and __indirect follows it to the nested table.
   */
  public ItemVisual visualInInventory(ItemVisual obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * Vector elements are 4-byte offsets to strings, so element j sits at j * 4 from the vector's
   * start. Callers keep j below slotsActivatesLength().
   */
  public String slotsActivates(int j) { int o = __offset(8); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  /**
   * An absent vector reads as length 0, so a loop up to it does nothing.
   */
  public int slotsActivatesLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }
  public String slotsInside(int j) { int o = __offset(10); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int slotsInsideLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
  public String slotsFitIn(int j) { int o = __offset(12); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int slotsFitInLength() { int o = __offset(12); return o != 0 ? __vector_len(o) : 0; }
  public String itemGroups(int j) { int o = __offset(14); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int itemGroupsLength() { int o = __offset(14); return o != 0 ? __vector_len(o) : 0; }
  public String trnEffectDefId() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Reads the scalar in place. An absent field, or one written equal to its default 0, reads as 0.
   */
  public int effectDefId() { int o = __offset(18); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int stackableMax() { int o = __offset(20); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String trnSetEffectDefId() { int o = __offset(22); return o != 0 ? __string(o + bb_pos) : null; }
  public String skinsUnitWhenUsed() { int o = __offset(24); return o != 0 ? __string(o + bb_pos) : null; }
  public String setId() { int o = __offset(26); return o != 0 ? __string(o + bb_pos) : null; }
  public String setCompleteWith(int j) { int o = __offset(28); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int setCompleteWithLength() { int o = __offset(28); return o != 0 ? __vector_len(o) : 0; }
  /**
   * A float field, read as 0.0f when absent.
   */
  public float fixCondBy() { int o = __offset(30); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }
  public String fixCondOnGroups(int j) { int o = __offset(32); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int fixCondOnGroupsLength() { int o = __offset(32); return o != 0 ? __vector_len(o) : 0; }
  public float shopBasePrice() { int o = __offset(34); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }
  public String soundOnUse() { int o = __offset(36); return o != 0 ? __string(o + bb_pos) : null; }
  public String craftableFrom(int j) { int o = __offset(38); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int craftableFromLength() { int o = __offset(38); return o != 0 ? __vector_len(o) : 0; }
  public String trnItemSpecs(int j) { int o = __offset(40); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int trnItemSpecsLength() { int o = __offset(40); return o != 0 ? __vector_len(o) : 0; }
  public float wearBy() { int o = __offset(42); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }

  /**
   * The 20 sizes the vtable and equals the number of fields, 0 to 19, so a new field needs this
   * count raised.
   */
  public static void startItemType(FlatBufferBuilder builder) { builder.startTable(20); }
  /**
   * addOffset takes slot, value and default. A value of 0 equals the default, so nothing is
   * written and the reader sees null.
   */
  public static void addTypeName(FlatBufferBuilder builder, int typeNameOffset) { builder.addOffset(0, typeNameOffset, 0); }
  public static void addVisualInInventory(FlatBufferBuilder builder, int visualInInventoryOffset) { builder.addOffset(1, visualInInventoryOffset, 0); }
  public static void addSlotsActivates(FlatBufferBuilder builder, int slotsActivatesOffset) { builder.addOffset(2, slotsActivatesOffset, 0); }
  public static void addSlotsInside(FlatBufferBuilder builder, int slotsInsideOffset) { builder.addOffset(3, slotsInsideOffset, 0); }
  public static void addSlotsFitIn(FlatBufferBuilder builder, int slotsFitInOffset) { builder.addOffset(4, slotsFitInOffset, 0); }
  public static void addItemGroups(FlatBufferBuilder builder, int itemGroupsOffset) { builder.addOffset(5, itemGroupsOffset, 0); }
  public static void addTrnEffectDefId(FlatBufferBuilder builder, int trnEffectDefIdOffset) { builder.addOffset(6, trnEffectDefIdOffset, 0); }
  /**
   * Scalars are written inline in the table, and a value equal to the default 0 is omitted.
   */
  public static void addEffectDefId(FlatBufferBuilder builder, int effectDefId) { builder.addInt(7, effectDefId, 0); }
  public static void addStackableMax(FlatBufferBuilder builder, int stackableMax) { builder.addInt(8, stackableMax, 0); }
  public static void addTrnSetEffectDefId(FlatBufferBuilder builder, int trnSetEffectDefIdOffset) { builder.addOffset(9, trnSetEffectDefIdOffset, 0); }
  public static void addSkinsUnitWhenUsed(FlatBufferBuilder builder, int skinsUnitWhenUsedOffset) { builder.addOffset(10, skinsUnitWhenUsedOffset, 0); }
  public static void addSetId(FlatBufferBuilder builder, int setIdOffset) { builder.addOffset(11, setIdOffset, 0); }
  public static void addSetCompleteWith(FlatBufferBuilder builder, int setCompleteWithOffset) { builder.addOffset(12, setCompleteWithOffset, 0); }
  public static void addFixCondBy(FlatBufferBuilder builder, float fixCondBy) { builder.addFloat(13, fixCondBy, 0.0f); }
  public static void addFixCondOnGroups(FlatBufferBuilder builder, int fixCondOnGroupsOffset) { builder.addOffset(14, fixCondOnGroupsOffset, 0); }
  public static void addShopBasePrice(FlatBufferBuilder builder, float shopBasePrice) { builder.addFloat(15, shopBasePrice, 0.0f); }
  public static void addSoundOnUse(FlatBufferBuilder builder, int soundOnUseOffset) { builder.addOffset(16, soundOnUseOffset, 0); }
  public static void addCraftableFrom(FlatBufferBuilder builder, int craftableFromOffset) { builder.addOffset(17, craftableFromOffset, 0); }
  public static void addTrnItemSpecs(FlatBufferBuilder builder, int trnItemSpecsOffset) { builder.addOffset(18, trnItemSpecsOffset, 0); }
  /**
   * The last field, slot 19, read back by wearBy at vtable offset 42.
   */
  public static void addWearBy(FlatBufferBuilder builder, float wearBy) { builder.addFloat(19, wearBy, 0.0f); }
  /**
   * Builds a vector of string offsets for any of the string-list fields. Elements are added last
   * to first because the builder writes back to front, so data[0] ends up as element 0.
   */
  public static int createStringVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * Returns the table's offset, which is passed to a parent's add method or used to finish the
   * buffer. Every string and vector must be created before startItemType, since the builder can't
   * nest objects.
   */
  public static int endItemType(FlatBufferBuilder builder) { return builder.endTable(); }
}
