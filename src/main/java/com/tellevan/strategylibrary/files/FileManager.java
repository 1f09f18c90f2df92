package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.core.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.Engine;

/**
 * Reads files from the assets, or from a mod directory (path) or mod folder (URI) if one is set.
 */
public class FileManager {

    /**
     * The mod directory path and the mod URI are stored under separate keys, and clearModDir
     * removes both.
     */
    public static String C_SETTINGS_MOD_DIR = "mod_dir";
    public static String C_SETTINGS_MOD_URI = "mod_uri";

    public static Map<String, DocumentFile> uriFileCache = new HashMap<>();

    public static String lastFileLoadException = "";

    public static synchronized void setLastFileLoadException(String msg){
        lastFileLoadException = msg;
    }
    public static synchronized String getLastFileLoadException(){
        return lastFileLoadException;
    }

    /**
     * An empty or null URI clears both the mod directory and the mod URI, not just the URI.
     */
    static public void setModUri(String uri) {
        if(!ZTSPacket.isStrEmpty(uri)){
            Prefs.setString(ZTSApplication.getContext(), C_SETTINGS_MOD_URI, uri);
        }
        else{
            clearModDir();
        }
    }

    static public void setModDir(String dir) {
        if(!ZTSPacket.isStrEmpty(dir)){

            // Every occurrence of "/root_files" is removed, so "/sdcard/mymod/root_files" is
            // stored as "/sdcard/mymod".
            String dirFixed = dir.replace("/root_files", "");

            Prefs.setString(ZTSApplication.getContext(), C_SETTINGS_MOD_DIR, dirFixed);
        }
        else{
            clearModDir();
        }
    }

    /**
     * This also resets the cache flags, so the next getModDir and getModDocumentFile read the
     * preferences again. It drops the URI index and the loaded manual strings as well.
     */
    static public void clearModDir(){

        Prefs.remove(ZTSApplication.getContext(), C_SETTINGS_MOD_DIR);
        Prefs.remove(ZTSApplication.getContext(), C_SETTINGS_MOD_URI);

        isCached = null;
        isCachedDocFile = null;

        xmlStringsFile = null;
        cachedDocFile = null;

        cachedDocFileDirectoryTree = null;
    }


    static public String cachedDir;
    static public Boolean isCached;


    static public DocumentFile cachedDocFile;

    static public Boolean isCachedDocFile;

    /**
     * TODO: Handle changes in modded directory without restarting app
     */
    static public DocumentFile getModDocumentFile(){
        // The preference is read once per process, or again after clearModDir sets the flag back
        // to null. The flag is set before the read, so an unset URI is not looked up again.
        if(isCachedDocFile==null){ //only check for change at app launch, otherwise i presume it is cool :D
            isCachedDocFile = true;
            cachedDocFile = null;
            String stringUri = Prefs.getString(ZTSApplication.getContext(), C_SETTINGS_MOD_URI, null);
            if(stringUri!=null) {

                Log.e("MODDING", "URI based document, uri:"+stringUri);

                final Uri uri = Uri.parse(stringUri);

                cachedDocFile = DocumentFile.fromTreeUri(ZTSApplication.getContext(), uri);

                // The whole folder tree is walked once here, and every later URI lookup goes
                // through this index.
                ModUriFileCache moduriCache = new ModUriFileCache(cachedDocFile);

                cachedDocFileDirectoryTree = moduriCache;
                Log.e("MODDING", "Doc file cached:"+cachedDocFile.getName());
            }

        }
        return cachedDocFile;
    }

    /**
     * TODO: Handle changes in modded directory without restarting app
     */
    static public String getModDir() {

        // Same read-once rule as getModDocumentFile. If the preference read throws, the flag
        // becomes false, which is still non-null, so the read is not retried and cachedDir keeps
        // its earlier value.
        if(isCached==null){ //only check for change at app launch, otherwise i presume it is cool :D

            isCached = true;


            try{
                cachedDir =  Prefs.getString(ZTSApplication.getContext(), C_SETTINGS_MOD_DIR, null);
            }catch (Exception exc){
                isCached= false;
            }
        }

        return cachedDir;
    }

    /**
     * True if a mod directory or a mod URI folder is set.
     */
    static public boolean isModded(){

        // The path is checked first, and every loader below also prefers the mod directory when
        // both are set.
        return getModDir() != null || getModDocumentFile() != null;
    }

    static public boolean isModdedByPath(){
        return getModDir() != null;
    }

    static public boolean isModdedByURI(){
        return getModDocumentFile() != null;
    }


