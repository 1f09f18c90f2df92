/*
 * Keeps a static registry of game textures keyed by integer ID, each described by a
 * PreparedTextureHolder and turned into an AndEngine TiledTextureRegion the first time it is
 * requested. Callers set loadToAtlas and then register entries through the add overloads; each new
 * holder copies that atlas name. loadSystemValues does this for the fixed negative IDs. A request
 * through get or getTextureAndLoadIfNecessary decodes the image with getBitmap, which consults
 * ptImageCache when one is set, then crops it, optionally tints it and uploads it into an atlas
 * sized to that one bitmap. AtlasListHolder and loadPendingAtlases offer a second path that packs
 * bitmaps into shared 1024x1024 buildable atlases, building and loading each one when it fills or
 * when loadPendingAtlases runs.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import androidx.collection.LruCache;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadGraphics;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.source.BaseTextureAtlasSource;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class PreparedTextures {

    /**
     * These names go into loadToAtlas and from there into each holder's targetAtlas. The only
     * check made on them here is whether targetAtlas starts with ATLAS_SPARATE, which just
     * triggers a debug log.
     */
    public static final String ATLAS_UNDEFINED = "UNDEFINED";
    public static final String ATLAS_SPARATE = "SEPARATE";
    public static final String ATLAS_UNITS = "UNITS";
    public static final String ATLAS_MAPEDIT = "MAPEDIT";
    public static final String ATLAS_TERRAIN = "TERRAIN";
    public static final String ATLAS_OTHERS = "OTHERS";
    public static final String ATLAS_ACTION = "ACTION";
    /**
     * When null, getBitmap decodes the stream on every call and stores nothing.
     */
    public static ImageFixCache ptImageCache;
    /**
     * Every atlas created in this class uses this option: the running 1024x1024 ones, the oversize
     * ones and the per-bitmap ones.
     */
    public static TextureOptions TEXTURE_OPTION_TO_USE = TextureOptions.BILINEAR;

    /**
     * Fixed IDs are negative so they cannot meet the values from nextID, which start above
     * AUTO_INCREMENT_START_FROM.
     */
    public static int TEXTURE_MESSAGE_SPOT = -100;

    public static int TEXTURE_MULTIPLE_EFFECTS = -101;
    public static int TEXTURE_HUD_BUTTON_MENU = -102;
    public static int TEXTURE_MULTIPLE_AURAS = -103;
    public static int TEXTURE_INDICATOR_WAYPOINT = -104;
    public static int TEXTURE_INDICATOR_LAZY_FACTORY = -105;
    public static int TEXTURE_HUD_UNIT_INFO_BOX = -106;
    public static int TEXTURE_ACTION_TRANSFORM = -107;
    public static String IMG_TEXTURE_ACTION_TRANSFORM = "action_transform.png";
    public static int TEXTURE_INDICATOR_PRODUCTION_CALLOUT = -108;
    public static String IMG_INDICATOR_TEXTURE_PRODUCTION_CALLOUT = "indicator_production_callout.png";
    public static int TEXTURE_HUD_EMPTY_BUTTON = -1000;
    public static int TEXTURE_HUD_MAPEDIT_UNIT_DEL = -1001;
    public static int TEXTURE_HUD_MAPEDIT_UNIT_PLAYER = -1002;
    public static int TEXTURE_HUD_MAPEDIT_SCROLL_LOCK = -1003;
    public static int TEXTURE_HUD_MAPEDIT_STAMP = -1004;
    public static int TEXTURE_HUD_MAPEDIT_FILL = -1005;
    public static int TEXTURE_HUD_MAPEDIT_ERASE_DECOR = -1006;
    public static int TEXTURE_HUD_MAPEDIT_AUTOTILEING = -1007;
    public static int TEXTURE_HUD_MAPEDIT_UNDO = -1008;
    public static int TEXTURE_HUD_MAPEDIT_ERASE_UNIT = -1009;
    public static int TEXTURE_HUD_MAPEDIT_PICK = -1010;
    public static int TEXTURE_HUD_FFW = -1011;
    public static int TEXTURE_HUD_FFWWWW = -1012;
    public static int TEXTURE_HUD_MORE = -1013;
    public static int TEXTURE_HUD_SELECT_WAR_FACTORIES = -1014;
    public static int TEXTURE_HUD_SHOW_PRODUCTIONS = -1015;
    public static int TEXTURE_HUD_MAPEDIT_AUTODECOR = -1016;
    public static int TEXTURE_SHOP_STRENGTH = -10000;

    public static int AUTO_INCREMENT_START_FROM = 100000;
    /**
     * nextID pre-increments, so the first ID handed out is 100001, not 100000. flush puts the
     * counter back to the start value.
     */
    public static int lastAutoIncrementValue = AUTO_INCREMENT_START_FROM;

    static public int nextID() {
        return ++lastAutoIncrementValue;
    }


    public interface OnLoadProgressListener {
        public void onLoadProgress(int aProgress);
    }

    /**
     * Named group of 1024x1024 buildable atlases. runningAtlas is the one being filled. Each
     * earlier atlas in the list was built and loaded by startNewAtlas when it was replaced.
     */
    public static class AtlasListHolder {
        String atlasName;
        ArrayList<AtlasHolder> atlases;
        AtlasHolder runningAtlas;

        /**
         * Bitmaps wider or taller than 1024 cannot share the 1024x1024 running atlas. They get a
         * dedicated atlas sized to the bitmap and are not counted in runningAtlas. A bitmap that
         * would not fit below the rows already used starts a new running atlas.
         */
        public TiledTextureRegion addTexture(TextureManager tm, Bitmap bitmap, int imgColumns) {
            // Both the list and the first running atlas are created lazily, so a fresh holder
            // needs no setup beyond its name.
            if (atlases == null) {
                atlases = new ArrayList<>();
            }
            if (runningAtlas == null) {
                startNewAtlas(tm);
            }

            BitmapTextureAtlasSource mSource;
            TiledTextureRegion mTextureRegion;

            // The oversize path uses a plain atlas. The region is placed at 0,0 as imgColumns
            // tiles in one row, and the atlas is loaded at once because no build step is needed.
            if (bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {
                BitmapTextureAtlas atlas = new BitmapTextureAtlas(tm, bitmap.getWidth(), bitmap.getHeight(), TEXTURE_OPTION_TO_USE);

                mSource = new BitmapTextureAtlasSource(bitmap);
                mTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromSource(atlas, mSource, 0, 0, imgColumns, 1);
                atlas.load();
                if (Defines.isL()) {
                    Log.e("TEXTURE", "TEXTURE ERROR, bigger than 1024! moving to different bitmap atlas");
                }

            } else {
                // Example: usedHeight 900 plus a 200-pixel bitmap gives 1100, which is over 1024.
                // The current atlas is built and loaded, and this bitmap goes into a fresh one.
                if (runningAtlas.usedHeight + bitmap.getHeight() > 1024) {
                    startNewAtlas(tm);
                }

                mSource = new BitmapTextureAtlasSource(bitmap);
                // No position is given here. The buildable atlas only records the source, and
                // BlackPawn picks the placement when build runs.
                mTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromSource(runningAtlas.atlas, mSource, imgColumns, 1);
                runningAtlas.count++;
                runningAtlas.usedHeight += bitmap.getHeight();
            }


            return mTextureRegion;

        }

        public AtlasListHolder(String atlasName) {
            this.atlasName = atlasName;
        }

        /**
         * The replaced atlas has to be built before load, because until build runs its sources
         * have no coordinates. A build failure is turned into a RuntimeException carrying the
         * group name and the stack trace.
         */
        private void startNewAtlas(TextureManager tm) {
            if (runningAtlas != null) {
                try {
                    // The three zeros give no border spacing, spacing or padding between packed
                    // sources.
                    runningAtlas.atlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 0, 0));
                } catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
                    throw new RuntimeException("TEXTURES2: FAILED BUILDING texture in a 1024x1024 : texture:" + atlasName + Log.getStackTraceString(e));
                }
                runningAtlas.atlas.load();
            }

            runningAtlas = new AtlasHolder(tm);
            atlases.add(runningAtlas);
        }
    }

    public static class AtlasHolder {
        BuildableBitmapTextureAtlas atlas;
        /**
         * Number of bitmaps placed in this atlas. It is used only in the log line of
         * loadPendingAtlases.
         */
        int count;
        /** Sum of the heights added, as if each bitmap took a row of its own, so the builder always places them all */
        int usedHeight;

        public AtlasHolder(TextureManager tm) {
            atlas = new BuildableBitmapTextureAtlas(tm, 1024, 1024, TEXTURE_OPTION_TO_USE);

            count = 0;
        }
    }

    /**
     * Atlas groups keyed by name. loadPendingAtlases walks every entry.
     */
    public static final HashMap<String, AtlasListHolder> textureAtlases = new HashMap<>();

    /**
     * Builds and loads just the running atlas of each group, because earlier ones were already
     * finished in startNewAtlas. Each listed group must have received at least one addTexture,
     * since runningAtlas is created there.
     */
    public static void loadPendingAtlases() {
        for (String aName : textureAtlases.keySet()) {
            AtlasListHolder atlasListHolder = textureAtlases.get(aName);

            if (Defines.isL()) Log.e("TEXTURE", "TEXTURE Atlas buid and loading:" + atlasListHolder.atlasName + " cnt:" + atlasListHolder.runningAtlas.count);

            try {
                atlasListHolder.runningAtlas.atlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 0, 0));
            } catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
                throw new RuntimeException("TEXTURES: FAILED BUILDING texture in a 1024x1024 : texture:" + atlasListHolder.atlasName + Log.getStackTraceString(e));
            }
            atlasListHolder.runningAtlas.atlas.load();
        }
    }


    /**
     * A mutable static read when a holder is constructed and by the six-argument
     * getTiledTextureRegion. Set it before calling add, because a holder keeps the value current
     * at that moment.
     */
    public static String loadToAtlas = ATLAS_UNDEFINED;

    /**
     * Only registers holders; no bitmap is decoded until a texture is requested. Because add skips
     * IDs already present, a second call keeps the existing holders as they are.
     */
    public static void loadSystemValues() {

        if (true) {
            loadToAtlas = ATLAS_UNITS;
            add(TEXTURE_MULTIPLE_EFFECTS, "indicator_multi_effected.png", 1, false);
            add(TEXTURE_MULTIPLE_AURAS, "indicator_aura_multi.png", 12, false);
            add(TEXTURE_INDICATOR_WAYPOINT, "indicators/indicator_waypoint.png", 1, false);
            add(TEXTURE_INDICATOR_LAZY_FACTORY, "indicator_lazyfactory.png", 1, false);
            add(TEXTURE_ACTION_TRANSFORM, IMG_TEXTURE_ACTION_TRANSFORM, 1, false);
            add(TEXTURE_INDICATOR_PRODUCTION_CALLOUT, IMG_INDICATOR_TEXTURE_PRODUCTION_CALLOUT, 1, false);//indicator_production_callout


            loadToAtlas = ATLAS_OTHERS;
            add(TEXTURE_MESSAGE_SPOT, "32_message_anim.png", 8, false);
            // These entries also carry an idString, which translateTextureIDString can match
            // instead of the numeric ID.
            add(TEXTURE_HUD_BUTTON_MENU, "TEXTURE_HUD_BUTTON_MENU", "aos_menu.png", 1, false);
            add(TEXTURE_HUD_MORE, "TEXTURE_HUD_MORE", "aos_other_options.png", 1, false);
            add(TEXTURE_HUD_SELECT_WAR_FACTORIES, "TEXTURE_HUD_SELECT_WAR_FACTORIES", "aos_select_all_war_factories.png", 1, false);
            add(TEXTURE_HUD_SHOW_PRODUCTIONS, "TEXTURE_HUD_SHOW_PRODUCTIONS", "aos_show_productions.png", 1, false);
            add(TEXTURE_HUD_EMPTY_BUTTON, Defines.IMG_HUD_EMPTY_BUTTON, 1, false);

            add(TEXTURE_SHOP_STRENGTH, "shop_strength.png", 1, false);

            add(TEXTURE_HUD_UNIT_INFO_BOX, "hud_unit_info_box.png", 1, false);


            loadToAtlas = ATLAS_MAPEDIT;
            add(TEXTURE_HUD_MAPEDIT_UNIT_DEL, Defines.IMG_HUD_MAPEDIT_UNIT_DEL, 1, false);
            add(TEXTURE_HUD_MAPEDIT_UNIT_PLAYER, Defines.IMG_HUD_MAPEDIT_UNIT_PLAYER, 1, false);
            add(TEXTURE_HUD_MAPEDIT_SCROLL_LOCK, Defines.IMG_HUD_MAPEDIT_SCROLL_LOCK, 1, false);
            add(TEXTURE_HUD_MAPEDIT_STAMP, Defines.IMG_HUD_MAPEDIT_STAMP, 1, false);
            add(TEXTURE_HUD_MAPEDIT_FILL, Defines.IMG_HUD_MAPEDIT_FILL, 1, false);
            add(TEXTURE_HUD_MAPEDIT_ERASE_DECOR, Defines.IMG_HUD_MAPEDIT_ERASE_DECOR, 1, false);
            add(TEXTURE_HUD_MAPEDIT_AUTOTILEING, Defines.IMG_HUD_MAPEDIT_AUTOTILEING, 1, false);
            add(TEXTURE_HUD_MAPEDIT_AUTODECOR, Defines.IMG_HUD_MAPEDIT_AUTODECOR, 1, false);
            add(TEXTURE_HUD_MAPEDIT_UNDO, Defines.IMG_HUD_MAPEDIT_UNDO, 1, false);
            add(TEXTURE_HUD_MAPEDIT_ERASE_UNIT, Defines.IMG_HUD_MAPEDIT_ERASE_UNIT, 1, false);
            add(TEXTURE_HUD_MAPEDIT_PICK, Defines.IMG_HUD_MAPEDIT_PICK, 1, false);
            add(TEXTURE_HUD_FFW, Defines.IMG_HUD_FFW, 1, false);
            add(TEXTURE_HUD_FFWWWW, Defines.IMG_HUD_FFWWWW, 1, false);

        }


    }



    /**
     * One registry entry. It keeps the image name and its load settings, the uncolored region in
     * texture, and one region per color in coloredTextures, each filled on first request.
     */
    public static class PreparedTextureHolder {
        public int id;
        public String idString;//when you dont want to remember numeric IDs
        public String imgName;
        public int imgColumns;
        public boolean withColoring;
        public boolean isLoaded = false;
        private TiledTextureRegion texture;
        /**
         * Null means not set; getAnimFrameDuration and getAnimLoopCount then return the caller's
         * default.
         */
        public Integer animFrameDuration;//null is a valid value!
        public Integer animLoopCount;//null is a valid value!
        public long animFrameDurations[];
        public int[] animFramePreDelayRandom = null; //for animFrameDurations, random [min, max] delay added to the first frame
        public Float fadeOutDurationSec;
        public Integer translateX;//drawing offset of the texture
        public Integer translateY;//drawing offset of the texture
        public LoadGraphics.ESpecTx[] specTx;//special settings for texture load/init

        public Rect cropToRect;
        /**
         * 1-based inclusive tile rows. When set, load replaces cropToRect with a full-width rect
         * from MAP_TILE_PIXELS*(first-1) to MAP_TILE_PIXELS*last. For example, first 2 and last 3
         * keep tile rows 2 and 3.
         */
        public Integer needCropFistTile;
        public Integer needCropLastTile;
        public Integer soundPack;
        /**
         * Copied from loadToAtlas in the constructor, so later changes to loadToAtlas do not reach
         * it.
         */
        public String targetAtlas;
        public HashMap<Defines.EColors, TiledTextureRegion> coloredTextures;


        public PreparedTextureHolder(String imgName, int imgColumns, boolean withColoring, Rect cropToRect, Integer needCropFistTile, Integer needCropLastTile, Integer soundPack) {
            this.imgName = imgName;
            this.imgColumns = imgColumns;
            this.withColoring = withColoring;
            this.cropToRect = cropToRect;
            this.needCropFistTile = needCropFistTile;
            this.needCropLastTile = needCropLastTile;
            this.soundPack = soundPack;
            targetAtlas = loadToAtlas;
        }

        public void setTexture(TiledTextureRegion texture) {
            this.texture = texture;
        }


        public boolean hasAnimLoopCount() {
            return animLoopCount != null;
        }

        public boolean hasAnimFrameDurationsMultipleFrames() {
            return (animFrameDurations != null && animFrameDurations.length > 0);
        }

        /**
         * True when any entry of specTx equals tx or any of moreTx. A null specTx gives false
         * whatever is asked.
         */
        public boolean hasSpec(LoadGraphics.ESpecTx tx, LoadGraphics.ESpecTx... moreTx) {
            if (specTx != null)
                for (LoadGraphics.ESpecTx txItem : specTx) {
                    if (txItem == tx) {
                        return true;
                    } else if (moreTx != null && moreTx.length > 0) {
                        for (LoadGraphics.ESpecTx moreTxItem : moreTx) {
                            if (txItem == moreTxItem) {
                                return true;
                            }
                        }
                    }
                }

            return false;
        }

        public long[] getAnimFrameDurationsAlteredOnAndroidOnly() {//random pre-delay is added to the first frame on each call
            // pause is min plus Tools.getRandomItemOfSize0Based(max - min). If the array has fewer
            // than two values, the exception is logged and pause stays 0, so the durations come
            // back unchanged. A positive pause is added to a copy, so the stored array keeps its
            // values. Example: durations {100,100}, range [50,150] and a random 30 return
            // {180,100}.
            if (animFramePreDelayRandom != null && animFramePreDelayRandom.length != 0) {
                int pause = 0;
                try {
                    pause = animFramePreDelayRandom[0] + Tools.getRandomItemOfSize0Based(animFramePreDelayRandom[1] - animFramePreDelayRandom[0]);
                } catch (Exception e) {
                    Log.e("ANIM", "input error: animFramePreDelayRandom can not be used (not 2 values in array?) image:" + imgName);
                }
                if (pause > 0) {

                    long[] newVal = Arrays.copyOf(animFrameDurations, animFrameDurations.length);
                    newVal[0] += pause;
                    return newVal;
                } else
                    return animFrameDurations;
            } else
                return animFrameDurations;
        }

        /**
         * A missing fade-out counts as 0 seconds.
         */
        public Float getFadeOutDurationSec() {
            return fadeOutDurationSec == null ? 0 : fadeOutDurationSec;
        }


        public boolean hasTranslateXY() {
            return (translateX != null || translateY != null);
        }

        /**
         * A coordinate that is not set stays 0 in the returned Point, so callers can apply it
         * without null checks.
         */
        public Point getTranslateXY() {
            Point result = new Point(0, 0);
            if (translateX != null) {
                result.x = translateX;
            }
            if (translateY != null) {
                result.y = translateY;
            }
            return result;
        }

        /**
         * if no anim frame duration set, will use one provided,
         */
        public Integer getAnimFrameDuration(int defaultDur) {
            return (animFrameDuration != null ? animFrameDuration : defaultDur);
        }

        public Integer getAnimLoopCount(int defaultLoopCount) {
            return (hasAnimLoopCount() ? animLoopCount : defaultLoopCount);
        }


        /**
         * Unloads the GL texture behind the uncolored region and clears the field, so the next
         * uncolored request loads it again. Regions in coloredTextures are not touched.
         */
        public void cleanTextureIfLoaded() {
            if (texture != null) {
                texture.getTexture().unload();
                texture = null;
            }
        }

        /**
         * Never loads anything. With a color it gives the cached region for that color, or null if
         * the map or the entry is missing; without a color it gives the uncolored region, which
         * may be null.
         */
        public TiledTextureRegion getTextureIfLoaded(Defines.EColors useColor)
        {
            if (useColor != null && coloredTextures != null) {
               return coloredTextures.get(useColor);
            }
            else if (useColor==null){
                return texture;
            }
            else return null;
        }


        public TiledTextureRegion getTextureIfLoaded() {
            return texture;
        }

        public TiledTextureRegion getTextureAndLoadIfNecessary(TextureManager tm, Defines.EColors color) {
            return getTextureAndLoadIfNecessary(ZTSApplication.getContext(), tm, color);
        }

        /**
         * A null color loads the uncolored region once and reuses it. Any other color goes through
         * load(tm, color), which keeps one region per color.
         */
        public TiledTextureRegion getTextureAndLoadIfNecessary(Context context, TextureManager tm, Defines.EColors color) {
            TiledTextureRegion rt = null;
            if (color == null) {
                if (texture == null) {
                    load(tm);
                }
                rt = texture;
            }

            if (color != null) {
                rt = load(tm, color);
            }


            return rt;
        }



        /**
         * On a cache miss the bitmap decoded here is used only for the crop width.
         * getTiledTextureRegion receives null and fetches the bitmap itself through getBitmap, so
         * it is decoded again unless ptImageCache holds it.
         */
        public TiledTextureRegion load(TextureManager tm,Defines.EColors color) {
            Context context = ZTSApplication.getContext();

            if (coloredTextures==null) {
                coloredTextures = new HashMap<>();
            }

            TiledTextureRegion rt = coloredTextures.get(color);
            if (rt ==null) {
                if (Defines.isL())
                    Log.v("MEM", "Runtime loading texture:" + imgName+" color:"+color);
                Bitmap bitmap = PreparedTextures.getBitmap(context, imgName);

                if (needCropFistTile != null) {
                    // This overwrites the holder's cropToRect field, so the computed rect stays
                    // for later loads.
                    cropToRect = new Rect(0, Defines.MAP_TILE_PIXELS * (needCropFistTile - 1), bitmap.getWidth(), Defines.MAP_TILE_PIXELS * (needCropLastTile));
                }

                rt = PreparedTextures.getTiledTextureRegion(context, tm, imgName, imgColumns, null, cropToRect, targetAtlas,color);
            }
            // The put runs on hits too, which re-stores the same region under the same color.
            coloredTextures.put(color,rt);
            return rt;
        }

        /**
         * Unlike the colored path, the decoded bitmap is passed on, so getTiledTextureRegion does
         * not fetch it again.
         */
        public void load(TextureManager tm) {
            Context context = ZTSApplication.getContext();
            if (Defines.isL())
                Log.v("MEM", "Runtime loading texture:" + imgName+" NOcolor");

            Bitmap bitmap = PreparedTextures.getBitmap(context, imgName);
            if (needCropFistTile != null) {
                cropToRect = new Rect(0, Defines.MAP_TILE_PIXELS * (needCropFistTile - 1), bitmap.getWidth(), Defines.MAP_TILE_PIXELS * (needCropLastTile));
            }
            texture = PreparedTextures.getTiledTextureRegion(context, tm, imgName, imgColumns, bitmap, cropToRect, targetAtlas,null);
        }

        public Integer getSoundPack() {
            return soundPack;
        }
    }

    /**
     * Linear scan over all holders that returns the ID of the first one whose idString matches. -1
     * means no match.
     */
    public static int translateTextureIDString(String idString) {
        if (textures != null) {
            for (int i = 0; i < textures.size(); i++) {
                PreparedTextureHolder toCheck = textures.valueAt(i);
                if (ZTSPacket.cmpString(toCheck.idString, idString)) {
                    return toCheck.id;
                }
            }
        }
        return -1;
    }

    /**
     * Registry of every holder, keyed by texture ID and filled by the add overloads. flush empties
     * it.
     */
    public static final SparseArrayToGson<PreparedTextureHolder> textures = new SparseArrayToGson<>();


    /**
     * The idString is set on whatever holder sits under the ID. If the ID was already registered,
     * that existing holder's idString is overwritten while its other settings stay.
     */
    public static void add(int id, String idString, String imgName, int imgColumns, boolean withColoring) {
        add(id, imgName, imgColumns, withColoring, null, null, null);
        getHolder(id).idString = idString;

    }

    public static void add(int id, String imgName, int imgColumns, boolean withColoring) {
        add(id, imgName, imgColumns, withColoring, null, null, null);
    }

    public static void add(int id, String imgName, int imgColumns, boolean withColoring, Integer soundPack) {
        add(id, imgName, imgColumns, withColoring, null, null, null, soundPack);
    }

    public static PreparedTextureHolder add(int id, String imgName, int imgColumns, boolean withColoring, Rect cropToRect, Integer needCropFistTile, Integer needCropLastTile) {
        return add(id, imgName, imgColumns, withColoring, cropToRect, needCropFistTile, needCropLastTile, null);
    }


    /**
     * The first registration of an ID wins. Later calls with the same ID ignore their arguments
     * and return the holder already stored.
     */
    public static PreparedTextureHolder add(int id, String imgName, int imgColumns, boolean withColoring, Rect cropToRect, Integer needCropFistTile, Integer needCropLastTile, Integer soundPack) {
        SparseArrayToGson<PreparedTextureHolder> ary = textures;

        if (ary.get(id) == null)
            ary.append(id, new PreparedTextureHolder(imgName, imgColumns, withColoring, cropToRect, needCropFistTile, needCropLastTile, soundPack));

        return ary.get(id);
    }

    public static void add(int id, String imgName, int imgColumns, boolean withColoring, Integer needCropFistTile, Integer needCropLastTile) {

        add(id, imgName, imgColumns, withColoring, null, needCropFistTile, needCropLastTile);
    }

    /**
     * The LruCache is created on the first put, limited to Defines.CACHE_MAX_IMAGE_COUNT_IN_CACHE
     * entries because its default size of each entry is 1. A get before any put returns null.
     */
    public static class ImageCache {
        LruCache<String, Bitmap> imageStreamCache;

        public ImageCache() {
        }

        public Bitmap get(String imgName) {
            if (imageStreamCache == null) {
                return null;
            }
            return imageStreamCache.get(imgName);
        }

        public void put(String imgName, Bitmap bitmap) {
            if (imageStreamCache == null) {
                imageStreamCache = new LruCache<>(Defines.CACHE_MAX_IMAGE_COUNT_IN_CACHE);
            }
            imageStreamCache.put(imgName, bitmap);

        }

    }

    /**
     * Here the same constant is only the LinkedHashMap's initial capacity, so entries are never
     * evicted and stay until remove is called.
     */
    public static class ImageFixCache {
        LinkedHashMap<String, Bitmap> imageStreamCache;

        public ImageFixCache() {
        }

        public Bitmap get(String imgName) {
            if (imageStreamCache == null) {
                return null;
            }
            return imageStreamCache.get(imgName);
        }

        public void remove(String imgName) {
            if (imageStreamCache == null) {
                return;
            }
            imageStreamCache.remove(imgName);
        }

        public void put(String imgName, Bitmap bitmap) {
            if (imageStreamCache == null) {
                imageStreamCache = new LinkedHashMap<>(Defines.CACHE_MAX_IMAGE_COUNT_IN_CACHE);
            }
            imageStreamCache.put(imgName, bitmap);

        }

    }

    /**
     * A cached bitmap that has been recycled is removed and decoded again from the stream.
     * decodeStream gives null when the stream cannot be decoded; null is not cached and is
     * returned to the caller.
     */
    public static Bitmap getBitmap(Context context, String imgName) {
        if (ptImageCache != null) {
            Bitmap result = ptImageCache.get(imgName);
            if (result != null) {
                if (!result.isRecycled()) {
                    Log.v("CACHE_USED", "image from cache:" + imgName);
                    return result;
                } else {
                    ptImageCache.remove(imgName);
                }
            }
        }
        Bitmap rt = BitmapFactory.decodeStream(getBitmapStream(context, imgName));

        if (ptImageCache != null && rt != null) {
            ptImageCache.put(imgName, rt);
        }

        return rt;
    }

    public static BufferedInputStream getBitmapStream(Context context, String imgName) {
        return FileManager.getFileGfxInputStream(imgName, context.getAssets());
    }

    /**
     * Returns the raw file bytes without decoding them into a Bitmap.
     */
    public static byte[] getBitmapByteArray(Context context, String imgName) {
        return ZTSPacket.imgHandle.inputStreamToByteArray(FileManager.getFileGfxInputStream(imgName, context.getAssets()));
    }


    public static TiledTextureRegion getTiledTextureRegion(Context context, TextureManager tm, String imgName, int imgColumns, Bitmap bitmap) {

        return getTiledTextureRegion(context, tm, imgName, imgColumns, bitmap, null);
    }

    /**
     * Uses the current loadToAtlas as target and applies no color.
     */
    public static TiledTextureRegion getTiledTextureRegion(Context context, TextureManager tm, String imgName, int imgColumns, Bitmap bitmap, Rect cropToRect) {

        return getTiledTextureRegion(context, tm, imgName, imgColumns, bitmap, cropToRect, loadToAtlas, null);
    }

    /**
     * The steps run in order: fetch the bitmap if none was passed, crop it, tint it with
     * Defines.toColoredBitmap, then upload. targetAtlas must be non-null, because startsWith is
     * called on it. textureAtlases is not involved; each call creates and loads a new atlas sized
     * to the bitmap.
     */
    public static TiledTextureRegion getTiledTextureRegion(Context context, TextureManager tm, String imgName, int imgColumns, Bitmap bitmap, Rect cropToRect, String targetAtlas, Defines.EColors useColor) {

        if (bitmap == null) {
            bitmap = getBitmap(context, imgName);
        }

        if (cropToRect != null) {
            try {
                // Bitmap.createBitmap throws IllegalArgumentException when the rect lies outside
                // the bitmap. The fallback then keeps the whole image, and a second failure stops
                // loading with a RuntimeException.
                bitmap = Bitmap.createBitmap(bitmap, cropToRect.left, cropToRect.top, cropToRect.width(), cropToRect.height(), null, false);
            } catch (IllegalArgumentException e) {
                // crop rectangle does not fit the image: fall back to the whole image
                try {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), null, false);
                } catch (IllegalArgumentException e1) {
                    throw new RuntimeException("Wrong image size:" + imgName + " e:" + Log.getStackTraceString(e1));
                }
            }
        }

        if (useColor != null) {
            bitmap = Defines.toColoredBitmap(bitmap,useColor);
        }


        // The source keeps its own ARGB_8888 copy, so the atlas does not depend on the bitmap
        // passed in, which may be the one held in ptImageCache.
        BitmapTextureAtlasSource mSource = new BitmapTextureAtlasSource(bitmap);
        TiledTextureRegion mTextureRegion;

        if (targetAtlas.startsWith(ATLAS_SPARATE) && Defines.isL()) {
            Defines.loge("TEXTURE", "TEXTURE NOT REQUESTED!:" + imgName);
        }


        // each bitmap gets its own atlas sized to the bitmap
        BitmapTextureAtlas atlas = new BitmapTextureAtlas(tm, bitmap.getWidth(), bitmap.getHeight(), TEXTURE_OPTION_TO_USE);
        mTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromSource(atlas, mSource, 0, 0, imgColumns, 1);
        atlas.load();

        return mTextureRegion;
    }


    /**
     * Holders are dropped without cleanTextureIfLoaded being called on them, and loadToAtlas keeps
     * its current value.
     */
    public static void flush() {
        textures.clear();
        lastAutoIncrementValue = AUTO_INCREMENT_START_FROM;
    }

    //will load texture if not loaded yet
    public static TiledTextureRegion get(Context context, TextureManager tm, int ptID) {
        PreparedTextureHolder ptHolder = textures.get(ptID);

        if (ptHolder == null) {
            throw new RuntimeException("Prepared texture it not listed in textures array:" + ptID);
        }

        return ptHolder.getTextureAndLoadIfNecessary(context, tm, null);
    }

    /**
     * There is no registry check here, so an unregistered ID ends in a NullPointerException
     * instead of the message from the other get.
     */
    public static TiledTextureRegion get(Context context, TextureManager tm, int ptID, Defines.EColors useColor) {
        return textures.get(ptID).getTextureAndLoadIfNecessary(context, tm, useColor);
    }



    public static PreparedTextureHolder getHolderByIDString(String idString) {
        PreparedTextureHolder ptHolder = null;
        int ptID = translateTextureIDString(idString);
        if (ptID > -1) {
            ptHolder = getHolder(ptID);
        }
        return ptHolder;
    }

    /**
     * A missing ID is logged and returned as null, so callers must check the result.
     */
    public static PreparedTextureHolder getHolder(int ptID) {
        PreparedTextureHolder ptHolder = textures.get(ptID);

        if (ptHolder == null) {
            Log.e("ERROR: make texture", "can not find texture:" + ptID);

        }
        return ptHolder;
    }



    public static  boolean isLoadingGameAreaCurrently=false;
    /**
     * Atlas source that serves a private bitmap copy. The size comes from the bitmap passed in,
     * and the copy is made immutable in ARGB_8888.
     */
    public static class BitmapTextureAtlasSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {
        private Bitmap mBitmap;

        public BitmapTextureAtlasSource(Bitmap pBitmap) {
            super(0,0, pBitmap.getWidth(), pBitmap.getHeight());
            mBitmap = pBitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public IBitmapTextureAtlasSource deepCopy() {
            return null;
        }

        @Override
        public BitmapTextureAtlasSource clone() {
            // createBitmap makes one copy, and the constructor copies it again into ARGB_8888.
            return new BitmapTextureAtlasSource(Bitmap.createBitmap(this.mBitmap));
        }

        @Override
        public Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig) {
            final Bitmap.Config config = this.mBitmap.getConfig();
            return this.mBitmap.copy(config != null ? config : pBitmapConfig, false);
        }



    }
}
