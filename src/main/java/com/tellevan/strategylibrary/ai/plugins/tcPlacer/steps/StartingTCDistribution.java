/*
 * Hands each location of one candidate combination to a distinct, randomly picked non-neutral
 * player, and writes the pairs into the shared startingTCs map. The combination must have no more
 * locations than there are players, because nextInt with a bound of zero throws. Players left over
 * remain in availablePlayers after run.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class StartingTCDistribution implements TcPlacerStep {
	
	private final List<API.PlayerData> nonNeutralPlayers;
	private final API.PTileLocation availableStartingTCs[];
	private final PluginTcPlacer.TCGenerationResult tcGenerationResult;

	public ArrayList<API.PlayerData> availablePlayers;

	public StartingTCDistribution(List<API.PlayerData> nonNeutralPlayers, API.PTileLocation[] availableStartingTCs,
			PluginTcPlacer.TCGenerationResult tcGenerationResult) {
		this.nonNeutralPlayers = nonNeutralPlayers;
		this.availableStartingTCs = availableStartingTCs;
		this.tcGenerationResult = tcGenerationResult;
	}

	@Override
	public void run() {
		// Unseeded, so the assignment changes from run to run.
		Random random = new Random();
		
		// each starting TC goes to a randomly picked player not served yet
		this.availablePlayers = new ArrayList<>(this.nonNeutralPlayers);
		
		// Wrapped in an ArrayList because the list from Arrays.asList is fixed size and rejects
		// remove.
		List<API.PTileLocation> availableStartingTCs = new ArrayList<API.PTileLocation>(Arrays.asList(this.availableStartingTCs));
		// Walking down from the end means removing index i never moves a location that has not
		// been visited yet.
		for(int i = availableStartingTCs.size() - 1; i >= 0; i--) {
			int rand = random.nextInt(this.availablePlayers.size());
			this.tcGenerationResult.startingTCs.put(
					this.availablePlayers.get(rand), 
					availableStartingTCs.get(i));
			
			this.availablePlayers.remove(rand);
			availableStartingTCs.remove(i);
		}
	}
	
}