    /**
     * This is a by-cached-index mechanism to open files of a moduri defined folder.
     * returns NULL if file not found between indexed files.
     * Only indicated to open, if root folder is an URI mod folder.
     * @param key, ex.: "icons/icon.png"
     */
    static public BufferedInputStream getBufferedInputStreamFromModUri(String key) {

            // The index is built only by getModDocumentFile, so call this only after isModdedByURI
            // returned true. get throws IllegalStateException if the root folder did not exist or
            // was not a directory.
            DocumentFile dfile = cachedDocFileDirectoryTree.get(key);

            // Missing paths and directories give null, and open failures are printed and also give
            // null, so callers must check for null.
            if(dfile != null && dfile.isFile()) {
                try {
                    return getBufferedInputStreamFromUri(dfile.getUri());
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            return null;
    }

    /**
     * Index of the files of a mod URI folder, keyed by their path relative to the root folder.
     */
    public static class ModUriFileCache {
        /**
         * Keys are slash-joined paths relative to the root, e.g. <root>/icons/icon.png is stored
         * as "icons/icon.png". Directories are stored too, and listDir relies on that.
         */
        private final Map<String, DocumentFile> fileMap = new HashMap<>();
        private boolean initialized = false;

        public ModUriFileCache(DocumentFile modFolderFile)
        {
            initializeIndex(modFolderFile);
        }

        /**
         * Index files recursively from the moduri folder
         * @param rootDoc moduri root folder
         */
        public void initializeIndex(DocumentFile rootDoc) {
            // When a re-index finds no valid root, the map is left empty and initialized keeps its
            // earlier value.
            fileMap.clear();

            if (rootDoc != null && rootDoc.exists() && rootDoc.isDirectory()) {
                indexTreeRecursive(rootDoc, "");
                initialized = true;
            }
        }


        /**
         * dir path from folder like: 'images/org_units'
         * @param path
         * @return null if not found.
         */
        public List<DocumentFile> listDir(String path) {

            // The root itself has no key, so "" and paths with a leading or trailing slash return
            // null.
            DocumentFile df = fileMap.get(path);
            if(df!=null && df.isDirectory()){
                // This lists the folder through the provider at call time, not from the index.
                return Arrays.asList(df.listFiles());
            }
            else{
                return null;
            }
        }

        private void indexTreeRecursive(DocumentFile dir, String path) {
            for (DocumentFile file : dir.listFiles()) {
                String name = file.getName();

                // An entry without a name is skipped together with everything below it.
                if (name == null) continue;
                if (!path.isEmpty()) {
                    name = path + "/" + name;
                }

                fileMap.put(name, file);

                if (file.isDirectory()) {
                    Log.e("MODDED", "Indexing tree, directory:"+file.getName());
                    indexTreeRecursive(file, name);
                }
            }
        }

        public DocumentFile get(String path) {
            // contains and listDir do not check this flag; on an uninitialized index they simply
            // find nothing.
            if (!initialized) throw new IllegalStateException("ModUriFileCache not initialized.");
            return fileMap.get(path);
        }

        public Set<String> getAllPaths() {
            return fileMap.keySet();
        }

        public boolean contains(String path) {
            return fileMap.containsKey(path);
        }
    }

    static public ModUriFileCache cachedDocFileDirectoryTree;

    /**
     * Opens a content URI as a buffered stream.
     * @param fileUri
     * @throws FileNotFoundException
     */
    static private BufferedInputStream getBufferedInputStreamFromUri(Uri fileUri) throws FileNotFoundException {

        // Open an InputStream from the content URI
        InputStream inputStream = ZTSApplication.getContext().getContentResolver().openInputStream(fileUri);
        return new BufferedInputStream(inputStream);

    }

    /**
     * If modded folder -> throw, else Log.e + ignore
     * @param tag
     * @param msg
     */
    static public void logOrThrow(String tag, String msg){
        // This throws only while a mod directory or URI folder is set; otherwise the message is
        // only logged.
        if(isModded())
            throw new RuntimeException(tag +  ":"+msg);
        else
            Log.e(tag, msg);
    }




    /**
     * create temp file for inputstream.
     * @param context
     * @param fileNameBasePlusTmpSign For temp file name: just a basename like "sound.ogg" will do but a varied name is also OK with timestamp or uniq ID
     * @param stream
     */
    public static File copyStreamToTempFile(Context context, String fileNameBasePlusTmpSign, InputStream stream) throws IOException {

        // A file with the same name in the cache directory is overwritten, so calls that use one
        // name share a file.
        File tempFile = new File(context.getCacheDir(), fileNameBasePlusTmpSign);

        // Only the output is closed here; the caller owns the input stream and closes it.
        try (OutputStream out = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }

        return tempFile;
    }

    /**
     * just like if it's a tester we are in "developer" mode
     * Certain cases when we should Throw or always log.e
     */
    static public boolean isNeedExtendedErrorsEgModded(){
        return isModded() || AccountFragment.isUserTester();
    }





    public static Drawable getDrawable(AssetManager assetManager, String file){
        if(FileManager.isModdedByPath()){

            try {
                return ZTSPacket.imgHandle.getDrawableFromBufferedInputStream(
                        ZTSPacket.Files.getBufferedInputStreamOfFile(FileManager.getModDir() + "/" + file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                // A missing mod file becomes an unchecked exception; there is no fallback to the
                // assets.
                throw new RuntimeException("TEXTURE load IO problem!:"+file);

            }
        }
        else  if(FileManager.isModdedByURI()){
            try {
                return ZTSPacket.imgHandle.getDrawableFromBufferedInputStream(
                        FileManager.getBufferedInputStreamFromModUri(file));
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("TEXTURE load IO problem!:"+file);
            }
        }
        else{
            return ZTSPacket.imgHandle.getDrawableFromAsset(assetManager, file);
        }
    }

    public static ArrayList<ZTSPacket.Zip.TextFileListItem> unzipMultipleTextFiles(AssetManager am, String file){
        if(FileManager.isModdedByPath()){
            try {
                return ZTSPacket.Zip.unzipMultipleTextFilesFromStream(ZTSPacket.Files.getBufferedInputStreamOfFile(FileManager.getModDir() + "/" + file));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException("File zip load IO problem!:"+file);
            }
        }else  if(FileManager.isModdedByURI()){
            try {
                return ZTSPacket.Zip.unzipMultipleTextFilesFromStream(FileManager.getBufferedInputStreamFromModUri(file));
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("File zip load IO problem!:"+file);
            }
        }
        else{
            return ZTSPacket.Zip.unzipFromAssetMultipleTextFiles(am, file);
        }
    }


    public static Typeface typefaceCreate(AssetManager am, String file){
        // Only a mod directory is read here; with a URI mod folder the font comes from the assets.
        if(FileManager.isModdedByPath()){
            return Typeface.createFromFile(FileManager.getModDir()+"/"+file);
        }
        else{

            return Typeface.createFromAsset(am, file);
        }
    }

    public static Sound createSound(Context context, Engine engine, String soundFileName, boolean play) throws IOException {
        Sound sound = null;

        if (isModdedByPath()) {
            String modDir = getModDir();
            String fullPath = modDir + "/" + Defines.soundPath + soundFileName;

            File soundFile = new File(fullPath);
            sound = SoundFactory.createSoundFromFile(engine.getSoundManager(), soundFile);

        } else if (isModdedByURI()) {
            // Load as stream, then copy to cache file
            InputStream stream = getBufferedInputStreamFromModUri(Defines.soundPath + soundFileName);
            if (stream == null) throw new FileNotFoundException("Could not load sound: " + soundFileName);

            // The stream is copied because SoundFactory is given a File here. The temp file is
            // named after the sound, so loading the same sound again overwrites it.
            File tempFile = copyStreamToTempFile(context, soundFileName, stream);
            stream.close();

            sound = SoundFactory.createSoundFromFile(engine.getSoundManager(), tempFile);

        } else {
            // From assets
            sound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, Defines.soundPath + soundFileName);
        }


        if (sound != null && play) {
            final Sound soundToPlay = sound;

            // The listener is set on the engine's shared SoundPool and replaces any earlier one.
            // It fires for whichever sample finishes loading; it plays only when that sample is
            // this sound's and status 0 means that load succeeded.
            engine.getSoundManager().getSoundPool().setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (status == 0 && sampleId == soundToPlay.getSoundID()) {
                        soundToPlay.play();
                    }
                }
            });
        }
        return sound;
    }
    /**
     * Opens a gfx file under Defines.basePath from the mod directory, the mod URI folder or the assets.
     * If that fails, falls back to a matching unit draft image URI, then to the default loading wallpaper.
     * @param determiningPath Path under Defines.basePath to determine the file name.
     * @param assetManager
     * @return the stream; throws a RuntimeException if nothing could be opened.
     */
    static public BufferedInputStream getFileGfxInputStream(String determiningPath, AssetManager assetManager) {

        BufferedInputStream ins = null;
        try {
            if(FileManager.isModdedByPath()){
                ins = ZTSPacket.Files.getBufferedInputStreamOfFile(
                        FileManager.getModDir() + "/" + Defines.basePath +  determiningPath);
            }
            else  if(FileManager.isModdedByURI()){

                ins = FileManager.getBufferedInputStreamFromModUri(Defines.basePath +  determiningPath);

                // getBufferedInputStreamFromModUri returns null instead of throwing, so this turns
                // a miss into the IOException that triggers the fallback below.
                if (ins == null) throw new IOException("File not found in modded URI folder: " + determiningPath);
            }
            else{
                ins= new  BufferedInputStream(
                        assetManager.open(Defines.basePath + determiningPath));
            }
        }
        catch (IOException e) {

            //-------------------uri dynamic loading found
            boolean useDefault=true;
            String prob = "";
            BufferedInputStream inputStream = null;
            // The fallback runs only when a local unit draft has a visual with this image name;
            // otherwise useDefault stays true and the method throws.
            String uriS = getUnitDraftURIIFExists(determiningPath);
            if(uriS != null){

                try{
                    Uri uri = Uri.parse(uriS);

                    inputStream = getBufferedInputStreamFromUri(uri);
                    useDefault=false;
                }
                catch (Exception ex){
                    Log.e("DYNAMIC", "exception in openin uri:"+ex);
                    prob = "(UnitDraft uri load problem!) ";
                }

                // getBufferedInputStreamFromUri never returns null, so this is reached only when
                // opening the draft URI threw. The default loading wallpaper then stands in.
                if(inputStream == null ){
                    try {
                        inputStream = new BufferedInputStream(
                                assetManager.open(Defines.basePath + Defines.IMG_DEFAULT_LOADING_WALLPAPER));
                        useDefault=false;
                    }
                    catch (Exception e2){
                        Log.e("DYNAMIC", "exception in openin failsafe Wallpaper image:"+e2);
                        prob = "(UnitDraft INSTEAD OF uri load problem!) ";
                    }
                }
            }

            if(useDefault){
                throw new RuntimeException(prob+"texture load / getUiUnitBitmap:" + Defines.basePath + determiningPath +
                        "was cachedmoddir:" + isCached +" moddir:"+FileManager.getModDir() + " e:"+Log.getStackTraceString(e));
            }
            return inputStream;
            //-------------------------------------------
        }

        return ins;
    }



