package com.tellevan.strategylibrary.ai.plugins.pluginCore;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * This class is used to hold methods to perform pathfinding related operations.
 */
public class TilePathOperations
{
	//aStarPath uses the A* search algorithm to find a path between two tiles.
	//Parameters are as follows:
	//TerrainGrid - the terrain grid to find a path on.
	//startRow, startCol - the tile the path starts at.
	//targetRow, targetCol - the tile the path ends at. The search runs backwards from this tile.
	//tileCosts - the movement cost of each tile. A value of -1 or lower is interpreted as the tile being impassable.
	//Returns an empty list if no path exists.
	//The resulting list starts with the start tile and ends with the target tile.
	public static ArrayList<API.PTileLocation> aStarPath(TerrainGrid map, int startRow, int startCol, int targetRow, int targetCol, float[][] tileCosts)
	{
		// Columns are checked against row 0's length only, so every row must be at least that
		// long.
		if (map.terrainTiles.length < 1 || startRow < 0 || startRow >= map.terrainTiles.length || startCol < 0 || startCol >= map.terrainTiles[0].length || targetRow < 0 || targetRow >= map.terrainTiles.length || targetCol < 0 || targetCol >= map.terrainTiles[0].length)
			throw new IndexOutOfBoundsException("At least one of the specified tiles is not in the map: startRow:" + startRow + " startCol:" + startCol + " map.terrainTiles.length:" + map.terrainTiles.length + " map.terrainTiles[0].length:" + map.terrainTiles[0].length);

		HashMap<AStarNode, AStarNode> openListIndex = new HashMap<>();
		PriorityQueue<AStarNode> openListQueue = new PriorityQueue<>();
		ArrayList<AStarNode> closed = new ArrayList<>();

		// The search runs from target to start. Following the previous links from the start tile
		// then gives the path in start-to-target order without reversing.
		AStarNode startingNode = new AStarNode(targetRow, targetCol);
		openListIndex.put(startingNode, startingNode);
		openListQueue.add(startingNode);

		while (!openListQueue.isEmpty())
		{
			AStarNode currentNode = openListQueue.poll();
			openListQueue.remove(currentNode);
			closed.add(currentNode);

			// Stopping here leaves the start as the last closed node, which the path rebuild below
			// relies on.
			if (currentNode.currentRow == startRow && currentNode.currentCol == startCol)
				break;

			ArrayList<AStarNode> adjacents = new ArrayList<>();

			for (API.PTileLocation _location: map.getAdjacentTiles(new API.PTileLocation(currentNode.currentRow, currentNode.currentCol)))
				adjacents.add(new AStarNode(_location));

			for (int i = 0; i < adjacents.size(); i++)
			{
				AStarNode adjacentNode = adjacents.get(i);
				float cost;

				// Charging the neighbour's own cost matches calculateMovementCost, because walking
				// forward each step costs the tile being left. An impassable current tile expands
				// nothing, so an impassable target gives an empty path unless it is also the
				// start.
				if (tileCosts[currentNode.currentRow][currentNode.currentCol] > -1)
					cost = tileCosts[adjacentNode.currentRow][adjacentNode.currentCol];
				else
					cost = -1;

				if (cost > -1)
				{
					// Nodes are equal by position, so the index returns the stored instance for
					// this freshly built one.
					if (openListQueue.contains(adjacentNode))
					{
						AStarNode openListEquivalentNode = openListIndex.get(adjacentNode);

						// Only a strictly cheaper route replaces the recorded one.
						if (openListEquivalentNode.gCost > (currentNode.gCost + cost))
						{
							openListEquivalentNode.previous = currentNode;
							openListEquivalentNode.gCost = currentNode.gCost + cost;
							openListEquivalentNode.fCost = openListEquivalentNode.hCost + openListEquivalentNode.gCost;

							//We need to remove and re-add it to get the queue to resort it if its fCost was changed.
							openListQueue.remove(openListEquivalentNode);
							openListQueue.add(openListEquivalentNode);
						}
					}
					else
					{
						// Closed nodes are never reopened.
						if (!closed.contains(adjacentNode))
						{
							adjacentNode.previous = currentNode;
							adjacentNode.gCost = currentNode.gCost + cost;
							// Manhattan distance to the start. For example, 3 rows and 4 columns
							// away gives 7, which is added to gCost in tileCosts units.
							adjacentNode.hCost = Math.abs(startRow - adjacentNode.currentRow) + Math.abs(startCol - adjacentNode.currentCol);
							adjacentNode.fCost = adjacentNode.gCost + adjacentNode.hCost;
							openListIndex.put(adjacentNode, adjacentNode);
							openListQueue.add(adjacentNode);
						}
					}
				}
			}
		}

		ArrayList<API.PTileLocation> path = new ArrayList<>();
		// closed always holds at least the target node, so the lookup below cannot fail. If the
		// queue ran dry first, the last node's chain doesn't contain the start.
		boolean startFound = false;

		//If the start tile was reached it is the last closed node, so the path can be followed back from there to the target.
		for (AStarNode currentNode = closed.get(closed.size() - 1); currentNode != null; currentNode = (AStarNode)currentNode.previous)
		{
			if (currentNode.currentRow == startRow && currentNode.currentCol == startCol)
				startFound = true;

			// The chain runs from the start toward the target, so the target is added last.
			path.add(new API.PTileLocation(currentNode.currentRow, currentNode.currentCol));
		}

		if (startFound)
			return path;
		else
			return new ArrayList<>();
	}

