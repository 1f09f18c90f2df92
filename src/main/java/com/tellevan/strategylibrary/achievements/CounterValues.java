/*
 * Keeps achievement progress for one owner, either an account or a player. Progress is held as
 * Counters keyed by id, plus a scope-grouped index that holds the same Counter objects.
 * initAchList picks the ids that may progress in the current game, and the eventOccurs methods
 * advance counters, granting out-game achievements at once. scopeEnded resets unreached counters
 * of a scope.
 */
package com.tellevan.strategylibrary.achievements;

import android.util.Log;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountDataHandler.AccountData;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.achievements.AchievementHandler.AchievementDefinition;
import com.tellevan.strategylibrary.achievements.AchievementHandler.EAchievementGameType;
import com.tellevan.strategylibrary.achievements.AchievementHandler.EAchievementScope;
import com.tellevan.strategylibrary.achievements.AchievementHandler.EAchievementType;
import com.tellevan.strategylibrary.files.LoadAchievements;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.Maps.EMapTypes;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.messaging.NotifMessage.ENotifMessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

public class CounterValues {

	HashMap<String, Counter> counteds = new HashMap<String, Counter>();
	/**
	 * Null when the object is built without a game, and in that case in-game events are ignored.
	 */
	ArrayList<String> achToCheckInThisGame;
	/**
	 * This field is transient, so it may be null after loading; getCountedsByScopeCache then
	 * rebuilds it from counteds.
	 */
	private transient HashMap<EAchievementScope, HashMap<String, Counter>> countedsByScopeCache = new HashMap<EAchievementScope, HashMap<String,Counter>>();
	

	public CounterValues(Game game)
	{
		initAchList(game,null);
	}
	
	/**
	 * Leaves the list unchanged when game is null. Unknown maps, user-designed maps and design
	 * drafts get an empty list, so no in-game achievement progresses on them.
	 */
	public void initAchList(Game game, AccountDataHandler adh)
	{
		if (game != null)
		{
			
			if (adh == null)
			{
				adh = new AccountDataHandler(ZTSApplication.getContext());				
			}
			AccountData accountData = adh.getAccountData();
			achToCheckInThisGame = new ArrayList<String>();
			MapIdent mi = Maps.getMap(game.mWorldMap.mapName);
			
			for(Entry<String, AchievementDefinition> e: LoadAchievements.loadedAchievements.entrySet())
			{
				String id = e.getKey();
				AchievementDefinition d = e.getValue();
				if (mi != null && !accountData.isUserDesignedMap(game.mWorldMap.mapName) && !game.isMapDesignDraft)
				{
					// test 1: network and achievement restricted to network
					if (game.isNetworkGame && 
							(   d.gameType == EAchievementGameType.MULTIPLAYER 
							 || d.gameType == EAchievementGameType.MULTIPLAYER_OR_CAMPAIGN
							 || d.gameType	== EAchievementGameType.ANY ))
					{
						// Each continue skips the later tests, so an id that matches several tests
						// is added only once. For example, an ANY definition in a network game on
						// a FIX map is added here.
						achToCheckInThisGame.add(id);
						continue;
					}
					
					// test2 :campaign test
					if (  ( mi.mapType == EMapTypes.CAMPAIGN 
					     || mi.mapType == EMapTypes.TUTO
					     ) 
						  && (d.gameType == EAchievementGameType.MULTIPLAYER_OR_CAMPAIGN
						     || d.gameType == EAchievementGameType.ANY))
					{
						achToCheckInThisGame.add(id);
						continue;
					}
					
					// test 3 random test
					if ( (mi.mapType == EMapTypes.FIX 
						 || mi.mapType == EMapTypes.MP_SCENARIO ) 
						 && ( d.gameType == EAchievementGameType.RANDOM
						    || d.gameType == EAchievementGameType.ANY
					         )   )
					{
						achToCheckInThisGame.add(id);
						continue;
					}
				} 
			}
		}
	}
	public HashMap<EAchievementScope, HashMap<String,Counter>> getCountedsByScopeCache() 
	{
		// Groups the counters by the scope of their definition; counters whose id has no loaded
		// definition stay out of the index.
		if (countedsByScopeCache == null)
		{
			countedsByScopeCache = new HashMap<EAchievementScope, HashMap<String,Counter>>();
			if (counteds != null)
			{
				for( Entry<String, Counter> e : counteds.entrySet())
				{
					Counter v = e.getValue();
					String k = e.getKey();
					AchievementDefinition def = LoadAchievements.loadedAchievements.get(k);
					if (def != null)
					{
						addToScopedList(k,v,def);
					}
				}
			}
		}
		return countedsByScopeCache;
	}

	/**
	 * A new counter starts at v, and an existing one has v added to it: two calls with 2 give 4.
	 */
	void addValue(String id, int v) 
	{
		Counter c = counteds.get(id);
		if (c == null)
		{
			AchievementDefinition def = LoadAchievements.loadedAchievements.get(id);
			c = new Counter(v);
			addToLists(id, c,def);
		} else
		{
			c.value+=v;
		}
	}
	