    /**
     * Image URI of a local unit draft visual whose image name matches, or null.
     *
     * @param determiningPath
     */
    private static String getUnitDraftURIIFExists(String determiningPath) {

        for(Ui.UiUnit.UnitDefinition ud : LocalUnitDrafts.getListUds()){
            if(ud.uiDefinition!=null && ud.uiDefinition.visuals!=null &&
                    ud.uiDefinition.visuals.length>0){
                for(Ui.UiUnit.UiDefinition.UiVisual uv : ud.uiDefinition.visuals){
                    // The first visual whose imgName equals the whole path and has a non-empty
                    // imgURI wins.
                    if(Tools.cmpString(uv.imgName,determiningPath) &&
                            !Tools.isStrEmpty(uv.imgURI)){
                        return uv.imgURI;
                    }
                }
            }
        }

        return null;
    }

    /*
     * If we have mod directory, get from that, if not from the assets
     * returns NULL if failed (Does not toast, that it is a modding problem)
     */
    public static String readAssetTextFile(AssetManager am, String filename){
        return readAssetTextFile(am, filename, false);
    }

    /**
     * If we have mod directory, get from that, if not from the assets
     * returns NULL if failed (Does not toast, that it is a modding problem)
     * @param silent in case of error, keep the mod settings and do not log the error.
     */
    public static String readAssetTextFile(AssetManager am, String filename, boolean silent){
        String modPathStart =FileManager.getModDir();

        // A mod directory takes precedence over a URI folder.
        if(modPathStart != null){

            String path = modPathStart + "/" + filename;

            try {
                String modContent = ZTSPacket.Files.readStringFileFromLocation(path);
                return modContent;
            } catch (Exception e) {
                if(!silent) {
                    // Dropping the mod setting sends later reads to the assets, but this call
                    // still returns null.
                    FileManager.clearModDir(); //reset it to go for the non-modded
                    String msg = "ONLy MODDED CASE ERROR file:"+path + " err:"+Log.getStackTraceString(e);
                    Log.e("Error on loading file:", msg);
                    setLastFileLoadException(msg);
                }
            }

            return null;
        }
        else  if(FileManager.isModdedByURI()){

            try {

                InputStream inputStream = getBufferedInputStreamFromModUri(filename);

                if (inputStream == null) {
                    throw new FileNotFoundException("File not found via URI: " + filename);
                }

                StringBuilder content = new StringBuilder();
                // Lines are re-joined with '\n', so CRLF files come back with LF and every result
                // ends in a newline. Decoding uses the platform default charset.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append('\n');
                    }
                }
                return content.toString();

            } catch (Exception e) {
                if(!silent) {
                    FileManager.clearModDir(); //reset it to go for the non-modded
                    String msg = "ONLY MODDED URI CASE ERROR file:"+filename + " err:"+Log.getStackTraceString(e);
                    Log.e("Error loadfile (URI):", msg);
                    setLastFileLoadException(msg);
                }
            }

