package com.tellevan.strategylibrary.files;

import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.Ui.UiUnit.UnitDefinition;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;

/**
 * when unit definitions created, they will be stored locally in phone
 * every draft has its own local unit type id
 */
public class LocalUnitDrafts
{
	//possible local id range
	public static int LOCAL_UNIT_TYPE_ID_START = 500000;
	public static int LOCAL_UNIT_TYPE_ID_END = 999999;

	public static String PREF_KEY_UNIT_DRAFTS = "PREF_KEY_UNIT_DRAFTS";
	/**
	 * Loaded once from preferences. All changes go to this shared instance and persist only
	 * through saveUnitDraftsToPhone.
	 */
	static UnitDrafts cacheUnitDrafts;

	public static class UnitDraft
	{
		public int localUnitTypeID = 0;
		
		public UnitDefinition ud; 
		
		//if we try to build this unit NOW, this will be the description of what will go wrong
		//if this is set,draft is invalid (have errors) until an ud change invalidates it agian
		public String invalidityReason;
		public boolean isDraftInvalid;
 		
		public UnitDraft(UnitDefinition ud)
		{
			this.ud = ud;
			// The id is taken before the draft is added to the list. Two drafts built before
			// adding either would get the same id.
			this.localUnitTypeID = getUnitDraftsFromPhone().getNextUsableId();
		}
	}
	
	public static class UnitDrafts
	{
		ArrayList<UnitDraft> list = new ArrayList<UnitDraft>();

		/**
		 * Returns the highest id + 1, never below START + 1 once the list is non-empty. Ids 500000
		 * and 500003 give 500004. A lone draft with id 0 gives 500001. An empty list gives START.
		 * It throws on reaching END.
		 */
		public int getNextUsableId()
		{
			int c = LOCAL_UNIT_TYPE_ID_START;
			
			if (list != null && list.size() > 0)
			{
				for (UnitDraft ud : list)
				{
					if (c < ud.localUnitTypeID) c = ud.localUnitTypeID; //use max
				}
				
				c++;
				
				if (c >= LOCAL_UNIT_TYPE_ID_END) throw new RuntimeException("Error upper limit of custom ID reached:" + c);
				
				return c;
			}
			
			return LOCAL_UNIT_TYPE_ID_START;
		}
	}
		 
	/**
	 * adds the unit definition as a new draft, or overwrites the draft with the same unit type name,
	 * then persists and reloads the drafts and records the load errors as the invalidity reason
	 */
	public static UnitDraft addUnitDefinition(UnitDefinition ud)
	{
		UnitDraft d = null;
		
		boolean found = false;
		// Matches by unitTypeName without stopping, so every draft with that name is overwritten
		// and d ends as the last one.
		for (UnitDraft unitDraft : getUnitDraftsFromPhone().list)
		{
			if (Tools.cmpString(unitDraft.ud.unitTypeName, ud.unitTypeName))
			{
				//it's me!
				
				//overwrite
				unitDraft.ud = ud;
				// Cleared only when an existing draft is overwritten, not for a new draft.
				unitDraft.ud.unitStatSheet.unit.transformOnRevive = null;
				
				if (unitDraft.localUnitTypeID == 0) unitDraft.localUnitTypeID = getUnitDraftsFromPhone().getNextUsableId();
				
				found = true;
				d = unitDraft;
			}
		}

		if (!found)
		{
			//create here
			d = new UnitDraft(ud);
			getUnitDraftsFromPhone().list.add(d);
		}
		
		// Validity is reset before reloading. Exceptions are cleared first so that only errors
		// from this refresh and sample build become the reason.
		d.isDraftInvalid = false;
		d.invalidityReason = null; 
		saveUnitDraftsToPhone();
		
		MainMenu.loadExceptionsClear();
		refreshDraftsOnPhone(d);
		
		UnitSamples.getSample(d.localUnitTypeID);
		
		if (MainMenu.hasLoadExceptionToThrow()) d.invalidityReason = MainMenu.getLoadExceptions();
		MainMenu.loadExceptionsClear();

		return d;
	}
		 
	/**
	 * full refresh of all drafts
	 */
	private static void refreshDraftsOnPhone(UnitDraft d)
	{
		// Clears samples of all drafts so getSample rebuilds them from the new definitions.
		for (UnitDraft unitDraft : getListDrafts())
		{
			//clear all drafts from sample list
			UnitSamples.clearSample(unitDraft.localUnitTypeID); 
		}

		FileHandling.addUnitDraftsToFileIdents();
		LoadBuildables.addUnitDraftsToBuildOrderlists();
		LoadBuilders.addUnitDraftsToBuildersList();
		FileHandling.addUnitDrafts(); //creates NEW samples (at getSample), add drafts to sample list
	}

	public static UnitDefinition getDraftUd(int unitType)
	{
		for (UnitDraft unitDraft : getListDrafts())
		{
			if (unitDraft.localUnitTypeID == unitType) return unitDraft.ud;
		}
		
		return null;
	}
	
