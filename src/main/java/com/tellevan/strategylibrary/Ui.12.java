package com.tellevan.strategylibrary;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import com.tellevan.strategylibrary.gui.animations.AnimAny;
import com.tellevan.strategylibrary.trash.TiledTextureRegionX;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.color.Color;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {

	public static boolean IS_DEBUG_MINIMAL_TEXTURE_LOAD=false;

	public static class TextureHolder {
		String imgName;
		Map<Defines.EColors, TiledTextureRegion> txMap;

		public TextureHolder(AssetManager assetManager, TextureManager textureManager, String imageName, int uiColums) {
			imgName = imageName;
			txMap = new HashMap<>();
			// With the debug flag set, txMap stays empty and get returns null for every color.
			if (IS_DEBUG_MINIMAL_TEXTURE_LOAD) return;
			Bitmap bmp;
			try {
				bmp = BitmapFactory.decodeStream(new BufferedInputStream(assetManager.open(Defines.basePath + imgName)));
			} catch (IOException e) {
				// The IOException is rethrown unchecked with the full asset path, so a missing
				// image stops construction.
				throw new RuntimeException("Image resource not found:" + Defines.basePath + imgName);
			}
			for (Defines.EColors color : Defines.getPlayerColors(true)) {
				Bitmap dynamic = Defines.toColoredBitmap(bmp, color);
				// The column count comes from integer division, so Math.round changes nothing. A
				// 320x64 strip gives 5 columns. The first computed value is reused for every
				// remaining color.
				if (uiColums == 0) uiColums = Math.round(dynamic.getWidth() / dynamic.getHeight());
				TiledTextureRegion tx = PreparedTextures.getTiledTextureRegion(null, textureManager, imageName, uiColums, dynamic, null, "UNITS_" + color, null);
				txMap.put(color, tx);
			}
		}

		public TiledTextureRegion get(Defines.EColors color) {
			return txMap.get(color);
		}

		public TiledTextureRegionX getX(Defines.EColors color) {
			return new TiledTextureRegionX(get(color));
		}

	}

	public static class UiUnit implements Unit.IUiUnitReference {

		public static class UiDefinition {
			public UiVisual[] visuals;
			/**
			 * The tag is trimmed and prefixed with animTag when missing, so the same entry is
			 * found again by contains. For animTag "walk" and name "a,b", the stored entry is
			 * "walk,a,b". An empty name or the bare tag removes the entry.
			 */
			public void setAnimTagsForCase(String animTag, String animTagName) {
				if (animTagName == null) animTagName = "";
				else animTagName = animTagName.trim();
				if ((!animTagName.isEmpty()) && (!animTagName.contains(animTag))) animTagName = animTag + "," + animTagName;
				boolean removeSuggested = (animTagName.isEmpty())
						|| (animTagName.equals(animTag));
				if (animationDefs == null) animationDefs = new ArrayList<>();
				for (int k2 = 0; k2 < animationDefs.size(); k2++) {
					String animTagNames = animationDefs.get(k2);
					// Only the first entry containing animTag is replaced or removed. Matching is
					// by substring, not exact tag.
					if (animTagNames.contains(animTag)) {
						if (removeSuggested) {
							animationDefs.remove(k2);
						} else {
							animationDefs.set(k2, animTagName);
						}
						return;
					}
				}
				// A removal request with no matching entry leaves the list unchanged.
				if (!removeSuggested) animationDefs.add(animTagName);
			}
			public String getAnimTagsForCase(String animTag, boolean allowEmpty) {
				return AnimAny.getAnimTagsOfCase(animTag, allowEmpty, animationDefs);
			}
			public ArrayList<String> animationDefs;

			public boolean hasAutoJoinWallLikeSetting() {
				if (visuals != null && visuals.length > 0)
					for (UiVisual visual : visuals) {
						if (visual.isTypeJoinerType()) return true;
					}
				return false;
			}
			public boolean isSimilarAtJoin(int ownID, int otherID) {
				// An ID always joins with itself. A null similarAtJoinID means only identical IDs
				// join.
				if (ownID == otherID) return true;
				if (similarAtJoinID != null)
					for (int similarID : similarAtJoinID) {
						if (similarID == otherID) return true;
					}
				return false;
			}
			/**
			 * Throws if no visual has type DEFAULT; the caller's message is appended to help
			 * locate the definition.
			 */
			public UiVisual getDefaultVisual(String calculationErrorMessage) {
				for (UiVisual viz: visuals) {
					if (viz.type == EUiVisualType.DEFAULT) return viz;
				}
				throw new RuntimeException("No default visual defined!:"+calculationErrorMessage);
			}
			public Unit.EFacingDirection imageFacingDirection;

			public String[] similarAtJoin;
			public int[] similarAtJoinID;

			public String trnMoveDecorSpriteID = "";
			public String trnDecorMoveSpriteID = "";
			public String trnDecorAttackSpriteID = "";
			public String trnDecorMendSpriteID = "";
			public String trnDecorSpellcastSpriteID = "";
			public int decorMoveSpriteID = 0;
			public int decorAttackSpriteID = 0;
			public int decorMendSpriteID = 0;
			public int decorSpellcastSpriteID = 0;

			public UiDefinition build() {
				return this;
			}

			public static class UiVisual {

				public static String LT="LT";
				public static String UP="UP";
				public static String RT="RT";
				public static String DN="DN";
				public static String DL="DL";
				public static String DR="DR";
				public static String UR="UR";
				public static String UL="UL";

				public String comment;

				public String imgURI;
				/**
				 * Transient, so it is not serialized with the definition.
				 */
				public transient UiUnitMultiTiled uiUnitMultiTiled;

				public EImageDefShort imageDefShort;
				public UiImageDefPart[] imageDefParts;

				public String imgName;
				public int imgColumns;

				public int autoSpriteShift = 0;

				public int shiftIndicatorsDown = 0;

				public long[] animFrameDurations;
				public int[] animFramePreDelayRandom = null;
				public Integer animFrameDuration;
				public Integer animBlocksTillFrameNr;
				public int getAnimBlocksTillFrameNr() {
					// Returns -1 when unset.
					return animBlocksTillFrameNr != null ? animBlocksTillFrameNr : -1;
				}

				public Integer animLoopCount;

				public boolean isAnimation() {
					return imgColumns > 1;
				}

				/**
				 * The rectangle runs from the first part's top-left to the last part's
				 * bottom-right, so imageDefParts must be non-empty and ordered.
				 */
				public Rect getImageRectFull() {
					return new Rect(imageDefParts[0].cropToRect.left, imageDefParts[0].cropToRect.top, imageDefParts[imageDefParts.length - 1].cropToRect.right, imageDefParts[imageDefParts.length - 1].cropToRect.bottom);
				}
				public Rect getImageRectFirstFrame() {
					Rect result = getImageRectFull();
					if (isAnimation()) {
						// The first frame's right edge is the full right edge divided by the
						// column count, rounded. A right edge of 256 with 4 columns gives 64.
						// Left, top and bottom stay as they are.
						result = new Rect(result.left, result.top, Math.round((float)result.right / imgColumns), result.bottom);
					}
					Log.e("IMAGESIZE","image:"+imgName+" cols:"+imgColumns+" rect:top:"+result.top+" left:"+result.left+" right:"+result.right+" bottom:"+result.bottom);

					return result;
				}
				public int getImageBaseWidth() {
					// The base width is the first frame's right edge, not right minus left.
					return getImageRectFirstFrame().right;
				}

				public EUiVisualType type;
				public UiVisualType[] types;
				public String typeExtraString;
				public float typeExtra;
				/**
				 * The dangling else belongs to the types null check. The single type and typeExtra
				 * fields are used only when types is null, and the result is null when nothing
				 * matches.
				 */
				public Float getTypeExtra(EUiVisualType searchType) {
					if (types != null) for (UiVisualType That: types) {
						if (That.type==searchType) return That.typeExtra;
					} else if (type==searchType) return typeExtra;
					return null;
				}
				public String getTypeExtraString(EUiVisualType searchType) {
					if (types != null) for (UiVisualType That: types) {
						if (That.type==searchType) return That.typeExtraString;
					} else if (type==searchType) return typeExtraString;
					return null;

				}
				public boolean isType(EUiVisualType searchType) {
					if (types != null) for (UiVisualType That: types) {
						if (That.type==searchType) return true;
					} else if (type==searchType) return true;
					return false;
				}
				public boolean isTypeJoinerType() {
					return isType(EUiVisualType.JOIN)|| isType(EUiVisualType.JOINX);
				}
				// a direction fits if marked with "*" in the definition, or if definition and wall set agree on it
				public boolean isTypeExtraFitsWallSetupSub(String definition, String wallSet, String direction) {
					// Matching uses String.contains, so the codes must stay distinct substrings. A
					// code present in both strings or absent from both counts as agreement. With
					// definition "UP,DN" and wall "UP,DN,LT", LT fails because only the wall has
					// it.
					boolean isDef = definition.contains(direction+"*");
					    isDef |= (definition.contains(direction))&&(wallSet.contains(direction));
					    isDef |= !definition.contains(direction)&&!wallSet.contains(direction);
					return isDef;
				}
				public boolean isTypeExtraFitsWallSetupSub2(String definition,String wallSet, EUiVisualType type){
					// All four orthogonal directions must agree. The diagonals are only checked
					// afterwards for JOINX, so a JOIN visual ignores UL, UR, DL and DR in the wall
					// setup.
					boolean resultTrue =(isTypeExtraFitsWallSetupSub(definition, wallSet, UP)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, DN)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, LT)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, RT));
					if (resultTrue) {
						if (type==EUiVisualType.JOINX) resultTrue = resultTrue&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, UL)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, UR)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, DL)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, DR);
					}
					return resultTrue;
				}
				/**
				 * When types is set, the first JOIN or JOINX entry whose string fits wins and the
				 * single type fields are not consulted. Entries with a null typeExtraString never
				 * match.
				 */
				public boolean isTypeExtraFitsWallSetup(String wallSetup) {
					boolean result=false;
					if (types!=null) {
						for (UiVisualType That: types) {
							if ((That.type==EUiVisualType.JOIN)||(That.type==EUiVisualType.JOINX)) {
								if ((That.typeExtraString!=null)&&isTypeExtraFitsWallSetupSub2(That.typeExtraString,wallSetup,That.type)) {
									Log.e("AAA", "-----------------> isTypeExtraFitsWallSetup: SUCCESS on this definition:"+That.typeExtraString+" wall:"+wallSetup+" type:"+That.type.name());
									return true;
								}
							}
						}
					} else if ((type==EUiVisualType.JOIN)||(type==EUiVisualType.JOINX)) {
						result = (typeExtraString!=null)&&isTypeExtraFitsWallSetupSub2(typeExtraString,wallSetup,type);
					}
					return result;
				}

				public UiVisual build() {
					return this;
				}

				public enum EImageDefShort {
					NORMAL_1x1, OVERLAP_1x2, NORMAL_COL2_2x1, OVERLAP_COL2_2x2
				}

			}

			public static class UiImageDefPart {
				public PreparedSprites.ETargetedLayers layer;
				public int shiftRow;
				public int shiftCol;
				public Rect cropToRect;
				public boolean clickable;
				transient int imgPartPrepTextureID;

				@Override
				public UiImageDefPart clone() {
					UiImageDefPart result = new UiImageDefPart();
					result.layer = layer;
					result.shiftRow = shiftRow;
					result.shiftCol = shiftCol;
					result.clickable = clickable;
					// The Rect is copied so edits to the clone do not move the original's crop.
					// imgPartPrepTextureID is not copied and stays 0.
					result.cropToRect = new Rect(cropToRect.left, cropToRect.top, cropToRect.right, cropToRect.bottom);
					return result;
				}

				public UiImageDefPart build() {
					return this;
				}
			}

			public enum EUiVisualType {
				DEFAULT,
				CONSTRUCTION,
				JOIN,
				JOINX,
				OCCUPIED,
				DAMAGED,
				ATTACK,
				DIE
			}
			public static class UiVisualType {
				public EUiVisualType type;
				public float typeExtra;
				public String typeExtraString;
			}
		}

		public static class UnitStatSheet {
			public UnitStatSheet build() {
				return this;
			}

			public Unit unit;
		}

	}

	public static class GetBestUiUnitMultiTiledResult {
		public UiUnit.UiUnitMultiTiled uiUnitMultiTiled;
		public UiUnit.UiDefinition.UiVisual uiVisual;
		/**
		 * Starts as DEFAULT until another visual type is chosen.
		 */
		public UiUnit.UiDefinition.EUiVisualType usedUiVisualType=UiUnit.UiDefinition.EUiVisualType.DEFAULT;
	}


	class AnimDataPack {
		AnimatedSprite actSprite;
		UiUnit.Sprites actSpriteUnit;
		PreparedSprites.PreparedSpriteHolder animSpot;
		boolean oldVisibility;
	}


	class SpriteInfo {
		AnimatedSprite actSprite = null;
		PreparedSprites.PreparedSpriteHolder actSpriteHolder;
		UiUnit.Sprites actSpriteUnit = null;
		boolean oldVisibility = false;
		PreparedSprites.PreparedSpriteHolder anySpriteHolder = null;
		PreparedSprites.PreparedSpriteHolder animSpot = null;
	}

	public static class GameOverData {
		View layout;
		String XPText;
	}

	public class Decor {
		AnimatedSprite sprite;
		PreparedTextures.PreparedTextureHolder textureHolder;

		public Decor ( AnimatedSprite asprite, PreparedTextures.PreparedTextureHolder ptextureHolder) {
			sprite = asprite;
			textureHolder = ptextureHolder;
		}
	}

	enum EPositioning {
		CENTER, BOTTOM,
	}

	public static class HpPercentIndicatorColoringAndSize {
		private long size;
		private Color color;

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}
	}

	public enum TrajectoryType {
		STRAIGHT, BALLISTIC
	}

	public static class CreateWorldMapResult {
		TMXTiledMap mTMXTiledMap;
		WorldMap.Tile[][] tileTerrain;
	}

	private static class NeighborDirection {
		final int rowOffset;
		final int colOffset;
		final String visualCode;

		NeighborDirection(int rowOffset, int colOffset, String visualCode) {
			this.rowOffset = rowOffset;
			this.colOffset = colOffset;
			this.visualCode = visualCode;
		}
	}
}
