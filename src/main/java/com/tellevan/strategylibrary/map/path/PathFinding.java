package com.tellevan.strategylibrary.map.path;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Grid path search restricted to the four orthogonal steps. Nodes are created once and reused by
 * every search, so each search resets them first.
 */
public class PathFinding {
	private WorldMap.Tile[][] region;
	private WorldMap map;
	private Node[][] nodes;
	private Unit unit;
	private int blockType;

	public PathFinding(WorldMap map, WorldMap.Tile[][] region) {
		this.region = region;
		this.map = map;
		this.generateNodeArray();
	}
	
	/**
	 * region is indexed [row][column] and must have at least one row, since the column count is
	 * read from region[0].
	 */
	public void generateNodeArray() {
		nodes = new Node[region.length][region[0].length];
		for(int y = 0; y < region.length; y++) {
			for(int x = 0; x < region[0].length; x++) {
				nodes[y][x] = new Node(map.getTileLocation(y,x));
			}
		}
	}
	
	/**
	 * Returns the tiles from the first step after the start up to and including the target, or
	 * null when no path is found. unit, blockType and nodes are instance state overwritten by each
	 * call.
	 */
	public WorldMap.TileLocation[] findPath(Unit unit, int targetRow, int targetColumn, int blockType, int firstStepCheckType, boolean considerObstacleLevels) {
		WorldMap.TileLocation start = map.getTileLocation(unit.getSafeRowLATER(), unit.getSafeColLATER());
		WorldMap.TileLocation target = map.getTileLocation(targetRow, targetColumn);
		
		this.unit = unit;
		this.blockType = blockType;
		// Reinitialize node array
		this.reinitializeNodeArray(target);
		// Return null if valid path can't be established
		int i = 0;
		// The target is tested with the non-final rule, so a target that is out of the map, cannot
		// be stepped on, or is the same location object as the start ends the search at once.
		if(!this.isValidLocation(start, target, false, considerObstacleLevels)) {
			return null;
		}
		// Set up the two lists used to establish the path form the start node to the target node
		ArrayList<Node> closed = new ArrayList<Node>();
		// Ordered by path cost alone; the distance to the target only breaks ties.
		AutoSortList open = new AutoSortList();
		// Put the start node in the open list to begin the pathfinding algorithm
		open.add(nodes[start.row][start.column]);
		nodes[start.row][start.column].setOpen(true);
		
		Node current = null;
		// Depth of the node most recently put into the open list
		int lastDepth = 0;
		
		LOOP:
		while(open.size() != 0) {
			// newLoc is the tile of the node taken in the previous pass, not necessarily the
			// current node's previous step.
			WorldMap.TileLocation newLoc = start;
			if(current != null) {
				newLoc = current.getTile();
			}
			
			// Locate the "cheapest" node in the open list
			current = open.first();
			
			// Stop once the target node has been reached
			if((current == nodes[target.row][target.column]) && this.isValidLocation(newLoc, target, lastDepth == firstStepCheckType, considerObstacleLevels)) {
				// The target is only accepted here when it passes the final-step rule from newLoc;
				// otherwise it is closed like any other node and keeps its previous step.
				break LOOP;
			}
			
			// Move current from open list to closed list
			this.moveFromOpenToClose(closed, open, current);
			// Loop through all adjacent nodes
			for(IntPair pair : getOrderedDirections(current)) {
				// lastDepth becomes the depth of the last neighbour newly opened in this pass, or
				// keeps its old value when none was.
				lastDepth = this.lookAroundInner(firstStepCheckType, considerObstacleLevels, closed, open, current, lastDepth, pair.x, pair.y);
			}
		}
		
		// No path to the target was found
		if(nodes[target.row][target.column].getPreviousStep() == null) {
			// Only opened nodes get a previous step, so null here means the target was never
			// reached.
			return null;
		}
		
		// Collect the path backwards from the target
		ArrayList<WorldMap.TileLocation> tiles = new ArrayList<WorldMap.TileLocation>();
		
		Node n = nodes[target.row][target.column];
		// The start node is not added; the null guard ends the walk if the chain does not lead
		// back to the start.
		while(n != nodes[start.row][start.column] && n != null) {
			tiles.add(n.getTile());
			n = n.getPreviousStep();
		}
		// Reverse into start-to-target order
		WorldMap.TileLocation[] tilesWhichTilesNotTiles = new WorldMap.TileLocation[tiles.size()];
		// i is still 0 here. Example: collected [T, B, A] becomes [A, B, T].
		for(int k = tilesWhichTilesNotTiles.length-1; k > -1; k--) {
			tilesWhichTilesNotTiles[i] = tiles.get(k);
			i++;
		}
		return tilesWhichTilesNotTiles;
	}
	