	/**
	 * Not read-only. It moves ids below START into the local range, and appends "X" to names
	 * already used by a non-draft unit. Any change is persisted. Returns a new list holding the
	 * same draft objects.
	 */
	public static ArrayList<UnitDraft> getListDrafts()
	{
		ArrayList<UnitDraft> a = new ArrayList<UnitDraft>();

		boolean m = false;
		for (UnitDraft unitDraft : getUnitDraftsFromPhone().list)
		{
			a.add(unitDraft);
			if (unitDraft.localUnitTypeID < LocalUnitDrafts.LOCAL_UNIT_TYPE_ID_START)
			{
				//inconsistency found, give it the next id in our range
				unitDraft.localUnitTypeID = getUnitDraftsFromPhone().getNextUsableId();
				Log.e("DYNAMIC", "inconsistency fixed!:" + unitDraft.localUnitTypeID + " " + unitDraft.ud.unitTypeName);
				m = true;
			}
			
			//if the name is already used by a non-draft unit, make the draft's name unique
			int id = FileHandling.translateUnitTypeNameToId(unitDraft.ud.unitTypeName);
			if (id != -1)
			{
				if (!Unit.isUnitDraft(id))
				{
					//found a rooted unit name! error! must avoid that
					unitDraft.ud.unitTypeName += "X";
					m = true;
				}
			}
		}

		//persist if any changes were made
		if (m)
		{
			saveUnitDraftsToPhone();
			Log.e("DYNAMIC", "inconsistency fix pesristed");
		}
		
			
		return a;
	}
		
	/**
	 * Unlike getListDrafts, this does no id or name repair.
	 */
	public static ArrayList<UnitDefinition> getListUds()
	{
		ArrayList<UnitDefinition> a = new ArrayList<UnitDefinition>();

		for (UnitDraft unitDraft : getUnitDraftsFromPhone().list)
		{
			a.add(unitDraft.ud);
		}
			
		return a;
	}

	public static UnitDefinition getUdCloneOfType(int unitTypeID)
	{
		for (UnitDraft unitDraft : getListDrafts())
			if (unitDraft.localUnitTypeID == unitTypeID)
			{
				//clone fast
				Gson gson = new Gson();
				String json = gson.toJson(unitDraft.ud);

				// The Gson round trip gives an independent copy of the serialized fields.
				UnitDefinition n = gson.fromJson(json, UnitDefinition.class);

				//must override, since these ui units unitType id has unitDraftId
				n.unitType = unitDraft.localUnitTypeID;
				return n;
			}
		return null;
	}
	
	public static void saveUnitDraftsToPhone()
	{
		Gson gson = new Gson();
		
		String jsonUnitDraftsData = gson.toJson(getUnitDraftsFromPhone());
		// Stored as zipped JSON under PREF_KEY_UNIT_DRAFTS. getUnitDraftsFromPhone reverses this.
		String unitDraftsData = ZTSPacket.Serializing.getStringZipped(jsonUnitDraftsData);

		Prefs.setString(ZTSApplication.getContext(), PREF_KEY_UNIT_DRAFTS, unitDraftsData);
	}

	public static UnitDrafts getUnitDraftsFromPhone()
	{
		if (cacheUnitDrafts == null)
		{
			Gson gson = new Gson();
			
			String s = Prefs.getString(ZTSApplication.getContext(), PREF_KEY_UNIT_DRAFTS, null);
			if (s != null)
			{
				s = ZTSPacket.Serializing.getStringUnzipped(s);
				cacheUnitDrafts = gson.fromJson(s, UnitDrafts.class);
			}

			// With no stored preference, an empty UnitDrafts is used.
			if (cacheUnitDrafts == null) cacheUnitDrafts = new UnitDrafts();
		}

		return cacheUnitDrafts;
	}
	

	/**
	 * Adds "IS_FUN_UNIT" at most once. It replaces the list rather than changing the existing one.
	 */
	private static void fakeAddFunUnitSpec(UnitDefinition c)
	{
		if (c.unitStatSheet.unit.trnSpecUnitActions != null)
		{
			for (String s : c.unitStatSheet.unit.trnSpecUnitActions)
				if (Tools.cmpString("IS_FUN_UNIT", s)) return;
			
			ArrayList<String>s = new ArrayList<String>(c.unitStatSheet.unit.trnSpecUnitActions); //refer as new
			s.add("IS_FUN_UNIT");
			Log.e("TRN","trnSpecUnitActions IS_FUN_UNIT.");
			c.unitStatSheet.unit.trnSpecUnitActions = s;
		}
		else
		{
			c.unitStatSheet.unit.trnSpecUnitActions = new ArrayList<String>();
			c.unitStatSheet.unit.trnSpecUnitActions.add("IS_FUN_UNIT"); 
		}

	}



}
