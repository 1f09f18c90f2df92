// FlatBuffers root table of the item definition file (files/LoadItems), in the form flatc --java gives.
// Schema: see ItemVisual.
package com.tellevan.strategylibrary.files.fbs;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class ItemTypeList extends Table {
  /**
   * Calling this only links when the FlatBuffers runtime on the classpath has the matching
   * Constants method, so a mismatched runtime fails here rather than while reading data.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static ItemTypeList getRootAsItemTypeList(ByteBuffer _bb) { return getRootAsItemTypeList(_bb, new ItemTypeList()); }
  /**
   * Sets the passed buffer itself to little-endian, then reads the root offset at its position and
   * adds that position to find the table; passing obj reuses it instead of allocating one.
   */
  public static ItemTypeList getRootAsItemTypeList(ByteBuffer _bb, ItemTypeList obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public ItemTypeList __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public ItemType items(int j) { return items(new ItemType(), j); }
  /**
   * Slot 4 is the items field; each vector element is a 4-byte offset that __indirect follows to
   * its ItemType table. j is not checked, so keep it below itemsLength(); null when no items were
   * written.
   */
  public ItemType items(ItemType obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int itemsLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }

  public static void startItemTypeList(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addItems(FlatBufferBuilder builder, int itemsOffset) { builder.addOffset(0, itemsOffset, 0); }
  /**
   * Offsets are added from last to first because the builder writes backwards, so data[0] comes
   * out first; every item table must be finished before this and before startItemTypeList.
   */
  public static int createItemsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static int endItemTypeList(FlatBufferBuilder builder) { return builder.endTable(); }
  public static void finishItemTypeListBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
}
