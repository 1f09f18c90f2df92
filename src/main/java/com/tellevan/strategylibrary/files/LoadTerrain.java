/*
 * Builds the in-memory terrain model from JSON: tile definitions (image, crop rectangle, terrain
 * class, prepared texture) go into Maps.terrainTileDefinitions, and the tile-join file becomes a
 * cached TerrainJoinFile. loadTileDefinition parses each definition, expanding position ranges
 * through unPackPostitionRange and inheriting fields from the previous entry when the image name
 * is absent. loadTileJoinDefinitions parses compact strings of the forms "name-ids",
 * "src-percent-targets", "x,y,id" and "bits-id", expanding 'x' wildcards with paddingString. For
 * admin users every tile id it sees is checked against Maps.terrainTileDefinitions, so the tile
 * definitions must be loaded first or the join load throws. getTerrainJoinFile loads the join file
 * lazily on first use and returns the cached copy afterwards.
 */
package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.AlternativeTiles;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.BlockItem;
import com.tellevan.strategylibrary.map.terrain.ByteTileRel;
import com.tellevan.strategylibrary.map.terrain.SecondaryData;
import com.tellevan.strategylibrary.map.terrain.TerrainJoinFile;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinitionFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LoadTerrain {
    /**
     * Parses the join JSON, fills the derived indexed fields on the parsed TerrainJoinFile, and
     * caches it only at the end. Any parse error or admin missing-id report throws first, so the
     * cache stays null and the next getTerrainJoinFile call tries again.
     */
    public static void loadTileJoinDefinitions(Context c, AssetManager assetManager){
        Gson gson = new Gson();
        String jsonStr = loadTileJoinDefinitionFileAsJson(c, assetManager);
        TerrainJoinFile data = gson.fromJson(jsonStr, TerrainJoinFile.class);
        data.tileIsBasicallyIndexed = new SparseArrayToGson();
        // The missing-id report starts as null here, and every later admin check appends to it. It
        // is non-null at the end only if some id was absent from Maps.terrainTileDefinitions.
        String al = processNameAndIDList(data.tileIsBasically, data.tileIsBasicallyIndexed, null, AccountFragment.isUserAdmin(c));
        if(data.tileAlternativesString != null) {
            data.tileAlternatives = new SparseArrayToGson();

            for (String s : data.tileAlternativesString) {
                // Entry format is "source-percent-target,target,...", e.g. "12-0.5-20,21" maps
                // source 12 to targets 20 and 21, each with 0.5. A missing dash throws
                // ArrayIndexOutOfBoundsException, outside the try blocks.
                String[] split = s.split("-");
                String tileid = split[0];
                String percent = split[1];
                split = split[2].split(",");

                int an = 0;
                float ap = 0;
                try{
                    an = Integer.valueOf(tileid);
                    ap = Float.parseFloat(percent);
                }
                catch(Exception ex){
                    throw new RuntimeException("Terrain load: invalid number at percent or sourcetile " +data.tileAlternativesString + " - " + Log.getStackTraceString(ex));
                }
                SparseArrayToGson mozaikAt = new SparseArrayToGson();
                for(String tt:split){
                    int cn = 0;
                    try {
                         cn = Integer.valueOf(tt);
                    }
                    catch(Exception ex){
                        throw new RuntimeException("Terrain load: invalid number at " +data.tileAlternativesString + " - " + Log.getStackTraceString(ex));
                    }
                    // Every target of one entry shares that entry's percent.
                    mozaikAt.append(cn, ap);
                    if(AccountFragment.isUserAdmin(c) && Maps.terrainTileDefinitions.get(cn) == null){
                        al += "missing: " + cn + "\n";
                    }
                }
                // A second entry for the same source tile merges its targets into the existing
                // AlternativeTiles instead of replacing it.
                AlternativeTiles st = data.tileAlternatives.get(an);
                if(st != null){
                    for(int j = 0; j < mozaikAt.size(); j++) {
                        int cn = mozaikAt.keyAt(j);
                        Float ck = (Float)mozaikAt.get(cn);
                        st.targetTilePercents.append(cn, ck);
                        if(AccountFragment.isUserAdmin(c) && Maps.terrainTileDefinitions.get(cn) == null){
                            al += "missing: " + cn + "\n";
                        }
                    }
                }
                else {
                    data.tileAlternatives.append(an, new AlternativeTiles(an, mozaikAt));
                    if(AccountFragment.isUserAdmin(c) && Maps.terrainTileDefinitions.get(an) == null){
                        al += "missing: " + an + "\n";
                    }
                }
            }
        }

        if(data.inputBlocks != null){
            data.blocks = new SparseArrayToGson<Block>();
            // Each block is keyed by its master id, and each item string is "x,y,id". The admin
            // check covers the id in the third position.
            for(Block b: data.inputBlocks){
                b.blockItems = new BlockItem[b.blockItemDefs.length];
                data.blocks.append(b.master, b);
                int bi = 0;
                for(String s: b.blockItemDefs){
                    int xi = 0, yi = 0, re = 0;
                    try {
                        String[] comp = s.split(",");
                        xi = Integer.valueOf(comp[0]);
                        yi = Integer.valueOf(comp[1]);
                        re = Integer.valueOf(comp[2]);
                    }catch(Exception ex){
                        // Any failure in the split or parse, including a string with fewer than
                        // three parts, ends up here.
                        throw new RuntimeException("Terrain load: invalid number at " + "Splitting inputBlocks: "+s);
                    }
                    b.blockItems[bi] = new BlockItem(xi, yi, re);
                    if(AccountFragment.isUserAdmin(c) && Maps.terrainTileDefinitions.get(re) == null){
                        al += "missing: " + re + "\n";
                    }
                    bi++;

                }
            }
        }
        // Unlike the sections above, masterTiles has no null check, so the join file must contain
        // it.
        for(int i = 0; i < data.masterTiles.length; i++){
            Object[] keyset = data.masterTiles[i].insteadofTiles.keySet().toArray();
            for(int j = 0; j < keyset.length; j++){
                String tmpstr = (String)keyset[j];
                ByteTileRel br = data.masterTiles[i].insteadofTiles.get(tmpstr);
                br.byteTileRelIndexed = new HashMap<>();
                for(String t: br.byteTileRel){
                    // Entry format is "bits-id". The id is parsed without a try block, so a bad
                    // number surfaces as NumberFormatException.
                    String[] vstr = t.split("-");
                    String bintile = vstr[0];
                    String in = vstr[1];
                    Integer intIn = Integer.valueOf(in);
                    if(bintile.contains("x")) {
                        // expand every 'x' wildcard into all 0/1 combinations
                        ArrayList<Integer> xpos = new ArrayList<>();
                        int xCnt = 0;
                        for(int u = 0; u < bintile.length(); u++){
                            if(bintile.charAt(u) == 'x'){
                                xpos.add(u);
                                xCnt++;
                            }
                        }
                        // Each 'x' doubles the combinations, e.g. "1x0x-7" has xCnt 2 and yields
                        // "1000", "1001", "1100" and "1101", all mapped to 7.
                        int unpackCnt = 1 << xCnt;
                        for(int u = 0; u < unpackCnt; u++){
                            String intVal = Integer.toBinaryString(u);
                            // Left-padding the binary counter to xCnt digits keeps one digit per
                            // 'x': u=1 with xCnt 2 becomes "01", not "1".
                            intVal = paddingString(intVal, xCnt, '0', true);
                            String newStr = bintile;
                            int intc = 0;
                            for(Integer xl: xpos){
                                // replaceFirst always hits the leftmost remaining 'x', so the
                                // counter digits fill the wildcards from left to right. xpos only
                                // sets how many times this loop runs.
                                newStr = newStr.replaceFirst("x", "" + intVal.charAt(intc));
                                intc++;
                            }
                            // An expanded pattern that equals one already put overwrites the
                            // earlier id.
                            br.byteTileRelIndexed.put(newStr, intIn);
                            if(AccountFragment.isUserAdmin(c) && Maps.terrainTileDefinitions.get(intIn) == null){
                                al += "missing: " + intIn + "\n";
                            }
                        }
                    } else {
                        br.byteTileRelIndexed.put(bintile, intIn);
                        if(br.hasGroupNameInBitPlace()){
                            Log.e("tilejoin", "unpacked: " + bintile + " tileid:"+ intIn);
                        }
                        if(AccountFragment.isUserAdmin(c) && Maps.terrainTileDefinitions.get(intIn) == null){
                            al += "missing: " + intIn + "\n";
                        }
                    }
                }

            }
        }
        // This second pass runs after every byteTileRelIndexed map is complete. It indexes each
        // result id back to the master tile and insteadofTiles key that produced it.
        data.tileIsSecondarilyIndexed = new SparseArrayToGson();
        for(int i = 0; i < data.masterTiles.length; i++){
            Object[] keyset = data.masterTiles[i].insteadofTiles.keySet().toArray();
            for(int j = 0; j < keyset.length; j++){
                String tmpstr = (String)keyset[j];
                ByteTileRel br = data.masterTiles[i].insteadofTiles.get(tmpstr);
                for(Integer x : br.byteTileRelIndexed.values()){
                    data.tileIsSecondarilyIndexed.put(x, new SecondaryData(data.masterTiles[i], tmpstr));
                    if(AccountFragment.isUserAdmin(c) && Maps.terrainTileDefinitions.get(x) == null){
                        al += "missing: " + x + "\n";
                    }
                }
            }
        }
        // Only admin users get this check. For everyone else, missing ids are ignored.
        if(AccountFragment.isUserAdmin(c) && al != null){
            throw new RuntimeException("Missing tiledefinition in all_terrain json!: \n" + al);

        }
        terrainJoinFile = data;
    }
    /**
     * Cache for the parsed join file. It is null until loadTileJoinDefinitions completes without
     * throwing.
     */
    private static TerrainJoinFile terrainJoinFile = null;
    /**
     * Each entry is "name-ids", where ids are comma-separated single ids or inclusive "min..max"
     * ranges. For example, "water-1,5..7" maps ids 1, 5, 6 and 7 to "water". Returns al with any
     * missing-id lines appended, which only happens when isAdmin is true.
     */
    public static String processNameAndIDList(String[] strtoProcess, SparseArrayToGson<String> results, String al, boolean isAdmin){
        for(String s:strtoProcess){
            String[] vstr = s.split("-");
            String name = vstr[0];
            String in = vstr[1];
            vstr = in.split(",");
            for(String v:vstr){
                int cmin = 0;
                int cmax = 0;
                if(v.contains("..")){
                    // The dots are escaped because split takes a regular expression. If min is
                    // greater than max, the loop below adds no ids.
                    String[] pos = v.split("\\.\\.");
                    cmin = Integer.valueOf(pos[0]);
                    cmax = Integer.valueOf(pos[1]);
                }
                else{
                    cmin = Integer.valueOf(v);
                    cmax = cmin;
                }

                for(int i = cmin; i <= cmax; i++) {
                    // An id that appears under several names keeps whichever name is put last.
                    results.put(i, name);
                    if(isAdmin && Maps.terrainTileDefinitions.get(i) == null){
                        al += "missing: " + v + "\n";
                    }
                }
            }
        }
        return al;
    }
    public static String loadTileJoinDefinitionFileAsJson(Context c, AssetManager am){
        // Non-empty Maps.jsonContent takes precedence over the bundled asset.
        String content = Maps.jsonContent;
        if(!ZTSPacket.isStrEmpty(content)){
            // All whitespace is removed, including whitespace inside JSON string values.
            content = content.replace("\n", "").replaceAll(("\\s+"), "");
            if(Defines.isL())Defines.logv("loadTileJoinDefFileAsJson", "LOADED FROM PREFS!:" + content);
            return content;
        }
        content = FileManager.readAssetTextFile(am, Defines.terrainPath +"terrain_join.json");
        if(content == null)
            throw new RuntimeException("TILE load IO problem!:terrain_join.json");
        if(Defines.isL())Defines.logv("loadTileJoinDefFileAsJson", "LOADED FROM ASSET!");
        return content;
    }
    public static TerrainJoinFile getTerrainJoinFile(){
        // The application context is used because callers of the getter supply none.
        if(terrainJoinFile == null){
            loadTileJoinDefinitions(ZTSApplication.getContext(), ZTSApplication.getContext().getAssets());
        }
        return terrainJoinFile;
    }
    public static boolean isTerrainJoinFileLoaded(){
        // This is not a pure check: it calls the getter, which loads and parses the join file on
        // the first call.
        return getTerrainJoinFile() != null;
    }
    /**
     * Pads str with fillchar up to strLength, at the front or the back. For example, ("1", 3, '0',
     * true) gives "001". A string already at least strLength long, or null, is returned unchanged.
     */
    public static String paddingString(String str, int strLength, char fillchar, boolean isPrefix) {
        if(str == null)
           return str;
        int strLen = str.length();
        int diff = strLength - strLen;
        if(diff > 0){
            StringBuffer sb = new StringBuffer(str);

            char[] fillc = new char[diff];
            Arrays.fill(fillc, fillchar);
            if(isPrefix){
                sb.insert(0, fillc);
            }else{
                sb.append(fillc);
            }
            return sb.toString();
        }else{

            return str;
        }
    }

    public static void loadTileDefinitions(AssetManager am){
        loadTileDefinition(am, "all_terrain.json");
    }
    /**
     * Parses the named asset into a TerrainTileDefinitionFile and registers its definitions
     * through the overload below.
     */
    public static void loadTileDefinition(AssetManager am, String definitionFileName){
        Gson g = new Gson();
        TerrainTileDefinitionFile d = g.fromJson(getTileDefinitionJson(am, definitionFileName), TerrainTileDefinitionFile.class);
        loadTileDefinition(am, d);
    }
    public static String getTileDefinitionJson(AssetManager am, String definitionFileName){
        String content = FileManager.readAssetTextFile(am, Defines.terrainPath + definitionFileName);
        if(content == null)
            throw new RuntimeException("TILE load IO problem!:" + definitionFileName);
        return content;
    }
    /**
     * Registers each definition in Maps.terrainTileDefinitions and allocates a prepared texture
     * for it. The static loadToAtlas is set before any PreparedTextures.add call in the loop.
     */
    public static void loadTileDefinition(AssetManager am, TerrainTileDefinitionFile d){

        TerrainTileDefinition[] r = null;
        Gson g = new Gson();
        PreparedTextures.loadToAtlas = "TERRAIN";
        TerrainTileDefinition prev = null;
        for(TerrainTileDefinition td: d.TerrainTileDefinitionList){
            // A definition without imgName takes its missing fields from prev. prev is the last
            // definition actually registered, so skipped entries are never inherited from.
            if(td.imgName == null){
                Maps.inheritPrevTiledefinition(g, prev, td);
            }
            // The skip test runs after inheritance, so a skipped entry still takes prev's fields
            // but does not become prev.
            if(td.skipMe || (td.skipMeWhenPublic && !Defines.FORUM_VERSION))continue;
            if(Ui.IS_DEBUG_MINIMAL_TEXTURE_LOAD){
                if(!td.isDefault){
                    // In minimal-texture debug mode, the first non-default definition stops the
                    // whole list, not just that entry.
                    break;
                }
            }
            if(td.imgTilesetPositionRange == null){
               r = new TerrainTileDefinition[1];
               r[0] = td;
            }else{
                r = unPackPostitionRange(g, td);
            }

            // Entries from a range are registered one by one. The last one becomes prev for the
            // next entry that inherits.
            for(TerrainTileDefinition it: r){
                td = it;
                prev = it;
                if(it.imgTilesetPosition != null){
                    // Converts the linear tileset index to a row and column. For example, position
                    // 10 with 4 columns and tile size 32 gives row 2 and column 2, so the rect is
                    // (64,64,96,96).
                    int pos = (int)Math.floor((float)it.imgTilesetPosition/(float)it.imgTilesetColumnCount);
                    int posx = it.imgTilesetPosition - (it.imgTilesetColumnCount * pos);
                    it.imgCropToRect = new Rect( posx * it.imgTilesetTileSize, pos * it.imgTilesetTileSize, (posx + 1)* it.imgTilesetTileSize, (pos + 1) *  it.imgTilesetTileSize);
                }

                Integer cid = Const.getTerrainIDByTypeName(it.terrainClassName);

                if(cid != null){
                    it.terrainClassID = cid;
                }else if(!ZTSPacket.cmpString(it.terrainClassName, "decoration")){
                    throw new RuntimeException("Unknown terrain classname: " + it.terrainClassName);
                }
                Maps.terrainTileDefinitions.append(td.id, td);

                td.imgPrepTextureID = PreparedTextures.nextID();
                // The texture is tied to the definition's image and crop rect. The animation
                // settings are then copied onto the returned holder.
                PreparedTextures.PreparedTextureHolder r2 = PreparedTextures.add(td.imgPrepTextureID, td.imgName, td.imgColumns, false, td.imgCropToRect, null, null);
                r2.animFrameDuration = td.animFrameDuration;
                r2.animFrameDurations = td.animFrameDurations;
                r2.animFramePreDelayRandom = td.animFramePreDelayRandom;
                r2.animLoopCount = td.animLoopCount;

            }

        }
    }
    /**
     * A range such as "+3" yields four definitions: td itself plus three copies whose id and
     * tileset position are td's values plus 1, 2 and 3. Every plus sign is stripped before
     * parsing.
     */
    public static TerrainTileDefinition[] unPackPostitionRange(Gson g, TerrainTileDefinition td){
        String unpack = td.imgTilesetPositionRange.replace("+", "");
        int pos = 0;
        try{
            pos = Integer.valueOf(unpack);
        }catch(Exception e){
            throw new RuntimeException("Invalid imgTilesetPositionRange:" + unpack + " td:" + td.id);
        }
        TerrainTileDefinition[] r = new TerrainTileDefinition[pos + 1];
        r[0] = td;
        for(int i = 1; i < r.length; i++){
            TerrainTileDefinition tileDef = new TerrainTileDefinition();
            r[i] = tileDef;
            tileDef.id = r[0].id + i;
            tileDef.imgTilesetPosition = (r[0].imgTilesetPosition + i);
            tileDef.terrainClassName = td.terrainClassName;
            tileDef.obsolete = td.obsolete;
            // Each copy sets its id, position, class name and obsolete flag first, then inherits
            // its remaining fields from td.
            Maps.inheritPrevTiledefinition(g, td, r[i]);
        }
        return r;
    }
}
