/*
 * Renders a player's stats page as HTML from an asset template. getPlayerStatsHtml reads the
 * template, fills it with one row per known tech, three "current/limit" summary rows and an XP
 * text, then outputs the result. A missing template returns an error string instead of HTML.
 */
package com.tellevan.strategylibrary.docs;

import android.util.Log;

import com.library.HTML.Template;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class TemplateGameStats {

	/**
	 * Builds the stats page of a player from the game stats template.
	 * @param p the player
	 * @return the html, an error text if the template is missing, or null if templating fails
	 */
	public static String getPlayerStatsHtml(Player p) {
		// Kept as the return value when the asset cannot be read.
		String templateHtml = "file notfound:"+Defines.TEMPLATE_GAME_STAT_FILENAME;
		try {
			templateHtml = FileManager.readAssetTextFile(ZTSApplication.getContext(), Defines.TEMPLATE_GAME_STAT_FILENAME);
		} catch (Exception e) {
			Log.e("readAssetTextFile","filenotfound:"+Defines.TEMPLATE_GAME_STAT_FILENAME+Log.getStackTraceString(e));
			return templateHtml;
		}
		String html="";
		try {
			Template template =  new Template(new String[] {"filecontent",templateHtml});
			appendAlreadyInventedTechs(p, template);
			appendUnitCounts(p, template);
			// The XP text gets "XP stats<br>" as its heading; the boolean flags are passed through
			// to XpHandler unchanged.
			template.setParam("txt_debug", XpHandler.getXPText("XP stats<br>", p, false,true,true));
			
			html=template.output();
		} catch (IllegalStateException e) {
			return null;
		}
		 catch (IOException e) {
			return null;
		}
		return html;
		
	}

	private static void appendAlreadyInventedTechs(Player p, Template template) {
		// A player with no tech set leaves l_techs unset rather than setting an empty list.
		if (p.techs==null) {
			return;
		}
		String basePath = Defines.basePath;
		Vector<Hashtable<String,String>> lst=new Vector<Hashtable<String,String>>();
		// The ArrayList constructor copies the tech collection, so the loop walks a snapshot of
		// it.
		ArrayList<Integer> techList = new ArrayList<Integer>(p.techs);
		for (final int	 techID : techList) {
			Unit tech = UnitSamples.getSample(techID);
			
			Hashtable<String,String> lvtechRow=new Hashtable<String,String>();
			// The image path is the base path joined with the image name that Ui gives for the
			// tech.
			lvtechRow.put("lv_tech_img", basePath+Ui.getImgName(tech));
			lvtechRow.put("lv_tech_name", tech.name());
			lvtechRow.put("lv_tech_id", String.valueOf(techID));
			lvtechRow.put("lv_tech_desc", 
					Tools.getTextFromStringID(Unit.getDescriptiveTextFormat(tech.unitTypeName),Lang.getString(R.string.label_tab_tech_no_descr)));
			lst.addElement(lvtechRow);
		}
		
		template.setParam("l_techs", lst);
	}
	
	private static void appendUnitCounts(Player p, Template template) {
		Player.BuildingsStats buildingStats = p.countBuildings(0);
		int unitCountForPop = p.getUnitCountForPopLimit(p.map);
		
		template.setParam("v_player_name", p.name);
		Vector<Hashtable<String,String>> summary=new Vector<Hashtable<String,String>>();
		
		Hashtable<String,String> lv_sum=new Hashtable<String,String>();
		lv_sum.put("lv_summed", Lang.getString(R.string.label_tab_factories));
		// Each summary row reads "current/limit", e.g. "3/5" for three factories out of five
		// buildable.
		lv_sum.put("lv_sum", buildingStats.factories+"/"+buildingStats.totalBuildableFactories);
		summary.addElement(lv_sum);//faktory
		
		 lv_sum=new Hashtable<String,String>();
		lv_sum.put("lv_summed",Lang.getString(R.string.label_tab_mega));
		lv_sum.put("lv_sum", buildingStats.megas+"/"+buildingStats.totalBuildableMegas);
		summary.addElement(lv_sum);// mega
		
	    lv_sum=new Hashtable<String,String>();
		lv_sum.put("lv_summed",Lang.getString(R.string.label_tab_pop));
		// Population compares units counted toward the pop limit with the game's maxPop.
		lv_sum.put("lv_sum", unitCountForPop+"/"+p.map.game.maxPop);
		summary.addElement(lv_sum);//pop
		
		template.setParam("l_sums", summary);
	}
}
