// FlatBuffers table of the item definition file (files/LoadItems), in the form flatc --java gives.
// Schema (items.fbs):
//   namespace com.tellevan.strategylibrary.files.fbs;
//   table ItemVisual { img_name:string; img_columns:int; anim_frame_duration:int; }
//   table ItemType { type_name:string; visual_in_inventory:ItemVisual; slots_activates:[string];
//     slots_inside:[string]; slots_fit_in:[string]; item_groups:[string]; trn_effect_def_id:string;
//     effect_def_id:int; stackable_max:int; trn_set_effect_def_id:string; skins_unit_when_used:string;
//     set_id:string; set_complete_with:[string]; fix_cond_by:float; fix_cond_on_groups:[string];
//     shop_base_price:float; sound_on_use:string; craftable_from:[string]; trn_item_specs:[string];
//     wear_by:float; }
//   table ItemTypeList { items:[ItemType]; }
//   root_type ItemTypeList;
package com.tellevan.strategylibrary.files.fbs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class ItemVisual extends Table {
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public ItemVisual __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable slots 4, 6 and 8 are fields 0, 1 and 2; a slot of 0 means the field was not written,
   * and the getter returns the schema default instead: null for the name, 0 for the ints.
   */
  public String imgName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public int imgColumns() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int animFrameDuration() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

  /**
   * Three field slots; there is no root or finish method, so this table is only reached through an
   * ItemType.
   */
  public static void startItemVisual(FlatBufferBuilder builder) { builder.startTable(3); }
  public static void addImgName(FlatBufferBuilder builder, int imgNameOffset) { builder.addOffset(0, imgNameOffset, 0); }
  /**
   * With a default of 0 the builder leaves out a value of 0, which reads back as 0 anyway; the
   * image name string must be created before startItemVisual, since nothing can be built inside an
   * open table.
   */
  public static void addImgColumns(FlatBufferBuilder builder, int imgColumns) { builder.addInt(1, imgColumns, 0); }
  public static void addAnimFrameDuration(FlatBufferBuilder builder, int animFrameDuration) { builder.addInt(2, animFrameDuration, 0); }
  public static int endItemVisual(FlatBufferBuilder builder) { return builder.endTable(); }
}