            return null;
        }
        else{
            return ZTSPacket.Files.readAssetTextFile(am, filename);
        }
    }

    public static String readAssetTextFile(Context context, String filename){

        return readAssetTextFile(context.getAssets(), filename);
    }

    /**
     * If we have mod directory, list from that, if not from the assets
     * @param dirFrom: ex content/scenarios
     */
    public static String[] listAssetFileNames(AssetManager am, String dirFrom){
        String modPathStart =FileManager.getModDir();
        if(modPathStart != null){

            String path = modPathStart + "/" + dirFrom;


            // A missing or unreadable directory yields an empty array, not null.
            File[] files = new File(path).listFiles();


            String[] arr = new String[files != null ? files.length : 0];
            if(files!=null){
                for (int i = 0; i < files.length; i++) {
                    arr[i] = files[i].getName();
                }
            }
            return arr;
        }
        else  if(FileManager.isModdedByURI()){

            // Unlike the assets branch, dirFrom is not trimmed here and must match an index key
            // exactly, e.g. "content/scenarios" without slashes.
            List<DocumentFile> list = cachedDocFileDirectoryTree.listDir(dirFrom);
            if(list==null)
                return new String[0];
            String[] arr = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                arr[i] = list.get(i).getName();
            }
            return arr;
        }
        else{

            //clean the format
            String extDirFrom = dirFrom == null ? "" : dirFrom.trim();
            while (extDirFrom.startsWith("/"))
                extDirFrom = extDirFrom.substring(1).trim();

            while (extDirFrom.endsWith("/"))
                extDirFrom = extDirFrom.substring(0,  extDirFrom.length() - 1).trim();

            String[] filz = ZTSPacket.Files.listAssetFileNames(am, extDirFrom);

            Log.e("COSM", "listAssetFileNames(inner): dirFrom:" + extDirFrom + " files: " + filz.length);

            return filz;
        }
    }




    /**
     * Content of the manual strings xml file of the mod directory, null if not loaded.
     */
    //--------------------------------------------------------------------------------------------------------------------
    public static String xmlStringsFile;


    public static void loadManualStringsFile(){

        // The field is reset first, so a failed read leaves null rather than the previous strings.
        xmlStringsFile = null;
        try {
            // getModDir is not checked here. Without a mod directory the read fails, the error is
            // logged and xmlStringsFile stays null.
            String path =FileManager.getModDir() + "/" + Defines.fileManualStrings;
            xmlStringsFile =  ZTSPacket.Files.readStringFileFromLocation(path);
            Log.e("load manual string file", "OK:"+path);
        } catch (Exception e) {
        Log.e("load manual string file", "error:"+Log.getStackTraceString(e));
        }
    }

    /**
     * This is a plain text search, not XML parsing: for <string name="title">Hello</string> and
     * key "title" it returns "Hello". The first quoted match anywhere in the file wins, the text
     * stops at the first '<', and entities are not unescaped.
     */
    public static String findTextInXMLStringFile(String key){

        String XMLStringfile = xmlStringsFile;
        if(XMLStringfile == null){
            return null;
        }

        String filter = "\""+key+"\"";
        int iof = XMLStringfile.indexOf(filter);
        if(iof == -1){
            return null;
        }
        int sepchr = XMLStringfile.indexOf(">", iof);
        if(sepchr == -1){
            return null;
        }
        int endsepchr = XMLStringfile.indexOf("<", sepchr);
        if(endsepchr == -1){
            return null;
        }

        String text = XMLStringfile.substring(sepchr+1, endsepchr);

        return text;
    }

}