	//This method calculates how much movement a particular path would cost.  The cost of every tile on the path except the last one is summed.
	public static float calculateMovementCost(Collection<API.PTileLocation> path, float[][] tileCosts)
	{
		// For a path A, B, C this returns cost(A) + cost(B). An empty or single-tile path gives 0.
		float totalCost = 0;
		Iterator<API.PTileLocation> pathIterator = path.iterator();

		while (pathIterator.hasNext())
		{
			API.PTileLocation currentTile = pathIterator.next();

			if (pathIterator.hasNext())
			{
				totalCost += tileCosts[currentTile.row][currentTile.column];
			}
			else
				break;
		}

		return totalCost;
	}

	//positionCenteredBFT performs a lowest-cost-first traversal on a TerrainGrid starting at the specified row and column.  This method does not handle negative costs.
	//The returned list is in the order that the tiles were reached, meaning costs never decrease for higher indices of the array list.
	//Only tiles with a cost between min and max are returned.
	public static ArrayList<SimpleCostNode> positionCenteredBFT(TerrainGrid map, int row, int col, float[][] tileCosts, float min, float max)
	{
		// Columns are checked against row 0's length only.
		if (map.terrainTiles.length < 1 || row < 0 || row >= map.terrainTiles.length || col < 0 || col >= map.terrainTiles[0].length)
			throw new IndexOutOfBoundsException("The specified tile is not in the map");

		SimpleCostNode currentNode;
		HashMap<SimpleCostNode, SimpleCostNode> openListIndex = new HashMap<>();
		PriorityQueue<SimpleCostNode> openListQueue = new PriorityQueue<>();
		ArrayList<SimpleCostNode> closed = new ArrayList<>();

		SimpleCostNode startingNode = new SimpleCostNode(row, col);
		openListIndex.put(startingNode, startingNode);
		openListQueue.add(startingNode);

		while (!openListQueue.isEmpty())
		{
			currentNode = openListQueue.poll();

			// The queue is ordered by cost, so once one node exceeds max, every remaining node
			// does too. Nothing above max is ever closed.
			if (currentNode.cost > max)
				break;

			openListQueue.remove(currentNode);
			closed.add(currentNode);

			ArrayList<SimpleCostNode> adjacents = new ArrayList<>();

			for (API.PTileLocation _location: map.getAdjacentTiles(new API.PTileLocation(currentNode.currentRow, currentNode.currentCol)))
				adjacents.add(new SimpleCostNode(_location));

			for (int i = 0; i < adjacents.size(); i++)
			{
				SimpleCostNode adjacentNode = adjacents.get(i);
				float cost;

				// Moving outward, each step costs the tile being left. For example, with a start
				// cost of 2, each neighbour is reached at 2. Impassable neighbours are never
				// entered.
				if (tileCosts[adjacentNode.currentRow][adjacentNode.currentCol] > -1)
					cost = tileCosts[currentNode.currentRow][currentNode.currentCol];
				else
					cost = -1;

				if (cost > -1)
				{
					// Nodes are equal by position, so the index returns the stored instance.
					if (openListQueue.contains(adjacentNode))
					{
						SimpleCostNode openListEquivalentNode = openListIndex.get(adjacentNode);

						if (openListEquivalentNode.cost > (currentNode.cost + cost))
						{
							openListEquivalentNode.previous = currentNode;
							openListEquivalentNode.cost = currentNode.cost + cost;

							//We need to remove and re-add it to get the queue to resort it since its cost was changed.
							openListQueue.remove(openListEquivalentNode);
							openListQueue.add(openListEquivalentNode);
						}
					}
					else
					{
						if (!closed.contains(adjacentNode))
						{
							adjacentNode.previous = currentNode;
							adjacentNode.cost = currentNode.cost + cost;
							openListIndex.put(adjacentNode, adjacentNode);
							openListQueue.add(adjacentNode);
						}
					}
				}
			}
		}


		//Remove the closed nodes that cost less than min.
		for (int i = closed.size() - 1; i >= 0; i--)
			if (closed.get(i).cost < min)
				closed.remove(i);

		// Closed nodes are in the order they were polled, so costs never decrease along the list.
		return closed;
	}

