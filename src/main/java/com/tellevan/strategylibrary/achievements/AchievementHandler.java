/*
 * Holds achievement definitions and grants achievements by merging a player's counters into an
 * account's. Definitions come from LoadAchievements.loadedAchievements by id. merge grants reached
 * in-game achievements from the player's counter, and adds out-game counts to the account before
 * checking them. Each grant is recorded in Achievements and announced with an ACHIEVEMENT_REACHED
 * notification.
 */
package com.tellevan.strategylibrary.achievements;

import com.tellevan.strategylibrary.AccountDataHandler.AccountData;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.LoadAchievements;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.messaging.NotifMessage.ENotifMessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;

public class AchievementHandler {

	public class AchievementDefinitions 
	{
		public ArrayList<AchievementDefinition> achievementDefinitions;
	}
	
	static enum EAchievementGameType { NA, ANY, MULTIPLAYER, MULTIPLAYER_OR_CAMPAIGN, CAMPAIGN, RANDOM };
	
	public enum EAchievementType 
	{  
		KILL_ANY_OF_WHATS_AMOUNT_TIMES, KILL_ALL_OF_WHATS,
		PRODUCE_ANY_OF_WHATS_AMOUNT_TIMES, PRODUCE_ALL_WHATS, 
		CONVERT_ANY_OF_WHATS_AMOUNT_TIMES, CONVERT_ALL_OF_WHATS, 
		PLAY_AMOUNT_NUMBER_OF_TURNS, 
		BUY_AMOUNT_OF_UPGRADE, BUY_AMOUNT_GEMCOST_OF_UPGRADE,
		GET_AMOUNT_GEMS_BY_DONATE, 
		UPGRADE_EFFECT_USED_AMOUNT_TIMES_OUT_GAME, UPGRADE_EFFECT_USED_AMOUNT_TIMES_IN_GAME,
		CHAT_USED_AMOUNT_TIMES,
		WON_CAMPAINGN_MAP, WON_RANDOM_MAP, WON_MULTIPLAYER_MAP
	};
	public enum EAchievementScope { GLOBAL, IN_ONE_GAME, IN_ONE_TURN, IN_ONE_DAY }; 

	public class AchievementDefinition
	{
		
		/**
		 * These fields are transient, so default serialization skips them; anyWhats picks the rule
		 * that isReached and the event handling use.
		 */
		public transient boolean anyWhats;
		public transient HashSet<Integer> whats, withs;
		public EAchievementType cntType;
		EAchievementGameType gameType;
		public EAchievementScope scope;
		Integer amount;
		public transient String niceName;
		public String id;
		public String imgName;
		public Unit.UnitList trnWhat, trnWith;
		String googleId;

		/**
		 * A null counter is never reached. With anyWhats the count must reach amount, so amount 5
		 * needs a value of 5 or more; otherwise the remaining list must exist and be empty.
		 */
		boolean isReached(Counter c)
		{
			if (c==null)
			{
				return false;
			}
			boolean isAchieved = false;
			if (anyWhats )
			{
				if (c.value>=amount)
				{
					isAchieved = true;
				}
			} else
			{
				if (c.unprocessedWhats != null)
				{
					if (c.unprocessedWhats.size() == 0)
					{
						isAchieved = true;
					}
				}
			}
			return isAchieved;
		}
		
		/**
		 * Returns a new list on each call, so counters can remove entries without changing the
		 * definition's set.
		 */
		ArrayList<Integer> getWhatsArrayList()
		{
			ArrayList<Integer> list = new ArrayList<Integer>();
			for (Integer w : whats)
			{
				list.add(w);
			}
			return list;
		}
		
		/**
		 * Only these two scopes count as in-game; GLOBAL and IN_ONE_DAY go through the account
		 * totals in merge.
		 */
		boolean isInGameKind()
		{
			return (scope == EAchievementScope.IN_ONE_GAME || scope == EAchievementScope.IN_ONE_TURN);
		}
		
