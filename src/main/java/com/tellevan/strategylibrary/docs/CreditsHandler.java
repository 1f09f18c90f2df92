/*
 * Loads artist credits from a pipe-separated asset file into a static map keyed by file name,
 * filled lazily on the first lookup. getCreditForFileWithGfx creates the map and reads the file
 * once, then answers every later call from the map.
 */
package com.tellevan.strategylibrary.docs;

import android.content.res.AssetManager;
import android.util.Log;

import com.library.zts.ZTSApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class CreditsHandler {
	/**
	 * Null until the first lookup; readCreditsTextFile writes into it, so the map must exist
	 * before that method runs.
	 */
	public static HashMap<String, CreditEntry> credits;
	public static class CreditEntry{
		public String fname;
		public String licence;
		public String artist;
		public String extras;
		public CreditEntry(String _fname, String _artist, String _licence) {
			super();
			fname = _fname;
			licence = _licence;
			artist = _artist;
		}
	}
	
	public static String readCreditsTextFile(AssetManager am, String filename) {
        StringBuilder fileContents = new StringBuilder();
        InputStream is;
        try {
            is = am.open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    if (line != null&&!line.isEmpty()) {
                    	// Limit -1 keeps trailing empty fields, so "Ann|CC0|" yields three parts
                    	// with an empty file name; missing fields default to "".
                    	String[]parts = line.split("\\|",-1);
                    	
                    	String artist=parts.length > 0? parts[0].trim():"";
                    	String licence=parts.length > 1? parts[1].trim():"";
                    	String fname=parts.length > 2? parts[2].trim():"";
                    	String  extras=parts.length > 3? parts[3].trim():"";
                    	
                    	CreditEntry creditEntry = new CreditEntry(fname, artist, licence);
                    	// A later line with the same file name replaces the earlier entry.
                    	credits.put(fname, creditEntry);
                    	
					}
                    // Empty lines are not parsed but are still copied into the returned text.
                    fileContents.append(line + "\n");
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
           // A missing or unreadable file gives null; entries parsed before the failure stay in
           // the map.
           return null;
        }
        return fileContents.toString();
	}

	public static CreditEntry getCreditForFileWithGfx(String fname) {
		if (fname==null) {
			return null;
		}
		// Strips every "gfx/" occurrence, so "gfx/tank.png" is looked up as "tank.png".
		String key = fname.replace("gfx/", "");
		Log.e("CREDIT","has?:"+key);
		if (credits==null) {
			credits = new HashMap<String, CreditEntry>();
			// The map is created before reading, so a failed read leaves it empty and the file is
			// not read again.
			readCreditsTextFile(ZTSApplication.getContext().getAssets(), "permission_evidences/credits.txt");
		}
		return credits.get(key);
	}
}