	/**
	 * On first use this creates a list-based counter holding all the definition's whats, then
	 * removes this what. A what that was already removed, or is not in the list, changes nothing.
	 * Example: with whats {3,7}, events 7 and then 3 leave an empty list, which isReached accepts.
	 */
	void addProcessedWhatListItem(String achId, int whatValue) 
	{
		Counter cv = counteds.get(achId);
		if (cv == null)
		{
			AchievementDefinition def = LoadAchievements.loadedAchievements.get(achId);
			cv = new Counter(def.getWhatsArrayList());
			addToLists(achId, cv,def);
		}
		// remove the what by value, not by index
		cv.unprocessedWhats.remove(Integer.valueOf(whatValue));
	}

	/**
	 * Both maps receive the same Counter instance, so a change made through one is seen through
	 * the other.
	 */
	private void addToLists(String id,Counter c, AchievementDefinition def) 
	{		
		counteds.put(id,c);
		addToScopedList(id,c,def);
	}

	private void addToScopedList(String id, Counter c,
			AchievementDefinition def) {
		HashMap<String, Counter> scopeMap = getCountedsByScopeCache().get(def.scope);
		if (scopeMap == null)
		{
			scopeMap = new HashMap<String, Counter>();
			getCountedsByScopeCache().put(def.scope, scopeMap);
		}   			
		scopeMap.put(id, c);
	}


	
	/**
	 * Without account data, out-game types still count but are not granted.
	 */
	public void eventOccurs(EAchievementType type, int amountOfType)
	{
		eventOccurs(null,type,amountOfType);
	}

	// generic amount eventhandler: in game counters or out game achievements
	public void eventOccurs(AccountData ad, EAchievementType type, int amountOfType)
	{
		// In-game types advance only ids picked for this game.
		if (!AchievementHandler.isOutGameAchievement(type))
		{
			if (achToCheckInThisGame == null)
			{
				return;
			}
			for (String id : achToCheckInThisGame)
			{
				AchievementDefinition achDef = LoadAchievements.loadedAchievements.get(id);
	
				if (achDef != null)
				{
					if (achDef.cntType == type)
					{
						addValue(id,amountOfType);				
					} 
				}
			}
		}	else 
		{
			// Out-game types apply to every definition of the type, not only to this game's list.
			// A counter that is already reached is not advanced. One that reaches the amount now
			// is granted at once when ad is given. Example: with amount 100 and value 90, an event
			// of 15 gives 105, which grants and notifies.
			ArrayList<AchievementDefinition> list = AchievementHandler.getAchievementsOfType(type);

			for (AchievementDefinition def : list)
			{
				Counter c = getCounter(def.id);
				boolean wasReached = def.isReached(c);
				if (!wasReached)
				{
					addValue(def.id, amountOfType);						
					if (ad != null && def.isReached(getCounter(def.id)))
					{
						ad.getAchievements().achieve(def.id);
						ad.addNotifMessage(new NotifMessage(ENotifMessageType.ACHIEVEMENT_REACHED, def.id));
					}
				}
			}
		}
	}
	
	// generic in game eventhandler
	public void eventOccurs(EAchievementType type, Integer what, Integer with)
	{
		// Every definition in the list must have whats and withs set. An event counts when withs
		// is empty or holds with. If whats is empty, every event counts; with anyWhats, only
		// listed whats count; otherwise the what is crossed off the remaining list.
		if (achToCheckInThisGame == null)
		{
			return;
		}
		for (String id : achToCheckInThisGame)
		{
			AchievementDefinition d = LoadAchievements.loadedAchievements.get(id);

			Log.e("ACH","3 WHATTER: IN GAME: event: "+type.name()+" what:"+what+"achlist:"+achToCheckInThisGame);
			if (d != null )
			{
				if (d.cntType == type)
				{				
					if (d.withs.size() == 0 || d.withs.contains(with))
					{
						if (d.whats.size() == 0)
						{
							addValue(id,1);		
						} else
						{
							if (d.anyWhats)
							{
								if (d.whats.contains(what))
								{
									addValue(id, 1);
								}
							} else
							{
								addProcessedWhatListItem(id, what);
							}
						}
					}
				}
			}
		}
	}


	
	/**
	 * Reached counters are kept and the others are reset. Example: an IN_ONE_TURN counter that
	 * needs 3 and has value 2 goes back to 0 at turn end, while one with value 3 is kept.
	 */
	public void scopeEnded(EAchievementScope scope)
	{
		HashMap<String, Counter> scopeCounter = getCountedsByScopeCache().get(scope);
		if (scopeCounter != null)
		{
			for (Entry<String,Counter> e : scopeCounter.entrySet())
			{
				Counter c = e.getValue();
				String k = e.getKey();
				AchievementDefinition ad = LoadAchievements.loadedAchievements.get(k);
				if (ad != null)
				{
					if (!ad.isReached(c))
					{
						c.reset(ad);
					}
				}
			}
		}
	}


	/**
	 * Returns null when the id has no counter, and isReached treats null as not reached.
	 */
	public Counter getCounter(String achId) 
	{
		Counter c = counteds.get(achId);
		if (c == null)
		{
			return null;
		} else
		{
			return c;
		}
	}
	
	/**
	 * Returns 0 for ids that have no counter.
	 */
	public int getValue(String achId)
	{
		Counter c = counteds.get(achId);
		if (c == null)
		{
			return 0;
		} else
			return c.value;
	}
}