	/**
	 * Clears search state and recomputes each node's distance to the new target; must run before
	 * every search.
	 */
	public void reinitializeNodeArray(WorldMap.TileLocation effectiveTargetTile) {
		for(int y = 0; y < region.length; y++) {
			for(int x = 0; x < region[0].length; x++) {
				nodes[y][x].reset(effectiveTargetTile);
			}
		}
	}
	
	public void moveFromOpenToClose(ArrayList<Node> closed, AutoSortList open, Node current) {
		// Move current from open list to closed list
		current.setOpen(false);
		open.remove(current);
		current.setClosed(true);
		closed.add(current);
	}
	
	class IntPair{
		int x;
		int y;
		public IntPair(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Pairs are read as (row offset, column offset). At the start, or after a step that kept the
	 * column, column neighbours come first; otherwise row neighbours. Nodes comparing equal keep
	 * insertion order in the open list, so this order decides such ties.
	 */
	private ArrayList<IntPair> getOrderedDirections(Node currentNode) {
		ArrayList<IntPair> ret = new ArrayList<IntPair>();
		
		Node prev = currentNode.getPreviousStep();
		// Keep checking along the axis of the last step first
		if(prev == null || currentNode.getTile().column == prev.getTile().column) {
			ret.add(new IntPair(0,1));
			ret.add(new IntPair(0,-1));
			ret.add(new IntPair(1,0));
			ret.add(new IntPair(-1,0));
		}
		else {
			ret.add(new IntPair(1,0));
			ret.add(new IntPair(-1,0));
			ret.add(new IntPair(0,1));
			ret.add(new IntPair(0,-1));
		}
		return ret;
	}
	
	public int lookAroundInner(int firstStepCheckType, boolean considerObstacleLevels, ArrayList<Node> closed, AutoSortList open, Node current, int i, int rowOffset, int columnOffset) {
		if(rowOffset == 0 && columnOffset == 0) {
			return i;
		}
		// Zero and diagonal offsets leave i unchanged, so only the four orthogonal steps are
		// expanded.
		boolean proceedAsIfNotDiagonal =
				(rowOffset == -1 && columnOffset == -1) ||
				(rowOffset == 1 && columnOffset == 1) ||
				(rowOffset == -1 && columnOffset == 1) ||
				(rowOffset == 1 && columnOffset == -1);
		if(proceedAsIfNotDiagonal) {
			return i;
		}
		
		// Retrieve the current node's adjacent node
		WorldMap.TileLocation tileLoc = map.getTileLocation(current.getTile().row + rowOffset, current.getTile().column + columnOffset);
		
		// Check if there has been an attempt to take an invalid step
		if(!this.isValidLocation(current.getTile(), tileLoc, (i == firstStepCheckType), considerObstacleLevels)){
			return i;
		}
		
		Node neighbor = nodes[tileLoc.row][tileLoc.column];
		// Distance times the inverse terrain modifier: a modifier of 0.5 costs 2 per unit
		// distance, a modifier of 2 costs 0.5.
		double movementCost = getTerrainModifier(tileLoc) * current.getTile().getDistance(tileLoc);
		double totalCost = current.getCost() + movementCost;
		
		if(totalCost < neighbor.getCost()) {
			if(neighbor.isOpen()) {
				open.remove(neighbor);
				neighbor.setOpen(false);
			}
			if(neighbor.isClosed()) {
				closed.remove(neighbor);
				neighbor.setClosed(false);
			}
		}

		// Cost and previous step must be set before add, because the open list places a node by
		// its cost at insertion time. Depth is derived in setPreviousStep, so it is read after it.
		if(!neighbor.isOpen() && !neighbor.isClosed()) {
			neighbor.setCost(totalCost);
			neighbor.setPreviousStep(current);
			i = neighbor.getDepth();
			neighbor.setOpen(true);
			open.add(neighbor);
		}
		return i;
	}
	
	/**
	 * -1 is treated as 1 here, and a modifier of 0 gives positive infinity under float division.
	 */
	public float getTerrainModifier(WorldMap.TileLocation tileLoc) {
		float terrainModifier = PathFindingManager.getTerrainModifier(unit.map, unit, tileLoc.row, tileLoc.column);
		// Movement cost is the inverse of the modifier; -1 counts as a normal tile
		return 1.0f / (terrainModifier == -1.0f ? 1.0f : terrainModifier);
	}
	
	/**
	 * Node
	 *
	 *      A node as used to represent each tile in the Grid
	 */
	 private class Node {
		// The board location this node represents
		private WorldMap.TileLocation tile;
		private boolean closed;
		private boolean open;
		private double cost;
		private int depth;
		private Node previousStep;
		/**
		 * Set by reset; compareTo reads it only when costs are equal.
		 */
		private double costToTarget_hCost;
		/**
		 * Create a new node
		 *
		 * @param tile The board location of this node
		 */
		public Node(WorldMap.TileLocation tile) {
			this.tile = tile;
		}
		/**
		 * Compare 2 node closeness
		 * @param n Other Node
		 * @return -1: this node is cheaper than n
		 *         0: They are equal
		 *         1: n is cheaper than this node
		 */
		public int compareTo(Node n) {
			if(cost < n.getCost()) {
				return -1;
			} 
			else if(cost > n.getCost()) {
				return 1;
			}
			else {
				if(costToTarget_hCost > n.costToTarget_hCost) {
					return 1;
				}
				else if(costToTarget_hCost < n.costToTarget_hCost) {
					return -1;
				}
				else {
					return 0;
				}
			}
		}
		/**
		 * Set the state of the node
		 *
		 * @param open True if the Node is open
		 */
		public void setOpen(boolean open) {
			this.open = open;
		}
		
		/**
		 * Check if the node is open
		 *
		 * @return True if the node is open
		 */
		public boolean isOpen() {
			return open;
		}
		
		/**
		 * Set the state of the node
		 *
		 * @param closed True if the Node is closed
		 */
		public void setClosed(boolean closed) {
			this.closed = closed;
		}
		
		/**
		 * Check if the node is closed
		 *
		 * @return True if the node is closed
		 */
		public boolean isClosed() {
			return closed;
		}
		
		/**
		 * Reset the search state and set the distance to the given target
		 */
		public void reset(WorldMap.TileLocation effectiveTargetTile) {
			// The start node keeps cost 0 and depth 0 from this reset.
			open = closed = false;
			depth = 0;
			previousStep = null;
			cost = 0;
			costToTarget_hCost = tile.getDistance(effectiveTargetTile);
		}
		/**
		 * @return the cost associated with this node
		 */
		public double getCost() {
			return cost;
		}
		
		/**
		 * Set the cost
		 *
		 * @param cost The cost to be associated with the node
		 */
		public void setCost(double cost) {
			this.cost = cost;
		}	
		
		/**
		 * @return The depth this node occurs at in the search
		 */
		public int getDepth() {
			return depth;
		}
		
		/**
		 * Set the previous node on the path to this one
		 *
		 * @param previousStep The previous node on the path
		 */
		public void setPreviousStep(Node previousStep) {
			// Depth is derived from the given node, so previousStep must not be null.
			depth = previousStep.getDepth() + 1;
			this.previousStep = previousStep;
		}
		
		/**
		 * Get the step that proceeded this step
		 *
		 * @return The step that proceeded this step
		 */
		public Node getPreviousStep() {
			return previousStep;
		}
		public WorldMap.TileLocation getTile() {
			return tile;
		}
	}

	public class AutoSortList {
		private final LinkedList<Node> list = new LinkedList<Node>();

		/**
		 * Inserts before the first node that compares greater, so equal nodes stay in insertion
		 * order. Example: costs [1, 2, 2, 3] and a new 2 with equal distance put it after both 2s.
		 * Returning right after the insert stops iterating the modified list, which would throw
		 * ConcurrentModificationException.
		 */
		public void add(Node n) {
			if(list.isEmpty()) {                
				list.addFirst(n);
			}
			else {
				int index = 0;
				for (Node v : list) {
					if (v.compareTo(n) > 0) {
						list.add(index, n);
						return;
					}
					index++;
				}
				list.addLast(n);
			}
		}
		
		public void remove(Node n) {
			list.remove(n);
		}

		/**
		 * Returns null when empty; findPath only calls it after checking the size.
		 */
		public Node first() {
			if(list.isEmpty()) {
				return null;
			}
			return list.getFirst();
		}
		
		public int size() {
			return list.size();
		}
	}

	/**
	 * Out-of-map tiles are rejected before the unit is asked. The same location object as current
	 * is never valid. A final step accepts only step codes 2 and 3; any other step needs a code
	 * above 1.
	 */
	protected boolean isValidLocation(WorldMap.TileLocation current, WorldMap.TileLocation neighbour, boolean finalStep, boolean considerObstacleLevels) {
		boolean invalid = false;
		if(!this.map.isTileInMap(neighbour.row, neighbour.column)) {
			return false;
		}
		
		// Check current tile to see if the conected tile can be accessed
		int step = unit.canStepOnTile(this.map, neighbour.row, neighbour.column, this.blockType, true, considerObstacleLevels, false);
		
		invalid = current == neighbour;
		
		if(invalid != true) {
			if(finalStep) {
				invalid = step != Unit.CAN_STEP && step != Unit.CAN_STEP_INTO;
			}
			else {
				invalid = step <= 1;
			}
		}
		
		return (!invalid);
	}

	public WorldMap.TileLocation[] calcUnitPath(Unit unit, int targetRow, int targetColumn, boolean considerObstacleLevels, WorldMap map) {
		// Depths start at 0 and only grow, so -1 never matches and every step uses the non-final
		// rule.
		WorldMap.TileLocation[] path = findPath(unit, targetRow, targetColumn, 0, -1, considerObstacleLevels);
		// A failed search gives an empty array instead of null.
		return path == null ? new WorldMap.TileLocation[0] : path;
	}
}