		public void fillTexts()
		{
			this.niceName=Tools.getTextFromStringID(id, id);
		}
		
	}	
	
	public static AchievementDefinitions getSample()
	{
		return null;
	}
	
	/**
	 * Scans every loaded definition and skips null entries; the list is empty when no definition
	 * has the type.
	 */
	public static ArrayList<AchievementDefinition> getAchievementsOfType(EAchievementType t)
	{
		ArrayList<AchievementDefinition> list = new ArrayList<AchievementDefinition>();
		for (Entry<String, AchievementDefinition> e : LoadAchievements.loadedAchievements.entrySet())
		{
			AchievementDefinition d = e.getValue();
			if (d != null)
			{
				if (t == d.cntType)
				{
					list.add(d);
				}
			}
		}
		return list;
	}
	
	/**
	 * These four types are counted on the account; eventOccurs sends every other type through the
	 * per-game list.
	 */
	public static boolean isOutGameAchievement(EAchievementType t)
	{
		return (t == EAchievementType.GET_AMOUNT_GEMS_BY_DONATE || t == EAchievementType.BUY_AMOUNT_OF_UPGRADE || t== EAchievementType.BUY_AMOUNT_GEMCOST_OF_UPGRADE ||  t == EAchievementType.UPGRADE_EFFECT_USED_AMOUNT_TIMES_OUT_GAME);
	}
	
	/**
	 * Returns true if any counter was granted or moved to the account. Ids already achieved are
	 * skipped, and their player counters are left as they are.
	 */
	public static boolean merge(AccountData ad, CounterValues accountCv, CounterValues playerCv, Achievements a)
	{
		boolean somethingMerged = false;
		for (Entry<EAchievementScope, HashMap<String, Counter>> e : playerCv.getCountedsByScopeCache().entrySet())
		{
			HashMap<String, Counter> mapOfCounters = e.getValue();
			HashMap<String, Counter> scopeMap = mergeGetScopeCounters(accountCv,e.getKey());
			for (Entry<String, Counter> e1 : mapOfCounters.entrySet())
			{
				Counter playerC = e1.getValue();
				String id = e1.getKey();
				AchievementDefinition def = LoadAchievements.loadedAchievements.get(id);
				if (def != null)
				{
					if (!a.achieveds.containsKey(id))
					{
						// In-game kinds are judged on the player's counter alone, and that counter
						// is reset after granting, so the next game starts again from zero.
						if (def.isInGameKind())
						{
							if (def.isReached(playerC))
							{
								a.achieve(id);
								ad.addNotifMessage(new NotifMessage(ENotifMessageType.ACHIEVEMENT_REACHED, id));							
								playerC.reset(def);
								somethingMerged = true;
							}
						}
						// Out-game kinds add the player's count to the account, then reset the
						// player's counter so the next merge does not add it twice. addValue puts
						// any new account counter into the scope map fetched above, so the lookup
						// below finds it.
						if (!def.isInGameKind())
						{
							//out game
							accountCv.addValue(id, playerC.value);
							playerC.reset(def);
							Counter accountC = scopeMap.get(id);
							if (def.isReached(accountC))
							{
								a.achieve(id);
								ad.addNotifMessage(new NotifMessage(ENotifMessageType.ACHIEVEMENT_REACHED, id));							
								accountC.reset(def);
							}
							somethingMerged = true;
						}
					}
						
				}
			}
		}
		return somethingMerged;
	}

	/**
	 * Gets the account's map for a scope, or creates one and stores it in the cache, so counters
	 * that addValue adds later land in this same map.
	 */
	private static HashMap<String, Counter> mergeGetScopeCounters(CounterValues accountCv,
			EAchievementScope eAchievementScope) 
	{
		HashMap<String,Counter> scopeMap = accountCv.getCountedsByScopeCache().get(eAchievementScope);
		if (scopeMap == null)
		{
			scopeMap = new HashMap<String, Counter>();
			accountCv.getCountedsByScopeCache().put(eAchievementScope, scopeMap);
		}
		return scopeMap;
	}

	
	
}