	//The return points will be ordered in order of nondecreasing cost, so when iterating through an ArrayList of these points, later nodes are either at
	//the same or higher cost than the node being viewed.
	public static ArrayList<SimpleCostNode> positionCenteredBFT(TerrainGrid map, int row, int col, float[][] tileCosts, float max)
	{
		// A min of negative infinity keeps every node up to max.
		return positionCenteredBFT(map, row, col, tileCosts, Float.NEGATIVE_INFINITY, max);
	}

	public static ArrayList<SimpleCostNode> positionCenteredBFT(TerrainGrid map, int row, int col, float[][] tileCosts)
	{
		// A max of positive infinity returns every reachable tile.
		return positionCenteredBFT(map, row, col, tileCosts, Float.POSITIVE_INFINITY);
	}

	public static class PathNode
	{
		public final int currentRow;
		public final int currentCol;
		public PathNode previous;

		public PathNode(int currentRow, int currentCol, PathNode previous)
		{
			this.currentRow = currentRow;
			this.currentCol = currentCol;
			this.previous = previous;
		}

		public PathNode(int currentRow, int currentCol)
		{
			this(currentRow, currentCol, null);
		}

		public PathNode(API.PTileLocation location, PathNode previous)
		{
			this(location.row, location.column, previous);
		}

		public PathNode(API.PTileLocation location)
		{
			this(location, null);
		}

		@Override
		public String toString()
		{
			return "PathNode{" +
					"row: " + currentRow +
					", col: " + currentCol +
					", previous: " + (previous == null ? "null" : String.format("(%d, %d)", previous.currentRow, previous.currentCol)) +
					'}';
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			// The class must match exactly, so an AStarNode never equals a SimpleCostNode on the
			// same tile.
			if (o == null || getClass() != o.getClass()) return false;

			PathNode pathNode = (PathNode)o;

			if (currentRow != pathNode.currentRow) return false;
			return currentCol == pathNode.currentCol;
		}

		@Override
		public int hashCode()
		{
			// This hash is unique per position while columns stay below 1000000. Larger values
			// only cause collisions, because equals still decides.
			return (currentRow * 1000000 + currentCol);
		}
	}

	public static class AStarNode extends PathNode implements Comparable<AStarNode>
	{
		public float gCost;
		public float hCost;
		public float fCost;


		public AStarNode(int currentRow, int currentCol, AStarNode previous, float gCost, float hCost)
		{
			super(currentRow, currentCol, previous);
			this.gCost = gCost;
			this.hCost = hCost;
			fCost = gCost + hCost;
		}

		public AStarNode(int currentRow, int currentCol)
		{
			this(currentRow, currentCol, null, 0, 0);
		}

		public AStarNode(API.PTileLocation location, AStarNode previous, float gCost, float hCost)
		{
			this(location.row, location.column, previous, gCost, hCost);
		}

		public AStarNode(API.PTileLocation location)
		{
			this(location, null, 0, 0);
		}

		public String toString()
		{
			return "AStarNode{" +
					"row: " + currentRow +
					", col: " + currentCol +
					", g:" + gCost +
					", h: " + hCost +
					", f: " + fCost +
					", previous: " + (previous == null ? "null" : String.format("(%d, %d)", previous.currentRow, previous.currentCol)) +
					'}';
		}

		@Override
		public int compareTo(AStarNode o)
		{
			// The result is always -1, 0 or 1; a difference of 0.3 gives 1. Ties on fCost go to
			// the smaller hCost, which is nearer the start. Different tiles can compare as 0,
			// which PriorityQueue tolerates.
			int fComparison = (int)Math.signum(fCost - o.fCost);

			if (fComparison != 0)
				return fComparison;
			else
				return (int)Math.signum(hCost - o.hCost);
		}
	}

	public static class SimpleCostNode extends PathNode implements Comparable<SimpleCostNode>
	{
		public float cost;

		public SimpleCostNode(int currentRow, int currentCol, AStarNode previous, float cost)
		{
			super(currentRow, currentCol, previous);
			this.cost = cost;
		}

		public SimpleCostNode(int currentRow, int currentCol)
		{
			this(currentRow, currentCol, null, 0);
		}

		public SimpleCostNode(API.PTileLocation location, AStarNode previous, float cost)
		{
			this(location.row, location.column, previous, cost);
		}

		public SimpleCostNode(API.PTileLocation location)
		{
			this(location, null, 0);
		}

		public String toString()
		{
			return "SimpleCostNode{" +
					"row: " + currentRow +
					", col: " + currentCol +
					", cost:" + cost +
					", previous: " + (previous == null ? "null" : String.format("(%d, %d)", previous.currentRow, previous.currentCol)) +
					'}';
		}

		@Override
		public int compareTo(SimpleCostNode o)
		{
			// Equal costs compare as 0, so their polling order is unspecified.
			return (int)Math.signum(cost - o.cost);
		}
	}
}
