/*
 * Models unit equipment. ItemType is the loaded definition of a kind of item, and Item is one
 * instance whose condition value doubles as a fill level for capacity items. Slot holds one item
 * plus a stack amount, and Inventory owns a row-major backpack grid and named equipment slots;
 * items may hold inner slots one level down. Moves go through OnBeforeItemRemovalFromSlot and
 * OnAfterItemArrivedToSlot, which remove or apply effects, set bonuses, skins and transforms, so
 * direct field writes skip them. itemDraggedToAnotherSlot resolves drops by mending, refilling,
 * loading, stacking and crafting in that order, while static helpers apply trigger wear, spend
 * ammo and route item events to sounds.
 */
package com.tellevan.strategylibrary.unit;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Sounds;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.LoadItems;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InventoryHandler
{

	/**
	 * Marker param on a craftableFrom entry, as in "hammer:U": the side carrying it is a tool that
	 * is used and worn, not consumed, when crafting.
	 */
	public static String ITEM_PARAM_CRAFT_DEF_USE = "U";

	/**
	 * Image settings for how an item type is drawn; an ItemType holds one for the map and one for
	 * the inventory.
	 */
	public static class ItemVisual
	{
		public String imgName;

		public int imgColumns;

		public Integer animFrameDuration;

		/**
		 * Transient, so Java serialization and Gson skip it and it is 0 after loading.
		 */
		public transient int itemTextureID;

	}

	/**
	 * Definition of one kind of item as loaded through LoadItems; Item.getItemType fetches it by
	 * typeName, and the transient fields below are filled lazily on first use.
	 */
	public static class ItemType
	{

		public String typeName;
		public ItemVisual visualOnMap;
		/**
		 * Image for inventory slots; getItemTypeBitmap falls back to a fixed image when it or its
		 * name is missing.
		 */
		public ItemVisual visualInInventory;

		public ArrayList<String> slotsActivates; // Contained items in these slots will affect unit !
		/**
		 * Inner slots every item of this type gets, built by Item.reInitInnerSlots; an entry may
		 * carry a ":n" suffix giving that inner slot's stack limit, e.g. "mag:30".
		 */
		public ArrayList<String> slotsInside;
		/**
		 * Slot types the item may be dropped into; a backpack slot accepts any item regardless of
		 * this list.
		 */
		public ArrayList<String> slotsFitIn;
		/**
		 * Null means no specs; hasSpec treats null and empty alike.
		 */
		public ArrayList<EItemSpec> itemSpecs = null;
		/**
		 * Groups this type belongs to; matching in isMyGroupOrTypeIsInThisList also counts
		 * typeName itself, and the last entry is what ammo and magazine compatibility compares.
		 */
		public ArrayList<String> itemGroups;
		/**
		 * Effect name translated lazily into effectDefID by getEffectDefID.
		 */
		public String trnEffectDefID = null;

		/**
		 * Has two meanings: for ordinary items the condition points lost per wear step, for items
		 * with IS_WEAR_SHOWS_CAPACITY the maximum capacity, e.g. 30 rounds in a magazine.
		 */
		public float wearBy;
		/**
		 * Skin number, skin pack name or transformation key applied while the item sits in an
		 * activating slot; a numeric string is read as a skin sequence number.
		 */
		public String skinsUnitWhenUsed;

		/**
		 * Items sharing a setID form a set; isSetCompleteGetEffect checks the equipped pieces
		 * against setCompleteWith and, when complete, yields the set effect.
		 */
		public String setID;
		public ArrayList<String> setCompleteWith;
		/**
		 * Cached translation of trnEffectDefID; 0 means not translated yet, and being transient it
		 * is recomputed after loading.
		 */
		public transient int effectDefID = 0;
		/**
		 * Stack limit in a backpack slot; 0 or 1 means one item per slot, and a backpack slot
		 * reads 0 as 1.
		 */
		public int stackableMax = 0;
		public String trnSetEffectDefID = null;
		/**
		 * Cached translation of trnSetEffectDefID, read by isSetCompleteGetEffect through
		 * getSetEffectDefID.
		 */
		public transient int setEffectDefID = 0;

		/**
		 * Condition points this mending item restores, capped at 100; fixCondOnGroups lists the
		 * groups or types it can mend.
		 */
		public float fixCondBy;
		public ArrayList<String> fixCondOnGroups;

		/**
		 * Base price used when an item has no explicit price; buy and sell prices multiply it by
		 * the shop percent constants and scale it by condition or capacity.
		 */
		public float shopBasePrice;
		/**
		 * Comma-separated sound list parsed by getSoundMap, entries "MARKER:pack" or a bare pack
		 * meaning the DEFAULT marker.
		 */
		public String soundOnUse;
		/**
		 * Parsed cache of soundOnUse; transient, so it is rebuilt after loading.
		 */
		transient Map<ESoundTypeMarker, Integer> soundMap;

		/**
		 * Two entries, each "groupOrType" or "groupOrType:param", naming the two ingredients of
		 * this type; any other size makes getCraftableFrom return null.
		 */
		public ArrayList<String> craftableFrom;

		public String NOT_YET_IN_params;
		public String NOT_YET_IN_capacity;
		public String NOT_YET_IN_docLink;

		public ArrayList<String> trnItemSpecs;

		/**
		 * Tells whether this type, the product, can be crafted by dropping type1 onto type2,
		 * trying both orders of the two craftableFrom entries. The entry carrying a param decides
		 * which side is the source; with no param the dragged type1 is the source. Example: with
		 * ["stone:3","stick"], dragging a stick onto stones matches in reverse, so the params swap
		 * and FittingCraftability receives ("", "3"), which makes stone the source and stick the
		 * target.
		 */
		public FittingCraftability getCraftableFrom(ItemType type1, ItemType type2, float type1Amount)
		{

			if (craftableFrom == null || craftableFrom.size() != 2)
			{
				return null;
			}

			boolean okType1 = false;
			boolean okType2 = false;

			String qty0 = "";
			String qty1 = "";

			String group0 = null;
			String group1 = null;

			// A colon splits group from param; an entry without one leaves the param empty.
			if (craftableFrom.get(0).contains(":"))
			{
				String[] parts = craftableFrom.get(0).split(":");
				group0 = parts[0].trim();
				qty0 = parts.length > 1 ? parts[1].trim() : "";
			} else
			{
				group0 = craftableFrom.get(0).trim();
			}

			if (craftableFrom.get(1).contains(":"))
			{
				String[] parts = craftableFrom.get(1).split(":");
				group1 = parts[0].trim();
				qty1 = parts.length > 1 ? parts[1].trim() : "";
			} else
			{
				group1 = craftableFrom.get(1).trim();
			}

			// The dragged type1 may match either entry; in the reverse case the params are swapped
			// so qty0 stays with the entry that type1 matched.
			if (type1.isMyGroupOrTypeIsThis(group0) && type2.isMyGroupOrTypeIsThis(group1))
			{
				okType1 = true;
				okType2 = true;
			} else if (type1.isMyGroupOrTypeIsThis(group1) && type2.isMyGroupOrTypeIsThis(group0))
			{
				okType1 = true;
				okType2 = true;
				String tmpQty = qty0;
				qty0 = qty1;
				qty1 = tmpQty;
			}

			FittingCraftability toRet = null;
			if (okType1 && okType2)
			{
				toRet = new FittingCraftability(typeName, type1.typeName, type2.typeName, qty0, qty1);
			}

			// A "U" tool recipe applies only when the dragged item is the tool; dropping the
			// consumed ingredient onto the tool yields no recipe.
			if (toRet != null && toRet.fromItemOnlyUsedNotConsumed && !Tools.cmpString(type1.typeName, toRet.itemTypeFrom))
			{
				// only for FROM, the item
				toRet = null;
			}

			// A numeric param is the minimum amount of the from side; with "stone:3" a dragged
			// stack of 2, or a single stone as the target, is rejected.
			if (toRet != null && toRet.fromAmount != 0)
			{
				if ((Tools.cmpString(type1.typeName, toRet.itemTypeFrom) ? type1Amount : 1) < toRet.fromAmount)
				{
					toRet = null;
				}
			}

			return toRet;

		}

		/**
		 * One matched recipe: the product type, the source (from) and target (to) type names, and
		 * how the source is spent; fromAmount above 0 is both a minimum and the count consumed,
		 * fromItemOnlyUsedNotConsumed marks a tool.
		 */
		public class FittingCraftability
		{

			String itemTypeFrom;
			String itemTypeTo;
			String itemTypeOwnsThisCraftDef;

			float fromAmount;
			boolean fromItemOnlyUsedNotConsumed;

			/**
			 * Takes params from p1, or from p2 when only p2 is set, swapping type1 and type2 so
			 * the side with the param becomes the source. "U" marks a tool, a numeric param such
			 * as "3" sets fromAmount to 3, and anything else leaves both defaults.
			 */
			public FittingCraftability(String craftDefOwner, String type1, String type2, String p1, String p2)
			{
				fromAmount = 0;
				fromItemOnlyUsedNotConsumed = false;

				String params = p1;
				if (!Tools.isStrEmpty(p2) && Tools.isStrEmpty(p1))
				{
					params = p2;
					String temp = type1;
					type1 = type2;
					type2 = temp;
				}

				itemTypeOwnsThisCraftDef = craftDefOwner;
				itemTypeFrom = type1;
				itemTypeTo = type2;

				fromItemOnlyUsedNotConsumed = false;
				if (Tools.cmpString(params, ITEM_PARAM_CRAFT_DEF_USE))
				{
					fromItemOnlyUsedNotConsumed = true;
				}

				if (Tools.isNumeric(params))
				{
					fromAmount = Float.parseFloat(params);
				}
			}

			/**
			 * Units of the source consumed per craft: fromAmount when set, otherwise 1.
			 */
			public float getAmountToUse()
			{
				return fromAmount > 0 ? fromAmount : 1;
			}
		}

		/**
		 * Flags an item type can carry, tested with hasSpec.
		 */
		public enum EItemSpec
		{

			IS_CONSUMABLE, IS_AMMO, IS_NEED_AMMO, IS_MONEY,
			IS_MENDING, IS_USED_FOR_ATTACK, // e.g. if grenade is for throw
			/**
			 * The ON_ATTACK, ON_DAMAGED and ON_MOVE wear specs are applied by
			 * runItemWearingOnTrigger; IS_WEARING_ON_USE is read by doMendThis for the mending
			 * tool.
			 */
			IS_WEARING_ON_ATTACK, IS_WEARING_ON_USE, IS_WEARING_ON_DAMAGED, IS_WEARING_ON_MOVE,
			/**
			 * SKIN_IF_SET_IS_FULL holds the skin back until the set is complete; the two transform
			 * flags make skinsUnitWhenUsed a transformation key or a name looked up on the unit
			 * sample.
			 */
			SKIN_IF_SET_IS_FULL, SKIN_AS_A_TRANSFORM, SKIN_AS_A_TRANSFORM_GROUP,
			/**
			 * IS_WEAR_SHOWS_CAPACITY turns condition into a fill level, see Item.getCapacity.
			 */
			IS_WEAR_SHOWS_CAPACITY, GFX_NEED_NO_PADDING,

		}

		/**
		 * Keys of the parsed soundOnUse map; names are matched case-insensitively by getSoundMap.
		 */
		public enum ESoundTypeMarker
		{
			DEFAULT, BREAK, EMPTY, USE, ACT, LOAD, ATK
		};

		@Override
		public String toString()
		{
			return "{" + typeName + "}";
		}

		public boolean isWearIsCapacity()
		{
			return hasSpec(EItemSpec.IS_WEAR_SHOWS_CAPACITY);
		}

		public boolean isAmmo()
		{
			return hasSpec(EItemSpec.IS_AMMO);
		}

		public boolean isWeaponUsingAmmo()
		{
			return hasSpec(EItemSpec.IS_NEED_AMMO);
		}

		public boolean isConsumable()
		{
			return hasSpec(EItemSpec.IS_CONSUMABLE);
		}

		public boolean isMoney()
		{
			return hasSpec(EItemSpec.IS_MONEY);
		}

		/**
		 * Linear scan of itemSpecs; a null or empty list has no specs.
		 */
		public boolean hasSpec(EItemSpec spec)
		{
			if (itemSpecs != null && !itemSpecs.isEmpty())
			{
				for (EItemSpec el : itemSpecs)
				{
					if (el == spec)
					{
						return true;
					}

				}
			}
			return false;
		}

		/**
		 * Uses the inventory visual's image name, or Defines.IMG_UI_TEAMCOLOR_CHOOSER when the
		 * type has none.
		 */
		public Bitmap getItemTypeBitmap()
		{

			String imgName = visualInInventory != null ? visualInInventory.imgName : null;

			imgName = Tools.isStrEmpty(imgName) ? Defines.IMG_UI_TEAMCOLOR_CHOOSER : imgName;
			return BitmapHandler.getColoredBitmapFromFile(imgName, null);

		}

		public boolean playSoundDefaultBAD()
		{
			return true;
		}

		public void playSoundDefaultForSlotArrivingBAD()
		{
		}

		public boolean playSoundByType(ESoundTypeMarker type)
		{
			return playSoundByType(type, false);
		}

		/**
		 * Plays the sound mapped to type and returns true; with nothing mapped it plays the
		 * default arrive-to-slot sound when defaultIfNotFound and still returns true, otherwise
		 * returns false, which callers use to decide whether to play a sound of their own.
		 */
		public boolean playSoundByType(ESoundTypeMarker type, boolean defaultIfNotFound)
		{
			Integer soundResID = getSoundByType(type);

			if (soundResID != null)
			{
				Sounds.playSoundFromList(ZTSApplication.getContext(), soundResID, true);

				return true;
			} else if (defaultIfNotFound)
			{
				InventoryHandler.playSoundArrivedToSlot(this);
				return true;
			}

			return false;
		}

		/**
		 * A null marker yields null; otherwise the parsed map is consulted, which holds only
		 * markers that resolved to a sound id.
		 */
		public Integer getSoundByType(ESoundTypeMarker type)
		{

			if (type == null)
			{
				return null;
			}

			Map<ESoundTypeMarker, Integer> soundMap = getSoundMap();

			return soundMap.get(type);
		}

		public Integer getSoundDefault()
		{
			return getSoundByType(ESoundTypeMarker.DEFAULT);
		}

		/**
		 * Builds the map once from soundOnUse and caches it, so later edits to soundOnUse are not
		 * seen while soundMap is set. Example: "use:p1, p2" maps USE to the id of p1 and DEFAULT
		 * to the id of p2; a later entry with the same marker overwrites the earlier one.
		 */
		public Map<ESoundTypeMarker, Integer> getSoundMap()
		{
			if (soundMap != null)
			{
				return soundMap;
			} else
			{
				// The empty map is cached before parsing, so a type without soundOnUse is not
				// parsed again.
				soundMap = new HashMap<>();

			}

			if (soundOnUse == null || soundOnUse.isEmpty())
			{
				return soundMap; // Return empty map if no string
			}

			String[] pairs = soundOnUse.split(",");
			for (String pair : pairs)
			{

				String trimmed = pair.trim();
				if (trimmed.isEmpty())
				{

					continue;
				}

				if (trimmed.contains(":"))
				{
					// A limit of 2 keeps any further colons inside the pack id.
					String[] parts = trimmed.split(":", 2);
					String marKEr = parts[0].toUpperCase(); // Case-insensitive
					String packId = parts[1];

					try
					{
						// valueOf throws IllegalArgumentException for unknown names, caught below,
						// so one bad entry drops only itself.
						ESoundTypeMarker marker = ESoundTypeMarker.valueOf(marKEr);
						int soundId = LoadSounds.translateSoundPackIDString(packId);
						// -1 from translateSoundPackIDString means the pack was not found; such
						// entries are skipped.
						if (soundId != -1)
						{
							soundMap.put(marker, soundId);

						}
					} catch (IllegalArgumentException e)
					{
						Log.w("SoundParser", "Unknown marker: " + marKEr);
					}
				} else
				{
					// Handle DEFAULT
					int soundId = LoadSounds.translateSoundPackIDString(trimmed);
					if (soundId != -1)
					{
						soundMap.put(ESoundTypeMarker.DEFAULT, soundId);
					}

				}
			}

			return soundMap;
		}

		/**
		 * IS_WEARING_ON_USE is not counted; only the three trigger-driven wear specs make an item
		 * wearable here, and canMendThis requires this for the mended item.
		 */
		public boolean isWearingSpec()
		{
			return hasSpec(EItemSpec.IS_WEARING_ON_ATTACK) || hasSpec(EItemSpec.IS_WEARING_ON_DAMAGED)
					|| hasSpec(EItemSpec.IS_WEARING_ON_MOVE);
		}

		/**
		 * Finds the product when this type is dragged onto t2 by asking every loaded type in
		 * LoadItems order; the first recipe found wins, so list order settles overlapping recipes.
		 */
		public FittingCraftability getCraftableItemType(ItemType t2, float t1Amount)
		{
			for (ItemType type : LoadItems.getItemTypesAsList())
			{
				FittingCraftability res = type.getCraftableFrom(this, t2, t1Amount);
				if (res != null)
				{
					return res;
				}
			}
			return null;
		}

		private static boolean hasAnyCommonElement(ArrayList<String> list1, ArrayList<String> list2)
		{
			if (list1 == null || list2 == null)
			{
				return false;
			}

			for (String item : list1)
			{
				if (list2.contains(item))
				{
					return true;
				}

			}
			return false;
		}

		/**
		 * Wraps one name in a list; matches when it equals this type's name or one of its groups.
		 */
		public boolean isMyGroupOrTypeIsThis(String groupOrTypeName)
		{
			ArrayList<String> list = new ArrayList<>();
			list.add(groupOrTypeName);
			return isMyGroupOrTypeIsInThisList(list);
		}

		/**
		 * Candidates are the item groups plus typeName, so a recipe or requirement may name a
		 * concrete type where a group is expected; a null list gives false.
		 */
		public boolean isMyGroupOrTypeIsInThisList(ArrayList<String> groupOrTypeNamesList)
		{
			ArrayList<String> list = itemGroups != null ? new ArrayList<>(itemGroups) : new ArrayList<String>();
			list.add(typeName);
			Log.e("ITEM", "Compare:" + list + " TO:" + groupOrTypeNamesList);
			return hasAnyCommonElement(list, groupOrTypeNamesList);

		}

		/**
		 * Compares only the last entry of itemGroups with the last entry of the given list;
		 * typeName is not consulted, and an empty or null list on either side gives false.
		 * Example: groups ["ammo","9mm"] against ["weapon","9mm"] is true.
		 */
		public boolean isMyLASTGroupOrTypeInThisListLASTItem(ArrayList<String> groupOrTypeNamesList)
		{
			if ((groupOrTypeNamesList != null && !groupOrTypeNamesList.isEmpty())
					&& (itemGroups != null && !itemGroups.isEmpty()))
			{
				return Tools.cmpString(itemGroups.get(itemGroups.size() - 1), groupOrTypeNamesList.get(groupOrTypeNamesList.size() - 1));
			}
			return false;
		}

		/**
		 * Any item fits a backpack slot; other slots need their exact type listed in slotsFitIn.
		 */
		public boolean isFittingSlot(String slotName)
		{

			if (Tools.cmpString(slotName, SLOT_TYPE_BACKPACK))
			{
				return true;
			}
			if (slotsFitIn == null)
			{
				return false;
			}
			return slotsFitIn.contains(slotName);
		}

		public float getWearBy()
		{
			return wearBy;
		}

		/**
		 * Condition points per unit of capacity, 100 / wearBy. With wearBy 30 one round is worth
		 * about 3.33 points, so condition 100 holds 30 rounds.
		 */
		public float getWearByForCapacityCase()
		{
			return 100f / wearBy;
		}

		/**
		 * Whether an item in a slot of this type takes effect on the unit; Item.isInActivatingSlot
		 * adds the parent-item check for inner slots.
		 */
		public boolean isActivatingSlot(String slotName)
		{
			if (slotsActivates == null)
			{
				return false;
			}
			return slotsActivates.contains(slotName);
		}

		public boolean hasActivatingSlot()
		{
			return slotsActivates != null && slotsActivates.size() != 0;
		}

		public boolean hasEffectDef()
		{
			return getEffectDef() != null;
		}

		/**
		 * Translates trnEffectDefID on first use and caches it; a translation of 0 is retried on
		 * the next call.
		 */
		public int getEffectDefID()
		{
			if (effectDefID == 0 && !Tools.isStrEmpty(trnEffectDefID))
			{
				effectDefID = Const.translateEffectDefIDString(trnEffectDefID);
			}
			return effectDefID;
		}

		public int getSetEffectDefID()
		{
			if (setEffectDefID == 0 && !Tools.isStrEmpty(trnSetEffectDefID))
			{
				setEffectDefID = Const.translateEffectDefIDString(trnSetEffectDefID);
			}
			return setEffectDefID;
		}

		/**
		 * getEffectDefID is called for its side effect of filling effectDefID; ids of 0 or less
		 * mean no effect.
		 */
		public Const.EffectDef getEffectDef()
		{
			getEffectDefID();

			if (effectDefID > 0)
			{
				return EffectManager.getEffectDef(effectDefID);
			}

			return null;
		}

		public boolean hasSlots()
		{
			return slotsInside != null && slotsInside.size() > 0;
		}

		/**
		 * Returns the real type, with any ":n" suffix stripped, of the first inner slot that some
		 * loaded ammo type activates, or null; cost grows with inner slots times ammo types.
		 */
		public String getAmmoSlotName()
		{
			if (!hasSlots())
			{
				return null;
			}

			for (String slot : slotsInside)
			{
				String slotName = Slot.getSlotRealType(slot);

				// Get all ammo item types from LoadItems
				ArrayList<ItemType> ammoItems = LoadItems.getAmmoItemTypesAsList();

				// Check if any ammo item can be placed in this slot using isActivatingSlot
				for (ItemType ammoItem : ammoItems)
				{
					if (ammoItem.isActivatingSlot(slotName))
					{
						return slotName;
					}
				}

			}
			return null;
		}

		public boolean hasAmmoSlot()
		{
			return getAmmoSlotName() != null;
		}

		/**
		 * Looks up text id "ITEM_" plus typeName, falling back to the nicified type name.
		 */
		public String getItemTypeNiceName()
		{
			String msgID = "ITEM_" + typeName;
			String ret = Tools.getTextFromStringID(msgID, null);
			return ret == null ? getTypeNameNicified() : ret;
		}

		public String getItemTypeNiceDesc()
		{
			String msgID = "ITEM_TXT_" + typeName;
			String ret = Tools.getTextFromStringID(msgID, null);
			return ret;
		}

		/**
		 * First letter upper case, the rest lower case, underscores to spaces: "LONG_SWORD"
		 * becomes "Long sword"; null or empty gives "".
		 */
		public String getTypeNameNicified()
		{
			if (typeName != null && !typeName.isEmpty())
			{
				return (typeName.substring(0, 1).toUpperCase() + typeName.substring(1).toLowerCase()).replace("_", " ");
			}
			return "";
		}

		public boolean isStackable()
		{
			return stackableMax > 1;
		}

		public boolean hasSetID()
		{
			return !Tools.isStrEmpty(setID);
		}

		public boolean hasSkinSetting()
		{
			return !Tools.isStrEmpty(skinsUnitWhenUsed);
		}

	}

	/**
	 * Thrown by OnAfterItemArrivedToSlot when an item's type name no longer resolves through
	 * LoadItems, instead of carrying on with an item that has no definition.
	 */
	public static class ItemMissingException extends RuntimeException
	{
		public ItemMissingException(String message)
		{
			super(message);
		}
	}

	/**
	 * One concrete item. Its condition is a percentage meaning wear for ordinary items and fill
	 * level for capacity items; the type is resolved lazily from typeName and is not serialized.
	 */
	public static class Item implements java.io.Serializable
	{
		public String typeName;
		/**
		 * Identifier searched by Inventory.findItem and moveItemsToUnit, separate from typeName.
		 */
		public String itemPermanentId;
		/**
		 * Optional text id or literal text overriding the type's name; see getItemNiceName.
		 */
		public String itemNiceName;
		public String itemMessage; // use istead of itesType's one
		public String itemDesc; // use istead of itesType's one
		/**
		 * Inner slots built from the type's slotsInside by reInitInnerSlots; null until then.
		 */
		public ArrayList<Slot> itemSlots;
		/**
		 * Explicit prices; 0 means the price is derived from the type's shopBasePrice.
		 */
		public float itemPriceBuy;
		public float itemPriceSell;
		public float itemPriceMean;

		float condition = 100f;

		/**
		 * Worn-out ordinary items at condition 0 or below must leave their slot, while capacity
		 * items stay when empty, so an empty magazine remains in place.
		 */
		public boolean isNeedClearSlotAsCapacityZero()
		{
			return this.condition <= 0 && !isWearIsCapacity();
		}

		/**
		 * Transient cache of the type; null after deserialization and refilled by getItemType.
		 */
		transient ItemType itemType;

		/**
		 * A new item starts at condition 100, which for a capacity item means full.
		 */
		public Item(String typeName)
		{
			this.typeName = typeName;

			init();
		}

		private void init()
		{
			this.condition = 100f;
		}

		public boolean hasSlots()
		{
			return itemSlots != null && itemSlots.size() > 0;
		}

		/**
		 * Same selection and insertion as addEmptyMagToWeapon, with a log line at each step.
		 */
		public void addEmptyMagToWeaponDBG(Unit unitOfItem)
		{
			Log.e("ITEM", "[addEmptyMagToWeapon] START - weapon: " + this);
			Log.e("ITEM", "[addEmptyMagToWeapon] Weapon type: " + getItemType());
			if (getItemType().isWeaponUsingAmmo())
			{
				Log.e("ITEM", "[addEmptyMagToWeapon] Weapon NEEDS ammo - proceeding");
				ArrayList<ItemType> ammoItems = LoadItems.getAmmoItemTypesAsList();
				Log.e("ITEM", "[addEmptyMagToWeapon] Found " + ammoItems.size() + " possible ammo types");
				ItemType bestAmmo = null;
				if (ammoItems.size() > 0)
				{
					Log.e("ITEM", "[addEmptyMagToWeapon] Iterating through ammo types...");
					for (ItemType am : ammoItems)
					{
						Log.e("ITEM", "[addEmptyMagToWeapon]   Checking ammo: " + am);
						boolean hasCapacity = am.hasSpec(ItemType.EItemSpec.IS_WEAR_SHOWS_CAPACITY);
						boolean isGood = isAmmoTypeGoodForWeaponType(am, getItemType());

						Log.e("ITEM", "[addEmptyMagToWeapon]     - hasWearSpec: " + hasCapacity + ", compatible: " + isGood);
						if (hasCapacity && isGood)
						{
							Log.e("ITEM", "[addEmptyMagToWeapon]     -> Candidate accepted");
							if (bestAmmo == null)
							{
								Log.e("ITEM", "[addEmptyMagToWeapon]     -> First candidate, setting as best");
								bestAmmo = am;

							} else
							{

								if (bestAmmo.wearBy > am.wearBy)
								{
									Log.e("ITEM", "[addEmptyMagToWeapon]     -> Better wearBy (" + am.wearBy + " < " + bestAmmo.wearBy + "), updating best");
									bestAmmo = am;
								} else
								{
									Log.e("ITEM", "[addEmptyMagToWeapon]     -> Worse or equal wearBy, keeping current best");
								}

							}
						} else
						{
							Log.e("ITEM", "[addEmptyMagToWeapon]     -> Candidate rejected");
						}
					}
				} else
				{
					Log.e("ITEM", "[addEmptyMagToWeapon] No ammo types available - skipping selection");
				}

				Log.e("ITEM", "[addEmptyMagToWeapon] Best ammo choice: " + bestAmmo);
				if (bestAmmo != null)
				{
					Log.e("ITEM", "[addEmptyMagToWeapon] Re-initializing weapon inner slots");
					reInitInnerSlots(unitOfItem);

					if (hasSlots())
					{
						Log.e("ITEM", "[addEmptyMagToWeapon] Weapon has " + itemSlots.size() + " slots - searching for empty one");
						for (Slot s : itemSlots)
						{
							Log.e("ITEM", "[addEmptyMagToWeapon]   Checking slot: " + s.slotType + ", hasItem: " + s.hasItem());
							if (!s.hasItem() && bestAmmo.isActivatingSlot(s.slotType))
							{
								Log.e("ITEM", "[addEmptyMagToWeapon]   -> Slot is empty and compatible - inserting empty mag");
								Item emptyAmmoItem = new Item(bestAmmo.typeName);
								Log.e("ITEM", "[addEmptyMagToWeapon]     Created new ammo item: " + emptyAmmoItem);
								emptyAmmoItem.clearCapacity();
								Log.e("ITEM", "[addEmptyMagToWeapon]     Cleared capacity on new mag");

								s.setItem(emptyAmmoItem, 1);
								Log.e("ITEM", "[addEmptyMagToWeapon]     Successfully placed empty mag in slot");
								break;
							}
							Log.e("ITEM", "[addEmptyMagToWeapon]   -> Slot not suitable (occupied or wrong type)");
						}
					} else
					{
						Log.e("ITEM", "[addEmptyMagToWeapon] Weapon has NO slots - cannot insert mag");
					}
				} else
				{
					Log.e("ITEM", "[addEmptyMagToWeapon] No suitable ammo type found - nothing to insert");
				}
			} else
			{
				Log.e("ITEM", "[addEmptyMagToWeapon] Weapon does NOT need ammo - exiting early");
			}
			Log.e("ITEM", "[addEmptyMagToWeapon] END");
		}

		/**
		 * For a weapon needing ammo, picks among compatible capacity ammo types the one with the
		 * smallest wearBy, that is the smallest capacity, with ties keeping the first in list
		 * order. It then rebuilds the inner slots and puts one empty magazine into the first empty
		 * inner slot that ammo activates. Example: compatible magazines with wearBy 30 and 8 yield
		 * the 8-round one.
		 */
		public void addEmptyMagToWeapon(Unit unitOfItem)
		{
			if (getItemType().isWeaponUsingAmmo())
			{
				ArrayList<ItemType> ammoItems = LoadItems.getAmmoItemTypesAsList();
				ItemType bestAmmo = null;
				if (ammoItems.size() > 0)
				{
					for (ItemType am : ammoItems)
					{
						if (am.isWearIsCapacity() && isAmmoTypeGoodForWeaponType(am, getItemType()))
						{
							if (bestAmmo == null)
							{
								bestAmmo = am;
							} else if (bestAmmo.wearBy > am.wearBy)
							{
								bestAmmo = am;
							}
						}
					}
				}

				if (bestAmmo != null)
				{
					// Brings itemSlots in line with the type's slotsInside before searching for an
					// empty slot.
					reInitInnerSlots(unitOfItem);

					if (hasSlots())
					{
						for (Slot s : itemSlots)
						{
							if (!s.hasItem())
							{
								if (bestAmmo.isActivatingSlot(s.slotType))
								{
									Item emptyAmmoItem = new Item(bestAmmo.typeName);
									// New items start full; condition 0 makes the inserted
									// magazine empty.
									emptyAmmoItem.clearCapacity();

									s.setItem(emptyAmmoItem, 1);

									break;

								}
							}

						}

					}
				} else
				{
					Log.e("ITEM", "NO BEST AMMO FOUND! Adding empty mag on item create:" + typeName);
				}

			}
		}

		/**
		 * Aligns itemSlots with the type's slotsInside by position: existing slots keep their
		 * items and get renamed if the type changed, missing ones are created for unit, and old
		 * slots past the new length are not carried over. A reused slot keeps its old
		 * slotStackableMax; only new slots read the ":n" suffix.
		 */
		public void reInitInnerSlots(Unit unit)
		{
			List<String> invSlots = getItemType().slotsInside;
			if (invSlots == null)
			{
				invSlots = new ArrayList<>();
			}
			ArrayList<Slot> oldSlots = itemSlots;

			if (oldSlots == null)
			{
				// first init, use default inventory slot if old is empty.
				oldSlots = new ArrayList<>();
			}

			ArrayList<Slot> newSlots = new ArrayList<>();

			for (int p = 0; p < invSlots.size(); p++)
			{
				String rSlot = invSlots.get(p);

				if (p < oldSlots.size())
				{
					Slot old = oldSlots.get(p);

					if (!Slot.getSlotRealType(rSlot).equals(old.slotType))
					{
						old.setSlotType(Slot.getSlotRealType(rSlot));
					}

					newSlots.add(old);
				} else
				{// is new slot
					newSlots.add(new Slot(unit, rSlot, true));
				}
			}

			itemSlots = newSlots;
		}

		/**
		 * Price when the hero sells: explicit itemPriceSell or shopBasePrice times 0.7, scaled by
		 * countConditionOrCapacity. Example: base 10 at condition 50 gives 10 × 0.7 × 0.5 = 3.5.
		 */
		public float getItemPriceSell()
		{
			float a = itemPriceSell;
			a = (a == 0 && getItemType().shopBasePrice > 0) ? (getItemType().shopBasePrice * SHOP_BUY_FROM_HERO_NORMAL_PRICE_PERCENT) : a;

			return countConditionOrCapacity(a);
		}

		/**
		 * Ordinary items return true here; capacity items only when full, so partly used magazines
		 * stay separate.
		 */
		public boolean isStackableStackableNow()
		{
			return !isWearIsCapacity() || isFullCapacity();
		}

		/**
		 * An item counts as active when its type activates the slot type; for an inner slot the
		 * parent item must itself be active, checked recursively up the parents. Example: a
		 * magazine in a rifle's magazine slot is inactive while the rifle sits in a slot the
		 * rifle's type does not activate.
		 */
		public boolean isInActivatingSlot(Slot s)
		{

			// special case: subit is used on item slot
			boolean isUse = getItemType().isActivatingSlot(s.slotType);
			if (isUse && ((s.isSlotOfAnItem)))
			{
				Slot parentSlot = s.owningUnit.getInventory().getParentSlot(s);
				if (parentSlot != null && parentSlot.hasItem())
				{
					if (!parentSlot.item.isInActivatingSlot(parentSlot))
					{
						isUse = false;
					}

				}

			}
			return isUse;
		}

		public boolean isWearIsCapacity()
		{
			return getItemType().isWearIsCapacity();
		}

		public boolean isAmmo()
		{
			return getItemType().isAmmo();
		}

		public boolean isMoney()
		{
			return getItemType().isMoney();
		}

		/**
		 * Merging needs the same type, a stackable type, and both items untouched: full condition
		 * for ordinary items, full capacity for capacity items.
		 */
		public boolean isMergeable(Item i2)
		{

			boolean ret = (this.sameAs(i2) && getItemType().isStackable());

			boolean isFull = (ret && (!isWearIsCapacity() && isFullCondition() && i2.isFullCondition()));
			isFull = (ret && (isWearIsCapacity() && isFullCapacity() && i2.isFullCapacity())) ? true : isFull;

			return ret && isFull;
		}

		/**
		 * Scales a price: capacity items by fill fraction, an empty one at 1% rather than 0;
		 * ordinary items by condition percent. Example: a magazine at 15 of 30 gets half price.
		 */
		private float countConditionOrCapacity(float input)
		{
			if (isWearIsCapacity())
			{
				float perc = getCapacity() / getMaxCapacity();
				return input * ((perc == 0) ? 0.01f : perc);
			}

			float cond = getCondition();
			cond = (cond <= 0) ? 1f : cond;

			return input * (cond / 100);

		}

		public boolean isFullCondition()
		{
			return getCondition() == 100;
		}

		/**
		 * Price when the hero buys: explicit itemPriceBuy or shopBasePrice times 1.1, then scaled
		 * like the sell price.
		 */
		public float getItemPriceBuy()
		{
			float a = itemPriceBuy;
			a = (a == 0 && getItemType().shopBasePrice > 0) ? (getItemType().shopBasePrice * SHOP_SELL_TO_HERO_NORMAL_PRICE_PERCENT) : a;

			return countConditionOrCapacity(a);
		}

		/**
		 * Refills this item from a capacity item in fromSlot; returns false if fromSlot is empty
		 * or holds no capacity item.
		 */
		public boolean fillMyCapacityFrom(Slot fromSlot)
		{
			if (fromSlot.hasItem() && fromSlot.item.isWearIsCapacity())
			{
				if (fillMyCapacityFrom(fromSlot.item))
				{
					if (fromSlot.item.isNeedClearSlotAsCapacityZero())
					{
						fromSlot.clearSlotSafe();
					}
					return true;
				}

			}
			return false;

		}

		/**
		 * Moves as many capacity units as fit, min(free room, source capacity). Each side converts
		 * units with its own wearBy, so units are preserved across magazine types. Example: target
		 * 10/30 and source 25/30 move 20, leaving 30/30 and 5/30. Returns true even when nothing
		 * moves because the source is empty.
		 */
		public boolean fillMyCapacityFrom(Item fromCapInventoryItem)
		{

			if (fromCapInventoryItem == null)
				return false;

			if (this.isWearIsCapacity() && fromCapInventoryItem.isWearIsCapacity())
			{
				if (isFullCapacity())
				{
					return false;
				}

				float max = getMaxCapacity();
				max -= getCapacity();

				float moveCap = Math.min(max, fromCapInventoryItem.getCapacity());

				fromCapInventoryItem.consumeCapacityBy(moveCap);
				this.addCapacityAmount(moveCap);

				return true;
			}

			return false;
		}

		/**
		 * Loads loose ammo from a stack into this capacity item. Example: a magazine at 25/30 and
		 * a slot of 12 rounds move 5, leaving 7 rounds; a slot left at 0 is cleared through the
		 * removal hook.
		 */
		public boolean fillMyCapacityFromAmount(Slot fromSlot)
		{
			if (fromSlot != null && fromSlot.hasItem() && this.isWearIsCapacity() && !fromSlot.item.isWearIsCapacity())
			{
				if (isFullCapacity())
				{
					return false;
				}

				float max = getMaxCapacity();
				max -= getCapacity();

				float moveCap = Math.min(max, fromSlot.getAmount());

				fromSlot.addAmountSafe(moveCap * -1);
				this.addCapacityAmount(moveCap);

				if (fromSlot.amount <= 0)
				{
					fromSlot.clearSlotSafe();
				}

				return true;
			}

			return false;
		}

		/**
		 * Lazy lookup by typeName; stays null when LoadItems knows no such type, which
		 * OnAfterItemArrivedToSlot checks.
		 */
		public ItemType getItemType()
		{
			if (itemType == null)
			{
				itemType = LoadItems.getItemType(this.typeName);
			}
			return itemType;
		}

		/**
		 * itemNiceName is tried as a message id, then as literal text, and the type's nice name is
		 * used last.
		 */
		public String getItemNiceName()
		{

			String ret = Lang.getStringFromMSGID(itemNiceName);

			ret = Tools.isStrEmpty(ret) ? itemNiceName : ret;

			ret = Tools.isStrEmpty(ret) ? getItemType().getItemTypeNiceName() : ret;

			return ret;
		}

		/**
		 * Same fallback chain as getItemNiceName, ending in the type's description and then "".
		 */
		public String getItemDesc()
		{

			String ret = Lang.getStringFromMSGID(itemDesc);

			ret = Tools.isStrEmpty(ret) ? itemDesc : ret;

			ret = Tools.isStrEmpty(ret) ? getItemType().getItemTypeNiceDesc() : ret;

			return ret == null ? "" : ret;
		}

		/**
		 * No fallback to the type: an item without its own message gets none.
		 */
		public String getItemMessage()
		{

			String ret = Lang.getStringFromMSGID(itemMessage);

			ret = Tools.isStrEmpty(ret) ? itemMessage : ret;

			return ret;
		}

		public Bitmap getItemBitmap()
		{
			return getItemType().getItemTypeBitmap();
		}

		public boolean hasWearOnIt()
		{
			return getCondition() < 100;
		}

		public float getCondition()
		{
			// used for capacity too
			return (condition <= 0 || condition >= 100) ? 100 : condition;
		}

		/**
		 * capacity = condition / (100 / wearBy). Example: wearBy 30 at condition 50 gives 15.
		 */
		public float getCapacity()
		{
			return (condition / this.getItemType().getWearByForCapacityCase());
		}

		/**
		 * Sets condition to 0, that is capacity 0, and returns that 0.
		 */
		public float clearCapacity()
		{
			// used for capacity too
			return this.condition = 0;
		}

		public boolean isFullCapacity()
		{
			return getCapacity() == getMaxCapacity();
		}

		/**
		 * The maximum capacity is the type's wearBy.
		 */
		public float getMaxCapacity()
		{
			return getItemType().wearBy;
		}

		public void setCondition(float value)
		{
			this.condition = value;
		}

		/**
		 * Compares type names only; condition, capacity and ids are ignored, so isMergeable adds
		 * its own checks.
		 */
		public boolean sameAs(Item i2)
		{
			if (i2 == null)
			{
				return false;
			}
			return Tools.cmpString(typeName, i2.typeName);
		}

		/**
		 * Applies this mending item to mendedItem: plays the MEND sound, adds fixCondBy to its
		 * condition capped at 100, and wears the tool when it has IS_WEARING_ON_USE. Example:
		 * condition 60 with fixCondBy 25 becomes 85, and 90 becomes 100.
		 */
		public boolean doMendThis(Item mendedItem, Slot brushItemSlot)
		{
			if (!this.canMendThis(mendedItem))
			{
				return false;
			}
			InventoryHandler.playSoundOnEvent(brushItemSlot, this.getItemType(), EItemAction.MEND);

			mendedItem.condition += this.getItemType().fixCondBy;

			if (mendedItem.condition > 100)
			{
				mendedItem.condition = 100;
			}
			// Wearing the tool may clear brushItemSlot when the tool wears out, so it comes after
			// the mended item is updated.
			if (this.getItemType().hasSpec(ItemType.EItemSpec.IS_WEARING_ON_USE))
			{
				InventoryHandler.doWearItem(brushItemSlot);
			}

			Log.e("ITEM", "condition changed to:" + mendedItem.condition);

			return true;
		}

		/**
		 * Needs IS_MENDING on this tool, a target whose type wears by trigger, a group or type of
		 * the target in fixCondOnGroups, and some wear on the target.
		 */
		public boolean canMendThis(Item mendedItem)
		{
			if (mendedItem == null)
			{
				return false;
			}

			return this.getItemType().hasSpec(ItemType.EItemSpec.IS_MENDING)
					&& mendedItem != null
					&& (mendedItem.getItemType().isWearingSpec()
							&& (this.getItemType().fixCondOnGroups != null && mendedItem.getItemType().isMyGroupOrTypeIsInThisList(this.getItemType().fixCondOnGroups)
							&& mendedItem.hasWearOnIt()));
		}

		/**
		 * Deep copy by a Gson round trip: non-transient fields including inner slots are copied,
		 * while the transient itemType and the owningUnit of copied inner slots are not. init()
		 * then resets condition to 100, so the clone is full whatever the original's wear.
		 */
		public Item getAClone(boolean resetPrices)
		{
			Gson gson = new Gson();
			Item cloneSubItem = gson.fromJson(gson.toJson(this), Item.class);
			if (resetPrices)
			{

				cloneSubItem.itemPriceBuy = 0;
				cloneSubItem.itemPriceMean = 0;
				cloneSubItem.itemPriceSell = 0;

			}
			cloneSubItem.init();

			return cloneSubItem;
		}

		/**
		 * Subtracts amountCapacity units converted to condition points, floored at 0. Example:
		 * with wearBy 30 one unit removes about 3.33 points.
		 */
		public void consumeCapacityBy(float amountCapacity)
		{
			condition -= (this.getItemType().getWearByForCapacityCase() * amountCapacity);
			if (condition < 0)
			{
				condition = 0;
			}
		}

		/**
		 * Adds units the same way, capped at 100, which is full.
		 */
		public void addCapacityAmount(float amountCapacity)
		{
			condition += (this.getItemType().getWearByForCapacityCase() * amountCapacity);
			if (condition > 100)
			{
				condition = 100;
			}
		}

	}

	/**
	 * A place for one item plus a stack amount, in a backpack, an equipment list or inside another
	 * item.
	 */
	public static class Slot implements java.io.Serializable
	{

		public Item item;
		/**
		 * Transient, so it is set again through setNewOwnerUnit after loading; clearSlotSafe and
		 * the hooks read it.
		 */
		public transient Unit owningUnit;
		public String slotType;
		/**
		 * True for slots inside an item; isInActivatingSlot then also checks the parent item.
		 */
		public boolean isSlotOfAnItem;
		/**
		 * Stack limit for non-backpack slots, from a ":n" suffix on the slot name; backpack slots
		 * use the held item's stackableMax instead.
		 */
		public int slotStackableMax = 1;
		/**
		 * Stack count, or the sum for money items, which may be fractional or 0; non-money
		 * occupied slots read 0 as 1.
		 */
		public float amount = 0;

		/**
		 * Transient selection flag, set through Inventory.setSelectedSlot.
		 */
		transient public boolean isSelected = false;

		/**
		 * Splits "name:n" into slotType and a positive stack limit, e.g. "mag:30" gives mag with
		 * limit 30; a missing, non-numeric or non-positive suffix keeps 1, and a null name becomes
		 * "".
		 */
		public Slot(Unit owner, String slotName, boolean isSlotOfAnItem)
		{
			int modifier = 1;
			if (slotName != null && slotName.contains(":"))
			{
				String[] parts = slotName.split(":", 2);
				slotName = parts[0].trim();

				if (parts.length > 1)
				{
					String mod = parts[1].trim();
					try
					{
						int parsedMod = Integer.parseInt(mod);
						if (parsedMod > 0)
						{
							modifier = parsedMod;
						}
					} catch (NumberFormatException e)
					{
					}
				}
			} else
			{
				slotName = slotName != null ? slotName.trim() : "";
			}

			this.slotType = slotName;
			this.owningUnit = owner;
			this.isSlotOfAnItem = isSlotOfAnItem;
			this.slotStackableMax = modifier;
		}

		/**
		 * Strips a ":n" suffix and trims what precedes it, "mag : 30" giving "mag"; names without
		 * a colon pass through untrimmed and null stays null.
		 */
		public static String getSlotRealType(String slotName)
		{

			if (slotName != null && slotName.contains(":"))
			{
				String[] parts = slotName.split(":", 2);
				slotName = parts[0].trim();
			}
			return slotName;
		}

		/**
		 * Backpack: the held item's stackableMax with 0 read as 1, or SLOT_TYPE_BACKPACK_MAX_SIZE
		 * when empty; other slots: slotStackableMax with 0 read as 1.
		 */
		public int getStackableMaxSlotOrItem()
		{
			if (isBackpack() && hasItem())
			{
				int max = (item.getItemType().stackableMax);
				return max != 0 ? max : 1;
			} else if (isBackpack())
			{
				return (SLOT_TYPE_BACKPACK_MAX_SIZE);
			} else if (!isBackpack())
			{
				return slotStackableMax != 0 ? slotStackableMax : 1;
			}
			return 0;

		}

		/**
		 * Like getStackableMaxSlotOrItem but ignores the held item, so an occupied backpack slot
		 * reports SLOT_TYPE_BACKPACK_MAX_SIZE.
		 */
		public int getStackableMaxSlot()
		{
			if (isBackpack())
			{
				return (SLOT_TYPE_BACKPACK_MAX_SIZE);
			} else if (!isBackpack())
			{
				return slotStackableMax != 0 ? slotStackableMax : 1;
			}
			return 0;

		}

		/**
		 * True when this top-level slot's item and the selected item can be combined: the selected
		 * item fits one of this item's inner slots or can refill or load the item in it, or the
		 * other way round.
		 */
		public boolean isRelatedToTheSelected()
		{
			if (!hasItem())
			{
				return false;
			}

			// stays true unless this slot is in the backpack or among the unit's own slots
			boolean isBackpack = true;
			for (Slot s : this.owningUnit.getInventory().getAllSlots(false))
			{
				if (this == s)
				{
					isBackpack = false;
				}
			}
			if (isBackpack)
			{
				return false;
			}
			// With several selected slots the last one in getAllSlots(true) order is taken.
			Slot selectedSlot = null;
			for (Slot slot : this.owningUnit.getInventory().getAllSlots(true))
			{
				if (slot.isSelected && slot.hasItem())
				{
					selectedSlot = slot;
				}

			}

			if (selectedSlot != null)
			{
				// to slot
				boolean can = false;
				if (item.hasSlots())
				{
					for (Slot toSlot : item.itemSlots)
					{
						if ((selectedSlot.item.getItemType().isFittingSlot(toSlot.slotType))
								|| ((toSlot.hasItem() && isTypeFillableLoadableReplacementEquivalentAnyWays(toSlot.item.getItemType(), selectedSlot.item.getItemType()))))
						{
							can = true;
						}
						if (can)
						{
							break;
						}
					}
				}

				if (selectedSlot.item.hasSlots())
				{
					for (Slot toSlot : selectedSlot.item.itemSlots)
					{
						if ((this.item.getItemType().isFittingSlot(toSlot.slotType))
								|| ((toSlot.hasItem() && isTypeFillableLoadableReplacementEquivalentAnyWays(toSlot.item.getItemType(), this.item.getItemType()))))
						{
							can = true;
						}
						if (can)
						{
							break;
						}
					}
				}

				return can;
			}

			return false;
		}

		public boolean isBackpack()
		{
			return Tools.cmpString(SLOT_TYPE_BACKPACK, slotType);
		}

		/**
		 * Reading a non-money occupied slot stored as 0 writes 1 back, so a freshly placed single
		 * item counts as one.
		 */
		public float getAmount()
		{
			if (hasItem() && amount == 0 && !item.isMoney())
			{
				amount = 1;
			}

			return amount;
		}

		public void addAmount(float amount)
		{
			this.amount = getAmount() + amount;
		}

		/**
		 * Adds up to the stack limit and returns what did not fit. Example: amount 8 and limit 10,
		 * adding 5 leaves 10 and returns 3. Negative amounts take the first branch whenever the
		 * result stays within the limit.
		 */
		public float addAmountSafe(float amount)
		{

			if ((getAmount()) + amount <= getStackableMaxSlotOrItem())
			{
				addAmount(amount);
				return 0;
			} else
			{
				float toRemainder = getStackableMaxSlotOrItem() - getAmount();
				addAmount(toRemainder);
				float quantityToBeLeftOnCaller = amount - toRemainder;

				return quantityToBeLeftOnCaller;
			}

		}

		/**
		 * The owner's removal hook runs first so effects granted by the item are withdrawn while
		 * it is still in the slot; owningUnit must be set.
		 */
		public void clearSlotSafe()
		{
			this.owningUnit.getInventory().OnBeforeItemRemovalFromSlot(this.owningUnit, this);
			clearSlot();
		}

		/**
		 * Sets the owner on this slot and, recursively, on every inner slot of its item.
		 */
		public void setNewOwnerUnit(Unit owner)
		{
			this.owningUnit = owner;

			if (this.hasItem() && item.hasSlots())
			{
				for (Slot s : item.itemSlots)
				{
					s.setNewOwnerUnit(owner);
				}
			}

		}

		/**
		 * Drops item and amount without any effect hooks; callers needing effects withdrawn use
		 * clearSlotSafe.
		 */
		public void clearSlot()
		{
			item = null;
			amount = 0;
		}

		/**
		 * Reassigns owners so inner slots of the incoming item point to this slot's unit; amount
		 * is left unchanged.
		 */
		public void setItem(Item toitem)
		{
			this.item = toitem;
			setNewOwnerUnit(this.owningUnit);
		}

		public void setItem(Item toItem, int qty)
		{
			setItem(toItem);
			this.amount = qty;
		}

		public void setItem(Item toItem, float v)
		{
			setItem(toItem);
			this.amount = v;
		}

		/**
		 * Decrements by one while more than one remains, else clears through the removal hook.
		 * Example: 1.5 goes to 0.5, and 1 clears the slot.
		 */
		public void decreaseOneItem()
		{
			if ((getAmount()) > 1.0f)
			{
				amount = getAmount() - 1.0f;
			} else
			{
				this.clearSlotSafe();
			}
			Log.e("ITEM", "amount changed to:" + getAmount());
		}

		/**
		 * Removes up to amount units one by one and returns how many went, stopping once the slot
		 * empties. Example: 3 held and 5 requested returns 3 and empties the slot; an empty slot
		 * or a request of 0 returns 0.
		 */
		public int decreaseItemsBy(int amount)
		{
			int removedCount = 0;
			if (getAmount() > 0)
			{
				if (amount == 1)
				{
					decreaseOneItem();
					return (1);

				}

				{
					for (int i = 0; i < amount; i++)
					{
						decreaseOneItem();
						removedCount++;
						if (!hasItem())
						{
							return removedCount;
						}
					}
					Log.e("ITEM", "Mass remove: amount changed to:" + getAmount());
					return removedCount;
				}
			}
			return 0;
		}

		/**
		 * Swaps items and amounts and re-owns both items to their new slots' units; no effect
		 * hooks run, so callers run OnBeforeItemRemovalFromSlot and OnAfterItemArrivedToSlot
		 * themselves, as moveItemBetweenInventorySlots does.
		 */
		public void switchWithSlot(Slot toInvSlot)
		{

			Item temp = this.item;
			float capTemp = this.amount;

			// Raw amount fields are copied after setItem, so getAmount's 0-to-1 rewrite does not
			// touch the values being swapped.
			this.setItem(toInvSlot.item);
			this.amount = toInvSlot.amount;

			toInvSlot.setItem(temp);
			toInvSlot.amount = capTemp;
		}

		public boolean hasItem()
		{
			return item != null;
		}

		/**
		 * Badge text, first match wins: "$price" in a shop, the stack count above 1, a fractional
		 * amount such as money, "75%" for a worn ordinary item, "15/30" for a capacity item, else
		 * "".
		 */
		public String getIndexDisplayText()
		{
			String indexText = null;
			if (this.hasItem()
					&& (this.owningUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INV_SHOP) || this.owningUnit.hasSpecUnitActionByTrn(Unit.ESpecUnitAction.IS_INV_SHOP)))
			{
				indexText = "$" + DocHandler.fmt(this.item.getItemPriceBuy());
			} else if (this.getAmount() > 1)
			{
				indexText = String.valueOf(DocHandler.fmt(this.getAmount()));
			} else if (this.getAmount() > 0 && this.getAmount() != 1)
			{// money
				indexText = String.valueOf(DocHandler.fmt(this.getAmount()));
			} else if (this.hasItem() && this.item.getCondition() < 100 && !this.item.isWearIsCapacity())
			{
				indexText = DocHandler.fmt(this.item.getCondition()) + "%";
			} else if (this.hasItem() && this.item.isWearIsCapacity())
			{
				indexText = DocHandler.fmt(this.item.getCapacity()) + "/" + DocHandler.fmt(this.item.getMaxCapacity());
			}
			indexText = (indexText == null) ? "" : indexText;
			return indexText;
		}

		public void setSlotType(String realType)
		{
			this.slotType = realType;

		}

		public boolean hasSlotTypeNiceName()
		{
			return !Tools.isStrEmpty(getSlotTypeNiceName());
		}

		/**
		 * Text id "ITEMSLOT_" plus slotType, "" when missing.
		 */
		public String getSlotTypeNiceName()
		{

			String msgID = "ITEMSLOT_" + slotType;
			return Tools.getTextFromStringID(msgID, "");
		}

		public Bitmap getSlotBitmap()
		{
			return BitmapHandler.getColoredBitmapFromFile(getSlotImageFilename(this.slotType), null);
		}

		public static Bitmap getSlotBitmap(String slotType)
		{
			return BitmapHandler.getColoredBitmapFromFile(getSlotImageFilename(slotType), null);
		}

		public static boolean isSlotBitmapExists(String slotType)
		{
			return BitmapHandler.isBitmapFileExists(getSlotImageFilename(slotType), ZTSApplication.getContext().getAssets());
		}

		/**
		 * Puts the slot type into the "!REPLACE_ME!" marker of the default slot image template.
		 */
		private static String getSlotImageFilename(String slotType)
		{
			return Defines.IMG_INVENTORY_DEFAULT_SLOT.replace("!REPLACE_ME!", slotType);
		}

		/**
		 * Spends one unit of capacity; the slot must hold an item, and an emptied capacity item
		 * stays in place.
		 */
		public void consumeCapacity()
		{
			if (item.isWearIsCapacity())
			{
				item.consumeCapacityBy(1);
				Log.e("ITEM", "condition(capacity) changed to:" + item.condition);
				if (item.isNeedClearSlotAsCapacityZero())
				{
					this.clearSlotSafe();
				}

			}
		}

	}

	/**
	 * Stack limit of an empty backpack slot; once an item sits there its type's stackableMax
	 * applies.
	 */
	public static int SLOT_TYPE_BACKPACK_MAX_SIZE = 100;
	/**
	 * Slot type of every backpack slot; isFittingSlot accepts any item here.
	 */
	public static String SLOT_TYPE_BACKPACK = "backpack";

	/**
	 * Inventory of one unit: a backpack stored flat in row-major order with invBackpackCols
	 * columns, plus named equipment slots; items inside items are reached through the slots'
	 * items.
	 */
	public static class Inventory implements java.io.Serializable
	{

		public transient Unit owningUnit;
		public ArrayList<Slot> backpackFlat;
		public ArrayList<Slot> slots;
		public int invBackpackSize; // backpack
		public int invBackpackCols; // backpack

		/**
		 * invBackpack 0 gives 2 empty backpack slots and 0 columns give 4; equipment slots come
		 * from slotNames, whose ":n" suffixes set stack limits.
		 */
		public Inventory(Unit owningUnit, ArrayList<String> slotNames, int invBackpack, int invBackpackWide)
		{
			this.owningUnit = owningUnit;
			this.invBackpackSize = invBackpack;
			this.invBackpackCols = invBackpackWide;
			this.invBackpackCols = this.invBackpackCols == 0 ? 4 : this.invBackpackCols; // fallback
			this.invBackpackSize = this.invBackpackSize == 0 ? 2 : this.invBackpackSize; // fallback

			backpackFlat = new ArrayList<Slot>(invBackpackSize);
			for (int i = 0; i < invBackpackSize; i++)
			{
				Slot f = new Slot(owningUnit, SLOT_TYPE_BACKPACK, false);
				backpackFlat.add(f);
			}

			slots = new ArrayList<Slot>();
			if (slotNames != null)
			{
				for (String name : slotNames)
				{
					slots.add(new Slot(owningUnit, name, false));
				}
			}
		}

		/**
		 * Rebuilds the layout after the unit's setup changes, keeping existing slots and their
		 * items where it can.
		 */
		public void inventoryUpdateSlotSetup(Unit owningUnit, ArrayList<String> slotNames, int invBackpack, int invBackpackWide)
		{
			this.owningUnit = owningUnit;
			this.invBackpackCols = invBackpackWide;
			this.invBackpackCols = this.invBackpackCols == 0 ? 4 : this.invBackpackCols; // fallback
			this.invBackpackSize = invBackpack == 0 ? 2 : invBackpack; // fallback

			{
				// backpack update flat

				ArrayList<Slot> newBackpack = new ArrayList<Slot>(invBackpackSize);

				if (backpackFlat == null || backpackFlat.size() != newBackpack.size())
				{

					if (backpackFlat != null)
					{
						// keep the slots holding items, then fill up with empty slots
						int k = 0;
						// i is stepped back on an empty old slot so it does not use up a place.
						// Example: old [A, empty, B] with size 4 becomes [A, B, empty, empty].
						for (int i = 0; i < invBackpackSize; i++)
						{
							if (k < backpackFlat.size())
							{
								Slot slot = backpackFlat.get(k);
								if (slot.hasItem())
								{
									newBackpack.add(slot);
									k++;
								} else
								{
									// do not add.
									k++;
									i--;// loop more if not has curslot
								}

							} else
							{
								// no more curslot
								newBackpack.add(new Slot(owningUnit, SLOT_TYPE_BACKPACK, false));
							}
						}
					} else
					{// backpackFlat == null
						// add everything, inventory was empty.
						for (int i = 0; i < invBackpackSize; i++)
						{
							newBackpack.add(new Slot(owningUnit, SLOT_TYPE_BACKPACK, false));
						}
					}

					backpackFlat = newBackpack;
				}
			}

			{
				// inv slots update, reusing old slots of the same type

				ArrayList<Slot> newList = new ArrayList<Slot>();

				// Old equipment slots are grouped by slotType, and each requested name takes the
				// earliest unused old slot of that exact name, else a new slot. Example: old
				// [hand, hand, head] and names [hand, body] give the first old hand and a new
				// body; the other old slots are not carried over.
				if (slotNames != null)
				{
					Map<String, ArrayList<Slot>> xmap = new HashMap<String, ArrayList<Slot>>();

					{

						if (slots != null)
						{
							for (int i = 0; i < slots.size(); i++)
							{
								Slot currentSlot = slots.get(i);
								String slotType = currentSlot.slotType;
								ArrayList<Slot> ysss = xmap.get(slotType);

								if (ysss == null)
								{
									ysss = new ArrayList<Slot>();
									xmap.put(slotType, ysss);
								}

								ysss.add(currentSlot);

							}
						}

					}

					for (int i = 0; i < slotNames.size(); i++)
					{
						String slotName = slotNames.get(i);

						ArrayList<Slot> availableSlots = xmap.get(slotName);
						if (availableSlots != null && !availableSlots.isEmpty())
						{
							// add old slot
							newList.add(availableSlots.remove(0));
							if (availableSlots.isEmpty()) {
								xmap.remove(slotName);
							}
						} else
						{
							// no existing (old or new) slot for type
							newList.add(new Slot(owningUnit, slotName, false));
						}
					}

				}

				// A null slotNames leaves no equipment slots.
				slots = newList;

			}

		}

		/**
		 * Propagates the owner through equipment and backpack slots and, recursively, through
		 * their items' inner slots.
		 */
		public void setNewOwnerUnit(Unit owner)
		{
			this.owningUnit = owner;

			if (this.slots != null)
			{
				for (Slot slot : this.slots)
				{
					slot.setNewOwnerUnit(owner);
				}
			}

			if (this.backpackFlat != null)
			{
				for (Slot slot : owner.inventory.backpackFlat)
				{
					slot.setNewOwnerUnit(owner);
				}
			}
		}

		/**
		 * Replays the arrival hook with REINIT for each occupied top-level slot, equipment first,
		 * then backpack, so effects, set bonuses and skins are applied again; canTransformNow
		 * gates transformations.
		 */
		public void reInitializeAllItemEffects(boolean canTransformNow)
		{
			if (this.slots != null)
			{
				for (Slot s : this.slots)
				{
					if (s != null && s.hasItem())
					{
						Log.e("ITEM", "reInitializeAllItemEffects slots, reinit:" + s.item.typeName);
						this.OnAfterItemArrivedToSlot(this.owningUnit, s, canTransformNow, EItemAction.REINIT);
					}

				}
			}

			if (this.backpackFlat != null)
			{
				for (Slot s : this.backpackFlat)
				{
					if (s != null && s.hasItem())
					{
						Log.e("ITEM", "reInitializeAllItemEffects backpackFlat, reinit:" + s.item.typeName);
						this.OnAfterItemArrivedToSlot(this.owningUnit, s, canTransformNow, EItemAction.REINIT);
					}

				}
			}
		}

		/**
		 * Row-major index: with 4 columns, row 1 col 2 is slot 6.
		 */
		public Slot getBackPackSlot(int row, int col)
		{
			int phrase = row * this.invBackpackCols + col;

			Slot f = backpackFlat.get(phrase);
			return f;
		}

		public Item getBackPackItem(int row, int col)
		{
			return getBackPackSlot(row, col).item;
		}

		public void setBackPackItem(int row, int col, Item item)
		{
			getBackPackSlot(row, col).setItem(item);
		}

		/**
		 * Withdraws from unitWhatToEffects whatever the item in slot grants: its own effect if
		 * active, each active inner item's effect, the set effect if the set is complete, and its
		 * skin. It must run while the item is still in the slot, since activity and set
		 * completeness are read from the current slots. Returns true when an effect was removed.
		 */
		public boolean OnBeforeItemRemovalFromSlot(Unit unitWhatToEffects, Slot slot)
		{
			boolean ret = false;

			if (!slot.hasItem())
			{
				return false;
			}

			Log.e("ITEM",
					"OnBeforeItemRemovalFromSlot, unit:" + Unit.logMeSafe(unitWhatToEffects) + " item:" + slot.item.getItemType().typeName + " eff:"
							+ slot.item.getItemType().trnEffectDefID + "(" + slot.item.getItemType().getEffectDefID() + ")  setid:" + slot.item.getItemType().setID
							+ " setcomp:" + slot.item.getItemType().setID);

			Unit.EffectAffect eff = null;

			ItemType type = slot.item.getItemType();
			String theSlot = slot.slotType;

			if (type.hasEffectDef())
			{
				if (slot.item.isInActivatingSlot(slot))
				{
					Unit targetUnit = unitWhatToEffects;
					eff = EffectManager.findEffectAffect(targetUnit, type.getEffectDefID());

					if (eff != null)
					{

						Log.e("ITEM", "OnBeforeItemRemovalFromSlot, REAL remove(main item)::" + eff.getEffectDef().effectNameString);
						EffectManager.removeEffect(targetUnit, eff, true);
						ret = true;
					}
				}
			}

			if (slot.item.hasSlots())
			{
				for (Slot s : slot.item.itemSlots)
				{
					if (!s.hasItem())
					{
						continue;
					}

					if (!s.item.getItemType().hasEffectDef())
					{
						continue;
					}

					if (!s.item.isInActivatingSlot(s))
					{
						continue;
					}

					Unit targetUnit = unitWhatToEffects;

					eff = EffectManager.findEffectAffect(targetUnit, s.item.getItemType().getEffectDefID());

					if (eff != null)
					{
						Log.e("ITEM", "OnBeforeItemRemovalFromSlot, REAL remove(subitem)::" + eff.getEffectDef().effectNameString);
						EffectManager.removeEffect(targetUnit, eff, true);
						ret = true;
					}
				}
			}

			// Completeness is tested with this piece still equipped, so taking any piece out of a
			// complete set removes the set effect.
			if (slot.item.getItemType().hasSetID())
			{
				int effDefId = isSetCompleteGetEffect(slot.item.getItemType().setID);
				if (effDefId > 0)
				{
					eff = EffectManager.findEffectAffect(unitWhatToEffects, effDefId );
					if (eff != null)
					{
						Log.e("ITEM", "OnBeforeItemRemovalFromSlot, REAL remove(set related)::" + eff.getEffectDef().effectNameString);
						EffectManager.removeEffect(unitWhatToEffects, eff, true);
						ret = true;
					}
				}

			}
			
			if (slot.item.getItemType().hasSkinSetting())
			{
				if (slot.item.isInActivatingSlot(slot))
				{
					
					CosmUnitHandler.getCosmeticUnit(unitWhatToEffects.type);
					Log.e("ITEM", "skin:removing");
					unitWhatToEffects.SetSkinUnsafe(0);
				}
			}

			return ret;

		}

		public boolean OnAfterItemArrivedToSlot(Unit unitWhatToEffects, Slot slot, EItemAction event)
		{
			return OnAfterItemArrivedToSlot(unitWhatToEffects, slot, true, event);
		}

		/**
		 * Counterpart of OnBeforeItemRemovalFromSlot: plays the event sound, applies the item's
		 * own effect if active, active inner items' effects and a complete set's effect, and last
		 * the skin or transformation. Returns true when an effect was applied.
		 */
		public boolean OnAfterItemArrivedToSlot(Unit unitWhatToEffects, Slot slot, boolean canTransformNow, EItemAction event)
		{
			if (!slot.hasItem())
			{
				return false;
			}

			boolean ret = false;

			ItemType type = slot.item.getItemType();

			// A type missing from LoadItems stops here rather than carrying on with an item that
			// has no definition.
			if (type == null)
			{
				throw new ItemMissingException("There is an ITEM on this map that would have been erased, so instead game stopped. item:" + slot.item.typeName);
			}

			Log.e("ITEM", "OnAfterItemArrivedToSlot, unit:" + Unit.logMeSafe(unitWhatToEffects) + " setid:" + slot.item.getItemType().setID + " setcomp:"
					+ slot.item.getItemType().setID);

			InventoryHandler.playSoundOnEvent(slot, type, event);

			if (type.hasEffectDef())
			{
				if (slot.item.isInActivatingSlot(slot))
				{
					Log.e("ITEM", "Adding effect (by mainitem):" + type.getEffectDef().effectNameString);
					EffectManager.applyEffect(unitWhatToEffects, type.getEffectDefID(), unitWhatToEffects, 4, new Unit.PropChgModifiers(1f));

					ret = true;

				}

			}

			// Inner items need isInActivatingSlot on their own slot, which also requires this
			// parent item to be active.
			if (slot.item.hasSlots())
			{
				Iterator<Slot> it = slot.item.itemSlots.iterator();

				while (it.hasNext())
				{
					Slot s = it.next();
					if (!s.hasItem())
					{
						continue;
					}

					if (!s.item.getItemType().hasEffectDef())
					{
						continue;
					}

					if (!s.item.isInActivatingSlot(s))
					{
						continue;
					}

					Log.e("ITEM", "Adding effect (by subitem):" + s.item.getItemType().getEffectDef().effectNameString);
					EffectManager.applyEffect(unitWhatToEffects, s.item.getItemType().getEffectDefID(), unitWhatToEffects, 4, new Unit.PropChgModifiers(1f));

					ret = true;

				}
			}

			if (slot.item.getItemType().hasSetID())
			{

				// Each arriving set piece re-checks the whole set, and the effect is applied
				// whenever the set is complete after this arrival.
				int effDefId = this.isSetCompleteGetEffect(slot.item.getItemType().setID);
				if (effDefId > 0)
				{
					Log.e("ITEM", "Adding effect (by subitem):" + effDefId);
					EffectManager.applyEffect(unitWhatToEffects, effDefId, unitWhatToEffects, 4, new Unit.PropChgModifiers(1f));
					ret = true;
				}
			}

			// skin & transform come after the other equipment effects
			OnAfterItemArrivedToSlotSkinOrTransform(unitWhatToEffects, slot, canTransformNow);

			return ret;
		}

		/**
		 * Applies the item's skin and, when canTransformNow, a transformation; with
		 * SKIN_IF_SET_IS_FULL nothing happens until the set is complete. Returns the unit after
		 * any transformation, and a second transform flag acts on the result of the first.
		 */
		private Unit OnAfterItemArrivedToSlotSkinOrTransform(Unit toUnit, Slot slot, boolean canTransformNow)
		{

			if (slot.item.getItemType().hasSkinSetting())
			{
				if (slot.item.isInActivatingSlot(slot))
				{
					boolean isSetMissing = false;

					if (slot.item.getItemType().hasSpec(ItemType.EItemSpec.SKIN_IF_SET_IS_FULL))
					{
						// An incomplete set keeps both the skin and any transformation off.
						isSetMissing = (this.isSetCompleteGetEffect(slot.item.getItemType().setID) <= 0);
					}

					Log.e("ITEM", "skin...");

					if (!isSetMissing)
					{
						CosmUnit cu = CosmUnitHandler.getCosmeticUnit(toUnit.type);
						if (cu != null)
						{
							Log.e("ITEM", "skin:have cu");

							// a numeric value is a skin number, anything else is a skin pack
							ItemType itt = slot.item.getItemType();

							if (Tools.isNumeric(itt.skinsUnitWhenUsed))
							{
								Log.e("ITEM", "skin:numeric:" + itt.skinsUnitWhenUsed);
								Ui.UiUnit.UnitDefinition def = cu.getDefBySkinSeq(Integer.parseInt(itt.skinsUnitWhenUsed));

								if (def != null)
								{
									Log.e("ITEM", "skin:found skin skinning");
									toUnit.SetSkinUnsafe(def.cosmeticID);
								}
							} else
							{
								Log.e("ITEM", "skin:pack:" + itt.skinsUnitWhenUsed);
								Ui.UiUnit.UnitDefinition def = cu.getDefBySkinPack(itt.skinsUnitWhenUsed);

								if (def != null)
								{
									Log.e("ITEM", "skin:found skinpack skinning");
									toUnit.SetSkinUnsafe(def.cosmeticID);
								}
							}

						}

						if (canTransformNow)
						{

							if (slot.item.getItemType().hasSpec(ItemType.EItemSpec.SKIN_AS_A_TRANSFORM))
							{

								Transform transformation = Const.getTransformation(slot.item.getItemType().skinsUnitWhenUsed);

								if (transformation != null)
								{
									Log.e("ITEM", "Transforming!");
									// transformUnit returns the unit to continue with, which later
									// steps here and the return value use.
									toUnit = toUnit.map.transformUnit(toUnit, transformation, toUnit.getPlayer());
								}
							}

							if (slot.item.getItemType().hasSpec(ItemType.EItemSpec.SKIN_AS_A_TRANSFORM_GROUP))
							{
								ItemType itt = slot.item.getItemType();

								Transform transformation = UnitSamples.getSample(toUnit.type).getTransformToTheseItem(toUnit.getPlayer(), itt.skinsUnitWhenUsed);

								if (transformation != null)
								{
									Log.e("ITEM", "Transforming!");
									toUnit = toUnit.map.transformUnit(toUnit, transformation, toUnit.getPlayer());
								}
							}

						}

					}

				}
			}

			return toUnit;

		}

		/**
		 * Returns the set effect id when every name in setCompleteWith matches a group or type of
		 * some equipped piece of setId, else -1. Only equipment slots are scanned, not the
		 * backpack or inner slots. The requirement list comes from the last piece in slot order
		 * that has one, the effect id from the last piece with a positive set effect. Example:
		 * setCompleteWith [helm, boots] with only a helm equipped gives -1.
		 */
		public int isSetCompleteGetEffect(String setId)
		{
			Log.e("ITEM", "SET: isSetCompleteGetEffect start:" + setId);
			if (Tools.isStrEmpty(setId))
			{
				return -1;
			}

			ArrayList<String> arrSetOnly = new ArrayList<String>();
			ArrayList<Slot> targetSlots = new ArrayList<Slot>();
			int effectDefID = -1;

			for (Slot slot : this.slots)
			{
				if (slot.hasItem())
				{
					if (Tools.cmpString(slot.item.getItemType().setID, setId))
					{
						targetSlots.add(slot);

						if (slot.item.getItemType().setCompleteWith != null && slot.item.getItemType().setCompleteWith.size() > 0)
						{
							arrSetOnly = slot.item.getItemType().setCompleteWith;
						}

						if (slot.item.getItemType().getSetEffectDefID() > 0)
						{
							effectDefID = slot.item.getItemType().getSetEffectDefID();
						}
					}

				}

			}

			// With no piece listing requirements the set counts as complete as soon as a piece
			// carries a set effect.
			if (arrSetOnly != null && arrSetOnly.size() > 0)
			{
				Log.e("ITEM", "SET: isSetCompleteGetEffect complete list:" + arrSetOnly.toString() + " eff:" + effectDefID);

				// The label lets a found requirement skip straight to the next one; any unmatched
				// requirement returns -1 at once.
				l: for (String neededItemType : arrSetOnly)
				{
					for (Slot t : targetSlots)
					{
						ArrayList<String> arr = new ArrayList<String>();
						arr.add(neededItemType);

						if (t.item.getItemType().isMyGroupOrTypeIsInThisList(arr))
						{
							continue l;
						}

					}

					Log.e("ITEM", "SET: notfound:" + neededItemType);

					return -1;
				}

			}

			return effectDefID;
		}

		public boolean hasFreeSlotInBackpack()
		{
			return (getBackPackFreeSlot() != null);
		}

		/**
		 * True if the item can stack onto an existing slot, or if the amount fits one slot and a
		 * backpack slot is free. Example: stackableMax 10 and amount 12 with no stack target gives
		 * false.
		 */
		public boolean isHaveSlotToReceiveItemAmount(Item item, float amount)
		{
			Slot stackSlot = getSlotICanBeStackedTo(item, amount, this.owningUnit);
			if (stackSlot != null)
			{
				return true;
			}

			if (amount > Math.max(1, item.getItemType().stackableMax))
			{
				return false; // cant stack that much of items on one slot
			}

			if (hasFreeSlotInBackpack())
			{
				return true;
			}

			return false;
		}

		/**
		 * First empty backpack slot in row-major order, or null.
		 */
		public Slot getBackPackFreeSlot()
		{
			for (int i = 0; i < this.backpackFlat.size(); i++)
			{
				Slot s = this.backpackFlat.get(i);
				if (s.item == null)
				{
					return s;
				}
			}

			return null;
		}

		public ArrayList<Item> getAllItems(boolean exploreInSlots)
		{
			ArrayList<Item> items = new ArrayList<>();
			for (Slot t : getAllSlots(exploreInSlots))
			{
				if (t.hasItem())
				{
					items.add(t.item);
				}

			}
			return items;
		}

		public ArrayList<Slot> getAllSlots(boolean exploreInSlots)
		{
			return getAllSlots(exploreInSlots, false);
		}

		/**
		 * New list in this order: backpack, equipment, then inner slots of equipped items when
		 * exploreInSlots, then inner slots of backpack items when exploreInBackPack; only one
		 * level of nesting is included.
		 */
		public ArrayList<Slot> getAllSlots(boolean exploreInSlots, boolean exploreInBackPack)
		{

			ArrayList<Slot> items = new ArrayList<>();
			items.addAll(backpackFlat);
			items.addAll(slots);

			// is item contains slots, add slots though this way, inventory not changed.
			if (exploreInSlots)
			{
				for (Slot s : slots)
				{
					if (s.hasItem() && s.item.hasSlots())
					{
						for (Slot t : s.item.itemSlots)
						{
							items.add(t);
						}
					}
				}
			}

			if (exploreInBackPack)
			{
				for (Slot s : backpackFlat)
				{
					if (s.hasItem() && s.item.hasSlots())
					{
						for (Slot t : s.item.itemSlots)
						{
							items.add(t);
						}
					}
				}

			}

			return items;

		}

		/**
		 * Matches itemPermanentId, not the type, over backpack and equipment only.
		 */
		public Slot findItem(String itemName)
		{
			for (Slot s : getAllSlots(false))
			{
				if (s.hasItem())
				{
					if (Tools.cmpString(s.item.itemPermanentId, itemName))
					{
						return s;
					}
				}
			}
			return null;
		}

		/**
		 * First top-level slot holding this exact type name.
		 */
		public Slot findItemOfType(String name)
		{
			for (Slot s : getAllSlots(false))
			{
				if (s.hasItem())
				{
					if (Tools.cmpString(s.item.getItemType().typeName, name))
					{
						return s;

					}
				}
			}
			return null;

		}

		/**
		 * First top-level slot whose item's type or one of its groups matches name.
		 */
		public Slot findItemGroupOrType(String name)
		{
			for (Slot s : getAllSlots(false))
			{
				if (s.hasItem())
				{
					if (s.item.getItemType().isMyGroupOrTypeIsThis(name))
					{
						return s;

					}
				}
			}
			return null;

		}

		/**
		 * Looks up the source by itemPermanentId; false when not found.
		 */
		public static boolean moveItemsToUnit(Unit fromInvUnit, Unit toInvUnit, String itemId, int amount, EItemAction event)
		{
			boolean ok = false;
			Slot temp = fromInvUnit.getInventory().findItem(itemId);
			if (temp != null)
			{
				ok = moveItemsToUnit(fromInvUnit, toInvUnit, temp, amount, event);
			}
			return ok;
		}

		/**
		 * For stackable types the first top-level slot of the same type in the target is used if
		 * the whole amount fits, otherwise the first free backpack slot. At least 1 unit is moved,
		 * and false is returned when no target slot exists.
		 */
		public static boolean moveItemsToUnit(Unit fromInvUnit, Unit toInvUnit, Slot fromInvSlot, float amount, EItemAction event)
		{
			boolean ok = false;

			Slot targetSlot = null;
			if (fromInvSlot.item.getItemType().isStackable())
			{
				targetSlot = (toInvUnit.getInventory().findItemOfType(fromInvSlot.item.getItemType().typeName));

				if (targetSlot != null && (targetSlot.getAmount() + amount > targetSlot.getStackableMaxSlotOrItem()))
				{
					targetSlot = null;
				}

			}
			if (targetSlot == null)
			{
				targetSlot = toInvUnit.getInventory().getBackPackFreeSlot();
			}

			if (targetSlot != null)
			{
				moveItemBetweenInventorySlots(fromInvUnit, fromInvSlot, toInvUnit, targetSlot, amount > 1 ? amount : 1, event);
				ok = true;
			}
			return ok;
		}

		/**
		 * Moving at least the whole stack into an empty slot moves the Item object itself, between
		 * the removal and arrival hooks. Otherwise the target gets a fresh Item of the same type
		 * plus the units, so condition and inner slots are not carried over; the arrival hook runs
		 * only when the target was empty, and a stacked target just plays the event sound.
		 */
		public static void moveItemBetweenInventorySlots(Unit fromInvUnit, Slot fromInvSlot, Unit toInvUnit, Slot toInvSlot, float qty, EItemAction event)
		{
			if (qty >= fromInvSlot.getAmount() && !toInvSlot.hasItem())
			{

				fromInvUnit.getInventory().OnBeforeItemRemovalFromSlot(fromInvUnit, fromInvSlot);

				fromInvSlot.switchWithSlot(toInvSlot);

				toInvUnit.getInventory().OnAfterItemArrivedToSlot(toInvUnit, toInvSlot, event);
			} else
			{

				// A qty above the source amount is cut to the whole-number part of that amount.
				float toAdd = (qty > fromInvSlot.getAmount()) ? ((int) fromInvSlot.getAmount()) : qty;
				ItemType type = fromInvSlot.item.getItemType();

				// A source amount at or below 0 is cleared through its removal hook.
				fromInvSlot.amount = fromInvSlot.getAmount() - qty;
				if (fromInvSlot.amount <= 0)
				{
					fromInvSlot.clearSlotSafe();
				}
				boolean itemCreated = false;
				if (!toInvSlot.hasItem())
				{
					itemCreated = true;
					toInvSlot.setItem(new Item(type.typeName));
					toInvSlot.amount = 0; // slotwasEmpty;
				}

				toInvSlot.addAmount(toAdd);

				if (itemCreated)
					toInvUnit.getInventory().OnAfterItemArrivedToSlot(toInvUnit, toInvSlot, event);
				else
					playSoundOnEvent(toInvSlot, type, event);

			}
		}

		/**
		 * Consumes an item whose effect lists effdef among getAddedAbilityButtonsEffIDs, matched
		 * by identity. A single match holding 1 is cleared; if the first match holds more, its
		 * effects are withdrawn, one unit removed and effects reapplied; otherwise the first match
		 * is cleared and the arrival hook reruns on the second.
		 */
		public void effectUsedConsumeItemIfNeeded(Const.EffectDef effdef)
		{
			Log.e("ITEM", "Consume item?" + effdef.effectNameString);

			ArrayList<Slot> slots = new ArrayList<>();
			// Searches backpack, equipment and inner slots of equipped items.
			for (Slot s : getAllSlots(true))
			{
				if (s.hasItem())
				{
					Item i = s.item;
					if (s.item.getItemType().getEffectDef() != null)
					{
						for (Integer eid : s.item.getItemType().getEffectDef().getAddedAbilityButtonsEffIDs())
						{
							if (EffectManager.getEffectDefSafe(eid) == effdef)
							{
								Log.e("ITEM", "can  consume this:" + i.getItemType().typeName);
								slots.add(s);

							}

						}

					}
				}

			}

			// slots must only define fully single item or multiple with amount 1 !
			if (slots.size() == 1 && slots.get(0).getAmount() == 1f)
			{
				slots.get(0).clearSlotSafe();
			} else if (slots.size() > 0)
			{

				if (slots.get(0).getAmount() > 1f)
				{

					// my multiple item
					Slot s = slots.get(0);

					// Wrapping the decrement in removal and arrival hooks refreshes the effect for
					// the remaining stack.
					OnBeforeItemRemovalFromSlot(owningUnit, s);
					s.decreaseItemsBy(1);
					OnAfterItemArrivedToSlot(owningUnit, s, EItemAction.REINIT);

				} else
				{
					slots.get(0).clearSlotSafe();

					if (slots.size() > 1)
					{
						// there is next
						OnAfterItemArrivedToSlot(owningUnit, slots.get(1), EItemAction.REINIT);

					}

				}

			}
		}

		/**
		 * Removes up to oneByOneRemove units from items matching groupOrTypes, taking from the
		 * backpack, then equipment, then, unless all, inner slots of equipped items, each through
		 * the removal hook. With all every item is emptied. Returns true once the target is
		 * reached or when anything was removed. Example: needing 5 with a backpack stack of 3
		 * removes 3, then 2 from the next match.
		 */
		public boolean removeFromItems(ArrayList<String> groupOrTypes, int oneByOneRemove, boolean all)
		{
			int totalRemoved = 0;
			if (all)
			{
				oneByOneRemove = Integer.MAX_VALUE;
			}

			for (Slot s : backpackFlat)
			{
				if (s.hasItem())
				{
					if (s.item.getItemType().isMyGroupOrTypeIsInThisList(groupOrTypes) || all)
					{
						// Only the still-missing count is requested, so a large stack is not
						// overdrawn.
						totalRemoved += s.decreaseItemsBy(oneByOneRemove - totalRemoved);
					}

				}

				if (totalRemoved >= oneByOneRemove)
				{
					return true;
				}

			}

	
			for (Slot s : slots)
			{
				if (s.hasItem())
				{
					if (s.item.getItemType().isMyGroupOrTypeIsInThisList(groupOrTypes) || all)
					{
						totalRemoved += s.decreaseItemsBy(oneByOneRemove - totalRemoved);
					}

				}

				if (totalRemoved >= oneByOneRemove)
				{
					return true;
				}

			}

			if (!all)
			{
				//inside items
				for (Slot s : slots)
				{
					if (s.hasItem())
					{
						if (s.item.hasSlots())
						{
							for (Slot ss : s.item.itemSlots)
							{
								if (ss.hasItem())
								{
									if (ss.item.getItemType().isMyGroupOrTypeIsInThisList(groupOrTypes) || all)
									{
										totalRemoved += ss.decreaseItemsBy(oneByOneRemove - totalRemoved);
									}

								}
								
								if (totalRemoved >= oneByOneRemove)
								{
									return true;
								}

							}
						}
					}
				}
			}

			return totalRemoved > 0;
		}

		public Slot addToBackPack(Item item, float qty, EItemAction event)
		{
			return addToBackPack(item, qty, false, event);
		}

		/**
		 * Non-stackable items, and capacity items that are not full, go in as one unit. Stackable
		 * ones first try any slot that can take the whole qty, including equipment and inner
		 * slots, where only a sound plays and no arrival hook runs. Otherwise the item goes into
		 * the first free backpack slot. Returns the slot used, or null when none is free.
		 */
		public Slot addToBackPack(Item item, float qty, boolean increaseBackpackIfNotEnoughSlot, EItemAction event)
		{

			Unit owner = this.owningUnit;

			Slot insertedInto = null;
			boolean hasStacked = false;
			if (!item.getItemType().isStackable() || !item.isStackableStackableNow())
			{
				qty = 1;
			} else
			{
				Slot stackSlot = getSlotICanBeStackedTo(item, qty, owner);
				if (stackSlot != null)
				{

					InventoryHandler.playSoundOnEvent(stackSlot, item.getItemType(), event);

					stackSlot.addAmount(qty);
					hasStacked = true;
					insertedInto = stackSlot;
				}
			}

			if (!hasStacked)
			{
				// The backpack grows by one slot only when full and requested, with
				// invBackpackSize kept in step with the list.
				if (!hasFreeSlotInBackpack() && increaseBackpackIfNotEnoughSlot)
				{
					this.invBackpackSize++;
					this.backpackFlat.add(new Slot(this.owningUnit, SLOT_TYPE_BACKPACK, false));
				}

				Slot intoSlot = addToBackpackNoStacking(item, qty, owner, event);
				return intoSlot;
			}

			return insertedInto;
		}

		/**
		 * First slot in getAllSlots(true, true) order holding the same type, with room for all of
		 * qty and able to stack now; null if none or if item is null.
		 */
		public Slot getSlotICanBeStackedTo(Item item, float qty, Unit owner)
		{
			Slot toRet = null;
			if (item != null)
			{
				if (item.getItemType().isStackable() && item.isStackableStackableNow())
				{
					for (Slot slot : owner.getInventory().getAllSlots(true, true))
					{
						if (slot.hasItem())
						{
							if (slot.item.sameAs(item))
							{
								if (slot.getAmount() + qty <= slot.getStackableMaxSlotOrItem())
								{
									if (slot.item.isStackableStackableNow())
									{
										toRet = slot;
										break;
									}
								}
							}
						}
					}
				}
			}
			return toRet;

		}

		/**
		 * Places this very Item object into the first free backpack slot of this inventory with
		 * the given amount, running owner's hooks; returns null and changes nothing when the
		 * backpack is full.
		 */
		private Slot addToBackpackNoStacking(Item item, float qty, Unit owner, EItemAction itemActionArrivedEvent)
		{
			Slot toSlot = getBackPackFreeSlot();

			if (toSlot != null)
			{
				owner.getInventory().OnBeforeItemArrivesIntoSlot(owner, item, toSlot.slotType);

				toSlot.setItem(item);
				toSlot.amount = qty;

				owner.getInventory().OnAfterItemArrivedToSlot(owner, toSlot, itemActionArrivedEvent);

			}

			return toSlot;
		}

		public boolean OnBeforeItemArrivesIntoSlot(Unit toUnit, Item itemArrives, String slotName)
		{

			return false;
		}

		/**
		 * Moves 1 unit, or half the stack rounded down, into a fresh full-condition item in a free
		 * backpack slot. Example: 7 splits into 3 new and 4 left; a stack of 1 halved gives 0 and
		 * nothing happens.
		 */
		public Slot splitToBackpack(Unit toUnit, Slot slot, boolean splitOnlyOne)
		{
			Slot newSlot = null;
			if (hasFreeSlotInBackpack())
			{
				int split = splitOnlyOne ? 1 : ((int) slot.getAmount()) / 2;
				if (split > 0)
				{
					Item b = new Item(slot.item.getItemType().typeName);
					newSlot = addToBackpackNoStacking(b, split, toUnit, EItemAction.SPLIT);
					if (newSlot != null)
					{
						slot.amount = slot.getAmount() - split;
					}

				}
			}
			return newSlot;
		}

		/**
		 * True when equipment slots exist.
		 */
		public boolean showPlayerSide()
		{
			return !(slots == null || slots.size() == 0);
		}

		/**
		 * First equipment slot whose item is IS_USED_FOR_ATTACK and whose type activates that
		 * slot; inner slots are not checked.
		 */
		public Slot getItemForAttack()
		{
			for (Slot s : slots)
			{
				if (s.hasItem())
				{
					if (s.item.getItemType().hasSpec(ItemType.EItemSpec.IS_USED_FOR_ATTACK) && s.item.getItemType().isActivatingSlot(s.slotType))
					{
						return s;
					}
				}
			}
			return null;
		}

		/**
		 * Finds ammo for the weapon in fromSlot: an active compatible item in equipment or inside
		 * an equipped item, then loose ammo in the backpack whose type activates no slots, so
		 * magazine-type ammo is not drawn from the backpack. Returns null when nothing fits.
		 */
		public Slot getItemAmmoToShoot(Slot fromSlot)
		{
			if (!fromSlot.hasItem())
			{
				return null;
			}

			ItemType fromType = fromSlot.item.getItemType();

			// 1. prefer main slot(s) ammo
			// 2. backpack

			for (Slot s : slots)
			{
				if (s.hasItem())
				{

					if (s.item.isInActivatingSlot(s) && isAmmoTypeGoodForWeaponType(s.item.getItemType(), fromType))
					{
						return s;
					} else
					{
						if (s.item.hasSlots())
						{
							// check subslots
							for (Slot sss : s.item.itemSlots)
							{
								if (sss.hasItem())
								{
									if (sss.item.isInActivatingSlot(sss) && isAmmoTypeGoodForWeaponType(sss.item.getItemType(), fromType))
									{
										return sss;
									}
								}
							}
						}
					}
				}
			}

			for (Slot s : backpackFlat)
			{
				if (s.hasItem())
				{
					// self loading gun
					if (!s.item.getItemType().hasActivatingSlot() && isAmmoTypeGoodForWeaponType(s.item.getItemType(), fromType))
					{
						return s;
					}

				}
			}
			return null;
		}

		/**
		 * Top-level slot whose item directly holds itemSlot, compared by identity; deeper nesting
		 * is not searched.
		 */
		public Slot getParentSlot(Slot itemSlot)
		{
			for (Slot s : slots)
			{
				if (s.hasItem() && s.item.hasSlots())
				{
					for (Slot ss : s.item.itemSlots)
					{
						if (ss == itemSlot)
						{
							return (s);
						}
					}
				}

			}

			for (Slot s : backpackFlat)
			{
				if (s.hasItem() && s.item.hasSlots())
				{
					for (Slot ss : s.item.itemSlots)
					{
						if (ss == itemSlot)
						{
							return (s);
						}
					}
				}

			}

			return null;
		}

		/**
		 * First backpack money slot holding at least reqMoney; money spread over slots or in
		 * equipment is not combined.
		 */
		public Slot getAvailableMoneySlot(float reqMoney)
		{

			for (Slot s : backpackFlat)
			{
				if (s.hasItem() && s.item.isMoney() && (s.amount >= reqMoney))
				{
					return s;
				}

			}

			return null;

		}

		/**
		 * Deducts from the first backpack money slot that covers the whole sum. Example: 50 owed
		 * with two slots of 30 returns false and nothing is paid.
		 */
		public boolean payThisMoney(float tookFromPlayer)
		{

			for (Slot s : backpackFlat)
			{
				if (s.hasItem() && s.item.isMoney() && (s.amount >= tookFromPlayer))
				{
					s.amount -= tookFromPlayer;
					return true;
				}

			}

			return false;
		}

		/**
		 * Adds to the first backpack money slot, else creates money: the map's money type, or
		 * failing that the last money type in LoadItems' list. Returns the slot, or null when no
		 * type or slot is available.
		 */
		public Slot gainThisMoney(float paymentToPlayer)
		{

			for (Slot s : backpackFlat)
			{
				if (s.hasItem() && s.item.isMoney())
				{
					s.amount += paymentToPlayer;
					InventoryHandler.playSoundOnEvent(s, s.item.getItemType(), EItemAction.SELL);
					return s;
				}

			}

			// inventory has not money slot, create new money item
			ItemType it = this.owningUnit.map.findItemMoneyTypeOnMap();
			if (it == null)
			{
				ArrayList<ItemType> all = LoadItems.getItemTypesAsList();
				for (ItemType t : all)
				{
					if (t.isMoney())
					{
						it = t;
					}
				}
			}

			if (it != null)
			{
				Slot slot = this.addToBackPack(new Item(it.typeName), paymentToPlayer, EItemAction.SELL);
				if (slot != null)
				{
					return slot;
				}
			}

			return null;

		}

		/**
		 * Price this shop pays for item: the sell price of the shop's own item of that type if
		 * present; otherwise, if the shop holds anything of the item's first group, shopBasePrice
		 * × 0.3 scaled by the offered item's condition; else -1. Example: base 10, condition 50
		 * and a group match give 1.5.
		 */
		public float getUnitPriceInShop(Item item)
		{
			for (Slot s : backpackFlat)
			{
				if (s.hasItem() && s.item.sameAs(item))
				{
					return s.item.getItemPriceSell();
				}

			}

			{
				if (item.getItemType().itemGroups != null)
				{
					String groupName = (item.getItemType().itemGroups.get(0));

					for (Slot s : backpackFlat)
					{
						ArrayList<String> list = new ArrayList<String>();
						list.add(groupName);

						if (s.hasItem() && s.item.getItemType().isMyGroupOrTypeIsInThisList(list))
						{
							return item.countConditionOrCapacity(item.getItemType().shopBasePrice * SHOP_BUY_FROM_HERO_LOW_PRICE_PERCENT);
						}

					}

				}

			}
			return -1;
		}

		/**
		 * First selected slot across the backpack, equipment and inner slots of equipped items.
		 */
		public Slot getSelectedSlot()
		{
			for (Slot s : this.getAllSlots(true))
			{
				if (s.isSelected)
				{
					return s;
				}

			}
			return null;
		}

		/**
		 * Selects s and clears every other selection in that range; null clears all.
		 */
		public void setSelectedSlot(Slot s)
		{

			for (Slot current : this.getAllSlots(true))
			{
				if (current == s)
				{
					current.isSelected = true;
				} else
				{
					if (current.isSelected)
					{
						current.isSelected = false;
					}
				}

			}

		}

	}

	/**
	 * ITEM_NO_JUMP_BACK when the drop used up the source, ITEM_JUMPS_BACK when the dragged item
	 * returns, ITEM_SWITCH when the caller should swap the two slots.
	 */
	public enum EDraggedItemEndState
	{
		ITEM_NO_JUMP_BACK, ITEM_JUMPS_BACK, ITEM_SWITCH
	}

	/**
	 * Outcome of a drop, with flags asking the caller to refresh unit stats or every slot.
	 */
	public static class DragActionResult
	{
		public EDraggedItemEndState state;
		public boolean needUnitStatsRefresh;
		public boolean needAllSlotsRefresh;

		/**
		 * needAllSlotsRefresh keeps its default false.
		 */
		public DragActionResult(EDraggedItemEndState state)
		{
			this.state = state;
			this.needUnitStatsRefresh = false;
		}

		public DragActionResult(EDraggedItemEndState state, boolean needUnitStatsRefresh, boolean needAllSlotsRefresh)
		{
			this.state = state;
			this.needUnitStatsRefresh = needUnitStatsRefresh;
			this.needAllSlotsRefresh = needAllSlotsRefresh;
		}

	}

	/**
	 * Resolves a drop of fromInvSlot on toSlot. Handlers run in order and the first non-null
	 * result wins: mending, capacity refill, loading into inner slots, stacking, crafting; each
	 * changes slots itself. ITEM_SWITCH is only returned, and the swap is left to the caller.
	 */
	public static DragActionResult itemDraggedToAnotherSlot(Inventory inv, InventoryHandler.Slot fromInvSlot, InventoryHandler.Slot toSlot)
	{
		if (fromInvSlot == null || !fromInvSlot.hasItem())
		{
			return new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK);
		} else
		{

			if (fromInvSlot == toSlot)
			{
				return new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK);
			}

			boolean canSwitch = true;

			// A switch needs the dragged item to fit the target and, if the target is occupied,
			// its item to fit the source slot type.
			canSwitch = (fromInvSlot.item.getItemType().isFittingSlot(toSlot.slotType)//
					&& ((!toSlot.hasItem()) || toSlot.item.getItemType().isFittingSlot(fromInvSlot.slotType)));

			// start mend item
			if (fromInvSlot.item.canMendThis(toSlot.item))
			{
				Log.e("ITEM", "mendable?o:" + toSlot.item.typeName);
				if (fromInvSlot.item.doMendThis(toSlot.item, fromInvSlot))
				{
					return new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK);

				} else
				{
					if (canSwitch)
					{
						return new DragActionResult(EDraggedItemEndState.ITEM_SWITCH);
					} else
					{
						return new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK);
					}
				}
			}
			// end mend item

			DragActionResult byCapacity = itemDraggerFillCapacity(fromInvSlot, toSlot);
			if (byCapacity != null)
			{
				return byCapacity;
			}

			DragActionResult byLoading = itemDraggedLoadGunCase(inv, fromInvSlot, toSlot);
			if (byLoading != null)
			{
				return byLoading;
			}

			DragActionResult byStacking = itemDraggedStackableCase(inv, fromInvSlot, toSlot);
			if (byStacking != null)
			{
				return byStacking;
			}

			DragActionResult byCrafting = itemDraggedCrafting(inv, fromInvSlot, toSlot);

			if (byCrafting != null)
			{
				return byCrafting;
			}

			// item has changed, or amount has changed, so items/slots switch
			if (canSwitch)
			{

				// Only sound selection; the result below depends on canSwitch alone.
				ItemType it = fromInvSlot.item.getItemType();
				if (it.isAmmo() && it.isActivatingSlot(toSlot.slotType) && !toSlot.isBackpack())
				{
					it.playSoundDefaultForSlotArrivingBAD();
				} else if (!it.isAmmo() && !it.isWeaponUsingAmmo() && !it.isConsumable() && it.isActivatingSlot(toSlot.slotType) && !toSlot.isBackpack())
				{
					it.playSoundDefaultForSlotArrivingBAD();
				} else
				{
					playSoundArrivedToSlotBAD(it);
				}

			}

			if (canSwitch)
			{
				return new DragActionResult(EDraggedItemEndState.ITEM_SWITCH);
			} else
			{
				return new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK);
			}
		}
	}

	/**
	 * Crafting needs an occupied target of another type holding exactly one item, an owning unit
	 * that is not a shop, and a recipe for the dragged type on the target's type.
	 */
	private static DragActionResult itemDraggedCrafting(Inventory inv, InventoryHandler.Slot fromInvSlot, InventoryHandler.Slot toSlot)
	{

		// inventory restrictions
		if (toSlot.hasItem() && !fromInvSlot.item.sameAs(toSlot.item) && toSlot.getAmount() == 1 && inv.owningUnit != null
				&& !inv.owningUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INV_SHOP))
		{

			ItemType i1 = fromInvSlot.item.getItemType();
			ItemType i2 = null;

			i2 = toSlot.item.getItemType();
			{
				ItemType.FittingCraftability cr = null;

				// craft
				cr = i1.getCraftableItemType(i2, fromInvSlot.getAmount());

				if (cr != null)
				{

					EItemAction eventToCall = EItemAction.CRAFT;
					// A tool is worn or loses one unit of capacity and jumps back; when it has its
					// own USE sound the later CRAFT sound is muted.
					if (cr.fromItemOnlyUsedNotConsumed)
					{
						// from tool

						if (fromInvSlot.item.getItemType().playSoundByType(ItemType.ESoundTypeMarker.USE))
						{
							eventToCall = EItemAction.MUTE;
						}

						if (fromInvSlot.item.getItemType().isWearingSpec())
						{
							InventoryHandler.doWearItem(fromInvSlot);
						} else if (fromInvSlot.item.isWearIsCapacity())
						{
							InventoryHandler.doConsumeItemCapacity(fromInvSlot);
						}
					} else
					{

						// from source item can be consumed
						InventoryHandler.playSoundCraftingBAD(fromInvSlot.item.getItemType(), toSlot.item.getItemType(), null);

						// A consumed source loses getAmountToUse units, and a stack holding
						// exactly that many is cleared. Example: 5 stones with a 3-stone recipe
						// leave 2.
						if (fromInvSlot.getAmount() == cr.getAmountToUse())
						{
							inv.owningUnit.getInventory().OnBeforeItemRemovalFromSlot(inv.owningUnit, fromInvSlot);

							fromInvSlot.clearSlotSafe();
						} else
						{
							fromInvSlot.addAmountSafe(cr.getAmountToUse() * -1f);
						}

					}

					// The target's effects are withdrawn before it becomes a single product item,
					// whose arrival hook plays the craft sound.
					inv.owningUnit.getInventory().OnBeforeItemRemovalFromSlot(inv.owningUnit, toSlot);

					toSlot.clearSlot();
					toSlot.setItem(new Item(cr.itemTypeOwnsThisCraftDef), 1);
					inv.owningUnit.getInventory().OnAfterItemArrivedToSlot(inv.owningUnit, toSlot, eventToCall);

					if (!cr.fromItemOnlyUsedNotConsumed)
					{
						return new DragActionResult(EDraggedItemEndState.ITEM_NO_JUMP_BACK);
					} else
					{
						return new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK);
					}

				}

			}

		}

		return null;
	}

	/**
	 * Stacks the dragged items onto toSlot. An empty target qualifies only when the stack is
	 * larger than the target's limit, so part moves and the rest stays; an occupied target must
	 * hold a mergeable item. A stack that does not fit an occupied smaller slot blocks the drop;
	 * otherwise null lets later handlers decide.
	 */
	private static DragActionResult itemDraggedStackableCase(Inventory inv, InventoryHandler.Slot fromInvSlot, InventoryHandler.Slot toSlot)
	{
		boolean canStackEmptySpot = (!toSlot.hasItem() && fromInvSlot.item.getItemType().isStackable()
				&& fromInvSlot.item.getItemType().isFittingSlot(toSlot.slotType) && fromInvSlot.getAmount() > 1
				&& (toSlot.getStackableMaxSlotOrItem() < fromInvSlot.getAmount()));

		boolean canStackSwap = (toSlot.hasItem() && fromInvSlot.item.isMergeable(toSlot.item));

		if (!canStackEmptySpot && !canStackSwap)
		{

			if (toSlot.hasItem() && toSlot.getStackableMaxSlot() < fromInvSlot.getAmount())
			{
				// cant replace items right way, if target amount is smaller than source amount!
				return new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK);
			}
		}

		if (canStackEmptySpot || canStackSwap)
		{

			// Moves what fits, min(room left, source amount). Example: 12 arrows onto an empty
			// slot limited to 5 move 5 and leave 7.
			float qtyToReduceSelected = Math.min(toSlot.getStackableMaxSlotOrItem() - toSlot.getAmount(), fromInvSlot.getAmount());

			if (qtyToReduceSelected > 0)
			{
				boolean createdNewItem = false;
				if (toSlot.hasItem())
				{
					// An existing stack only plays a refill sound; no arrival hook runs for it.
					playSoundOnEvent(toSlot, fromInvSlot.item.getItemType(), EItemAction.REFILL_AMOUNT);
					toSlot.addAmount(qtyToReduceSelected);
					Log.e("ITEM", "added TO amount:" + qtyToReduceSelected + " after:" + toSlot.getAmount());
				} else
				{
					// add new item event
					Item i = new Item(fromInvSlot.item.getItemType().typeName);
					toSlot.setItem(i, qtyToReduceSelected);
					createdNewItem = true;
					i.getItemType().playSoundDefaultForSlotArrivingBAD();
					Log.e("ITEM", "added NEW TO:" + qtyToReduceSelected + " after:" + toSlot.getAmount());
				}

				if (qtyToReduceSelected == fromInvSlot.getAmount())
				{
					fromInvSlot.clearSlotSafe();
					Log.e("ITEM", "clearing old slot");
				} else
				{
					fromInvSlot.addAmountSafe(qtyToReduceSelected * -1f);
					Log.e("ITEM", "reducing FROM slot by: " + qtyToReduceSelected + " after:" + fromInvSlot.getAmount());
				}

				Log.e("ITEM", "(merge)amount changed to:" + toSlot.getAmount());

				if (!fromInvSlot.hasItem())
				{
					return new DragActionResult(EDraggedItemEndState.ITEM_NO_JUMP_BACK);
				}

				if (createdNewItem)
				{
					inv.OnAfterItemArrivedToSlot(inv.owningUnit, toSlot, EItemAction.MOVE);
				}

				// The source kept a remainder, so it returns to its slot and unit stats are
				// refreshed.
				return new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK, true, false);

			}

			return new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK);

		}

		return null;

	}

	/**
	 * Handles a drop onto an item with inner slots, such as a magazine onto a gun. For each inner
	 * slot the dragged item fits, or whose item it can refill, it tries capacity refill, then
	 * stacking, then placing the whole stack into the empty inner slot.
	 */
	private static DragActionResult itemDraggedLoadGunCase(Inventory inv, InventoryHandler.Slot fromInvSlot, InventoryHandler.Slot toSlot)
	{
		// part that handles drop in items-inside-item.

		if (toSlot.hasItem())
		{
			// Brings the target's inner slots in line with its type first, so an item gains any
			// slots its type lists but it lacks.
			toSlot.item.reInitInnerSlots(toSlot.owningUnit);
		}

		if (toSlot.hasItem() && !fromInvSlot.item.sameAs(toSlot.item) && toSlot.getAmount() == 1)
		{

			boolean hasSlots = toSlot.item.hasSlots();

			if (hasSlots)
			{
				ItemType magType = fromInvSlot.item.getItemType();

				// apply mag drop in slots
				for (Slot slot : toSlot.item.itemSlots)
				{
					boolean oneSlotSystem = fromInvSlot.item.getItemType().isFittingSlot(slot.slotType);

					boolean dynamicSlots = (slot.hasItem()) // single fill system, e.g. revolver
							&& isTypeAmountFillableToThatType(fromInvSlot.item.getItemType(), slot.item.getItemType());

					if (oneSlotSystem || dynamicSlots)
					{

						// Each attempt returns as soon as it acts, so only the first suitable
						// inner slot is used.
						DragActionResult augResult = itemDraggerFillCapacity(fromInvSlot, slot);
						if (augResult != null)
						{
							magType.playSoundDefaultBAD();

							return augResult;
						}

						DragActionResult stackResult = itemDraggedStackableCase(inv, fromInvSlot, slot);
						if (stackResult != null)
						{
							magType.playSoundDefaultBAD();

							return stackResult;
						}
						if (!slot.hasItem())
						{
							// The same Item object moves with its amount; the source is then
							// cleared through its removal hook, and the arrival hook applies the
							// item's effects from its new place.
							slot.setItem(fromInvSlot.item, fromInvSlot.getAmount());

							fromInvSlot.clearSlotSafe();
							EItemAction engageEvent = EItemAction.ACT_OR_AMMO_TO_GUN;

							inv.owningUnit.getInventory().OnAfterItemArrivedToSlot(inv.owningUnit, slot, EItemAction.MOVE);

							magType.playSoundDefaultBAD();

							return (new DragActionResult(EDraggedItemEndState.ITEM_NO_JUMP_BACK, true, true));

						}
					}
				}

			}
		}
		return null;
	}

	/**
	 * Loose, non-capacity ammo can fill a capacity item whose last group equals the ammo's last
	 * group.
	 */
	public static boolean isTypeAmountFillableToThatType(ItemType fromype, ItemType toType)
	{
		return (toType.isWearIsCapacity() && !fromype.isWearIsCapacity() && fromype.isAmmo()
				&& (fromype.isMyLASTGroupOrTypeInThisListLASTItem(toType.itemGroups)));

	}

	/**
	 * Both are capacity items sharing their last group, so one can refill or replace the other.
	 */
	public static boolean isTypeCapacityFillableLoadableReplacementEquivalentToThatType(ItemType itemType, ItemType targetSlotItemType)
	{
		return (targetSlotItemType.isWearIsCapacity() && itemType.isWearIsCapacity() && (itemType
				.isMyLASTGroupOrTypeInThisListLASTItem(targetSlotItemType.itemGroups)));
	}

	/**
	 * Either relation, in either direction.
	 */
	public static boolean isTypeFillableLoadableReplacementEquivalentAnyWays(ItemType t1, ItemType t2)
	{
		return (isTypeCapacityFillableLoadableReplacementEquivalentToThatType(t1, t2)
				|| isTypeCapacityFillableLoadableReplacementEquivalentToThatType(t2, t1))

				|| (isTypeAmountFillableToThatType(t2, t1) || isTypeAmountFillableToThatType(t1, t2));
	}

	/**
	 * Refills toSlot's capacity item from the dragged one: a single capacity item passes capacity
	 * units, loose ammo passes its amount. The two branches exclude each other, as one needs a
	 * capacity source and the other a non-capacity one. Returns null when neither applies or the
	 * target is full.
	 */
	private static DragActionResult itemDraggerFillCapacity(InventoryHandler.Slot itemSlot, InventoryHandler.Slot toSlot)
	{

		DragActionResult retResult = null;
		if (toSlot.hasItem() && isTypeCapacityFillableLoadableReplacementEquivalentToThatType(itemSlot.item.getItemType(), toSlot.item.getItemType())
				&& !toSlot.item.isFullCapacity() && itemSlot.getAmount() == 1)
		{

			playSoundOnEvent(toSlot, itemSlot.item.getItemType(), EItemAction.REFILL_CAPACITY);

			toSlot.item.fillMyCapacityFrom(itemSlot);
			if (!itemSlot.hasItem())
			{
				retResult = new DragActionResult(EDraggedItemEndState.ITEM_NO_JUMP_BACK);
			} else
			{
				retResult = new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK);
			}
		}

		if (toSlot.hasItem() && (isTypeAmountFillableToThatType(itemSlot.item.getItemType(),
				toSlot.item.getItemType())) && !toSlot.item.isFullCapacity())
		{

			playSoundOnEvent(toSlot, itemSlot.item.getItemType(), EItemAction.REFILL_CAPACITY_FROM_STANDALONE);

			toSlot.item.fillMyCapacityFromAmount(itemSlot);
			if (!itemSlot.hasItem())
			{
				retResult = new DragActionResult(EDraggedItemEndState.ITEM_NO_JUMP_BACK);
			} else
			{
				retResult = new DragActionResult(EDraggedItemEndState.ITEM_JUMPS_BACK);
			}
		}

		return retResult;

	}

	/**
	 * Event handed to the hooks and to playSoundOnEvent; MOVE_SWITCH_TARGET, REINIT, TRIGGER and
	 * MUTE have no sound branch there.
	 */
	public static enum EItemAction
	{
		CRAFT, SPLIT, MOVE, MOVE_SWITCH_TARGET, ACT_OR_AMMO_TO_GUN, REINIT, ADD, LOOT, TRIGGER, PURCHASE, SELL, PASS,
		REFILL_AMOUNT, REFILL_CAPACITY, REFILL_CAPACITY_FROM_STANDALONE,
		MEND,
		MUTE
	};

	/**
	 * Share of base price a shop pays for an item it matches only by group.
	 */
	public static float SHOP_BUY_FROM_HERO_LOW_PRICE_PERCENT = 0.3f;
	/**
	 * Share of base price paid when the hero sells.
	 */
	public static float SHOP_BUY_FROM_HERO_NORMAL_PRICE_PERCENT = 0.7f;
	/**
	 * Share of base price charged when the hero buys.
	 */
	public static float SHOP_SELL_TO_HERO_NORMAL_PRICE_PERCENT = 1.1f;

	/**
	 * Applies trigger wear to every active item over backpack, equipment and inner slots of
	 * equipped items: IS_WEARING_ON_ATTACK on ON_DAMAGES, IS_WEARING_ON_DAMAGED on ON_DAMAGED,
	 * IS_WEARING_ON_MOVE on ON_MOVED. On ON_DAMAGES each active ammo-using weapon also spends
	 * ammo. The loop runs over a new list, so clearing a worn-out slot does not disturb it.
	 */
	public static void runItemWearingOnTrigger(Unit unit, Const.EEffectTriggers triggererAction, int amountDamage)
	{
		if (unit != null && unit.hasInventory() && unit.getInventory().slots != null)
		{
			for (Slot s : unit.getInventory().getAllSlots(true))
			{
				if (s.hasItem())
				{

					if (s.item.getItemType().isWearingSpec() && s.item.isInActivatingSlot(s))
					{

						boolean isWearignSpecOk = false;

						boolean itemHasWearingSpecToDo = s.item.getItemType().hasSpec(ItemType.EItemSpec.IS_WEARING_ON_ATTACK) && triggererAction == Const.EEffectTriggers.ON_DAMAGES;
						isWearignSpecOk = isWearignSpecOk || itemHasWearingSpecToDo;

						itemHasWearingSpecToDo = s.item.getItemType().hasSpec(ItemType.EItemSpec.IS_WEARING_ON_DAMAGED) && triggererAction == Const.EEffectTriggers.ON_DAMAGED;
						isWearignSpecOk = isWearignSpecOk || itemHasWearingSpecToDo;

						itemHasWearingSpecToDo = s.item.getItemType().hasSpec(ItemType.EItemSpec.IS_WEARING_ON_MOVE) && triggererAction == Const.EEffectTriggers.ON_MOVED;
						isWearignSpecOk = isWearignSpecOk || itemHasWearingSpecToDo;

						if (isWearignSpecOk)
						{
							doWearItem(s);
						}
					}

					// hasItem is checked again because wearing may have just cleared the slot.
					if (s.hasItem() && s.item.isInActivatingSlot(s) && (triggererAction == Const.EEffectTriggers.ON_DAMAGES) && (s.item.getItemType().isWeaponUsingAmmo()))
					{
						consumeAmmo(unit, s);

					}

				}

			}

		}

	}

	/**
	 * Spends one round from the ammo found by getItemAmmoToShoot: one capacity unit from a
	 * magazine, or one item from loose ammo.
	 */
	private static void consumeAmmo(Unit unit, Slot slotWithWeaponUsingAmmo)
	{
		Slot ammoSlot = unit.getInventory().getItemAmmoToShoot(slotWithWeaponUsingAmmo);

		if (ammoSlot != null && ammoSlot.hasItem())
		{
			{
				if (ammoSlot.item.isWearIsCapacity())
				{
					ammoSlot.consumeCapacity();

				} else if (ammoSlot.getAmount() > 0)
				{
					ammoSlot.decreaseOneItem();
				}
			}
		}
	}

	/**
	 * Subtracts wearBy from condition and removes the item through the removal hook at 0 or below;
	 * capacity items are left alone. Example: condition 100 with wearBy 15 becomes 85.
	 */
	private static void doWearItem(Slot wearedItemSlot)
	{
		if (!wearedItemSlot.item.isWearIsCapacity())
		{
			// wear system
			wearedItemSlot.item.condition = (wearedItemSlot.item.getCondition() - wearedItemSlot.item.getItemType().getWearBy());
			Log.e("ITEM", "condition(wear) changed to:" + wearedItemSlot.item.condition);

			if (wearedItemSlot.item.isNeedClearSlotAsCapacityZero())
			{
				wearedItemSlot.clearSlotSafe();
			}
		}

	}

	/**
	 * Spends one capacity unit; an emptied capacity item is not removed.
	 */
	private static void doConsumeItemCapacity(Slot consumedItemSlot)
	{
		if (consumedItemSlot.item.isWearIsCapacity())
		{

			consumedItemSlot.item.consumeCapacityBy(1);
			Log.e("ITEM", "capacity changed to:" + consumedItemSlot.item.getCapacity());

			if (consumedItemSlot.item.isNeedClearSlotAsCapacityZero())
			{
				consumedItemSlot.clearSlotSafe();
			}
		}

	}

	/**
	 * Central entry for item sounds. Call this from anywhere when an item action happens.
	 * 
	 * @param slot
	 *            The slot involved
	 * @param type
	 *            The item type (never null)
	 * @param event
	 *            The action/event that occurred
	 */
	public static void playSoundOnEvent(Slot slot, ItemType type, EItemAction event)
	{

		Log.e("SOUND", "EVENT received, itemType:" + type.typeName + " action:" + event);

		if (event == EItemAction.CRAFT)
		{
			playSoundCrafting(null, null, type);

		} else if (event == EItemAction.ACT_OR_AMMO_TO_GUN)
		{
			// LOAD is preferred; if the type has none, ACT, and failing that the default arrive
			// sound.
			if (!type.playSoundByType(ItemType.ESoundTypeMarker.LOAD))
			{
				type.playSoundByType(ItemType.ESoundTypeMarker.ACT, true);
			}

		} else if (event == EItemAction.PURCHASE || event == EItemAction.SELL)
		{
			playSoundPurchase();

		} else if (event == EItemAction.LOOT)
		{
			playSoundPickup();
		} else if (event == EItemAction.SPLIT)
		{
			playSoundArrivedToSlot(type);

		} else if (event == EItemAction.ADD || event == EItemAction.PASS)
		{
			playSoundArrivedToSlot(type);

		} else if (event == EItemAction.MEND)
		{
			type.playSoundByType(ItemType.ESoundTypeMarker.USE, true);

		} else if (event == EItemAction.MOVE || event == EItemAction.REFILL_AMOUNT || event == EItemAction.REFILL_CAPACITY || event == EItemAction.REFILL_CAPACITY_FROM_STANDALONE)
		{
			playSoundOnEventSubSmart(slot, type);

		}
	}

	/**
	 * Ammo going into a non-backpack slot it activates sounds LOAD; other equipment that is not
	 * ammo, an ammo weapon or consumable sounds ACT in such a slot; both fall back to the default
	 * arrive sound, which also covers every other case.
	 */
	public static void playSoundOnEventSubSmart(Slot slot, ItemType type)
	{
		if (type.isAmmo() && type.isActivatingSlot(slot.slotType) && !slot.isBackpack())
		{
			type.playSoundByType(ItemType.ESoundTypeMarker.LOAD, true);

		} else if (!type.isAmmo() && !type.isWeaponUsingAmmo() && !type.isConsumable() && type.isActivatingSlot(slot.slotType) && !slot.isBackpack())
		{
			type.playSoundByType(ItemType.ESoundTypeMarker.ACT, true);

		} else
		{
			playSoundArrivedToSlot(type);
		}
	}

	/**
	 * Ammo matches when it is IS_AMMO and its type or a group appears in the weapon's itemGroups.
	 * If the ammo itself goes into slots and the weapon has an ammo slot, it must also activate
	 * one of the weapon's inner slot types.
	 */
	public static boolean isAmmoTypeGoodForWeaponType(ItemType ammoType, ItemType needAmmoTypeName)
	{
		boolean ret = false;
		ret = ammoType.isAmmo() && ammoType.isMyGroupOrTypeIsInThisList(needAmmoTypeName.itemGroups);

		if (ret && ammoType.hasActivatingSlot() && needAmmoTypeName.hasAmmoSlot())
		{
			ret = false;
			for (String ammoSlotName : needAmmoTypeName.slotsInside)
			{
				if (ammoType.isActivatingSlot(Slot.getSlotRealType(ammoSlotName)))
				{
					return true;
				}
			}
		}

		return ret;

	}

	/**
	 * Default sound for an item arriving to a slot.
	 */
	public static void playSoundArrivedToSlot(ItemType type)
	{
		Integer msgID = getSoundForSystemSound(Defines.SOUND_PACK_DEFAULT_ARRIVE_TO_SLOT);
		Sounds.playSoundFromList(ZTSApplication.getContext(), msgID, true);
	}

	/**
	 * Default crafting sound.
	 */
	public static void playSoundCrafting(ItemType fromTypeMaybe, ItemType toItem, ItemType consumedItem)
	{
		Integer msgID = getSoundForSystemSound(Defines.SOUND_PACK_DEFAULT_CRAFTING);
		Sounds.playSoundFromList(ZTSApplication.getContext(), msgID, true);
	}

	/**
	 * Null for an empty pack id, otherwise the translated id, which is -1 when the pack is not
	 * found.
	 */
	public static Integer getSoundForSystemSound(String packIDManual)
	{
		Integer msgID = null;
		if (!Tools.isStrEmpty(packIDManual))
		{
			msgID = LoadSounds.translateSoundPackIDString(packIDManual);

		}
		return msgID;
	}

	/**
	 * Plays the item type's EMPTY sound, or the default empty gun sound if it has none.
	 */
	public static void playSoundEmptyMag(ItemType type)
	{
		Integer msgID = type.getSoundByType(ItemType.ESoundTypeMarker.EMPTY);
		if (msgID == null)
		{
			msgID = getSoundForSystemSound(Defines.SOUND_PACK_DEFAULT_EMPTY_GUN);
		}
		Sounds.playSoundFromList(ZTSApplication.getContext(), msgID, true);
	}

	/**
	 * Placeholder for a custom arrive-to-slot sound; does nothing.
	 */
	public static void playSoundArrivedToSlotBAD(ItemType type)
	{
	}

	/**
	 * Placeholder for a custom crafting sound; does nothing.
	 */
	public static void playSoundCraftingBAD(ItemType fromTypeMaybe, ItemType toItem, ItemType consumedItem)
	{
	}

	/**
	 * Default pickup sound.
	 */
	public static void playSoundPickup()
	{
		Integer msgID = getSoundForSystemSound(Defines.SOUND_PACK_DEFAULT_PICKUP);
		Sounds.playSoundFromList(ZTSApplication.getContext(), msgID, true);
	}

	/**
	 * Placeholder for a custom pickup sound; does nothing.
	 */
	public static void playSoundPickupBAD()
	{
	}

	/**
	 * Default purchase sound.
	 */
	public static void playSoundPurchase()
	{
		Integer msgID = getSoundForSystemSound(Defines.SOUND_PACK_DEFAULT_PURCHASE);
		Sounds.playSoundFromList(ZTSApplication.getContext(), msgID, true);
	}

	/**
	 * Default trash sound.
	 */
	public static void playSoundTrash()
	{
		Integer msgID = getSoundForSystemSound(Defines.SOUND_PACK_DEFAULT_TRASH);
		Sounds.playSoundFromList(ZTSApplication.getContext(), msgID, true);
	}

	/**
	 * Placeholder for a custom purchase sound; does nothing.
	 */
	public static void playSoundPurchaseBAD()
	{
	}

}
