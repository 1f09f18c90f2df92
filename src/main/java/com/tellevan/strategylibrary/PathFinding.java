package com.tellevan.strategylibrary;

import java.util.ArrayList;
import java.util.LinkedList;

import com.tellevan.strategylibrary.WorldMap.TileLocation;

public class PathFinding {
	private Node[][] nodes;
	private WorldMap.Tile[][] region;
	private WorldMap map;
	private Unit unit;
	private int blockType;

	public PathFinding(WorldMap map, WorldMap.Tile[][] region) {
		this.region = region;
		this.map = map;
		generateNodeArray();
	}

	public void generateNodeArray() {
		// Assumes a non-empty rectangular region whose indices match map coordinates.
		nodes = new Node[region.length][region[0].length];

		for (int i = 0; i < region.length; i++) {
			for (int j = 0; j < region[0].length; j++) {
				nodes[i][j] = new Node(map.getTileLocation(i, j));
			}
		}
	}

	public TileLocation[] findPath(Unit unit, int newRow, int newCol, int blockType, int steps, boolean calculateWithUnits) {
		TileLocation sourceLocation = map.getTileLocation(unit.getSafeRowLATER(),unit.getSafeColLATER());
		TileLocation targetLocation = map.getTileLocation(newRow, newCol);
		
		this.unit = unit;// save so isValidLocation can call unit.canStepOnTile
		this.blockType = blockType;
		
		// -----------------------------------------
		// | must reset the nodes since the same instance gets used over and over
		// | for so many different searches/steps
		// | 
		for (int i = 0; i < region.length; i++) {
			for (int j = 0; j < region[0].length; j++) {
				nodes[i][j].reset();
			}
		}

		// The target is checked here with the intermediate rule, so a result of 4 still passes
		// this early check.
		if (!this.isValidLocation(sourceLocation, targetLocation, false, calculateWithUnits)) {
			return null;
		}

		
		ArrayList<Node> closed = new ArrayList<Node>();
		AutoSortLost open = new AutoSortLost();
		
		
		open.add(nodes[sourceLocation.row][sourceLocation.column]); // move & open source node
		nodes[sourceLocation.row][sourceLocation.column].setOpen(true); 
		
		Node next =  null;
		TileLocation nextSourceLocation = null;
		int currentDepth  = 0;
		while (open.size() != 0) {
			// On the first pass nothing has been popped yet, so the search source stands in as the
			// step's origin.
			if(next != null){
				nextSourceLocation = next.getTile();	// current as source node
			} else {
				nextSourceLocation = sourceLocation;
			}
			// ----------------------------
			// | next target is target jsut for just one more step
			// | only for the last movement where the target is unblocked, but the "next to target" is open or blocked
			// |
			next = open.first();
			// The target only ends the search when it is at the head of the open list and can be
			// entered from the node popped just before.
			if (next == nodes[targetLocation.row][targetLocation.column] 
					&& isValidLocation(nextSourceLocation, targetLocation, (currentDepth == steps), calculateWithUnits)) { 
				break; // found the target
			}
			
			next.setOpen(false);
			open.remove(next); // move from open node list
			
			next.setClosed(true); 
			closed.add(next); // move to close node list

		
			// -----------------------------------------
			// | check the four orthogonal neighbors
			// |
			int neiX;
			int neiY;
			for(int xPlus = -1; xPlus < 2; xPlus++){
				for(int yPlus = -1; yPlus < 2; yPlus++){
					// Skip the center and the four diagonals so only the up, down, left and right
					// neighbors (one offset of ±1) are explored.
					if(xPlus == 0 && yPlus == 0 || xPlus == -1 && yPlus == -1
							|| xPlus == 1 && yPlus == 1 || xPlus == -1 && yPlus == 1
							|| xPlus == 1 && yPlus == -1){
						continue;
					}
			
				
					neiX = next.getTile().row + xPlus;
					neiY = next.getTile().column + yPlus;
					TileLocation neighbor = map.getTileLocation(neiX, neiY);
					if(!isValidLocation(next.getTile(), neighbor, (currentDepth == steps), calculateWithUnits)){
						continue;
					}
				
				
					Node neighborNode = nodes[neighbor.row][neighbor.column];
					double costToNeighbor =  next.getCost() + next.getTile().getDistance(neighbor);
					
					
					// -----------------------------------------
					// | a cheaper way to this neighbor was found, so it gets taken
					// | out of the open/closed lists to be explored again
					// |
					if(costToNeighbor < neighborNode.getCost()){
					
						 if(neighborNode.isOpen()){
							 open.remove(neighborNode);
							 neighborNode.setOpen(false);
						 }
						 if(neighborNode.isClosed()){
							 closed.remove(neighborNode);
							 neighborNode.setClosed(false);
						 }
						// ---------------------------------------------
						// | neighbor is not in open list, set this node as source for it
						// |
					}
					if(!neighborNode.isOpen() && !neighborNode.isClosed()){
						neighborNode.setCost(next.getCost() + next.getTile().getDistance(neighbor));
						neighborNode.setPreviousStep(next);
						// The depth of the most recently opened node is tracked, so once it
						// reaches steps, neighbors are judged by the stricter final-tile rule.
						currentDepth = neighborNode.getDepth();
						neighborNode.setOpen(true);
						open.add(neighborNode); 
					}
				}
			
			}
		}
		// The open list ran empty without accepting the target, or the target was never linked
		// to a previous step, so it is unreachable.
		if(open.size() == 0 || nodes[targetLocation.row][targetLocation.column].getPreviousStep() == null){
			return null;
		}
		
		// -----------------------------------
		// | if we get here, path found on
		// | reverse list. need to put into correct order
		// |
		ArrayList<TileLocation> pathLocations = new ArrayList<TileLocation>();
		Node theTarget = nodes[targetLocation.row][targetLocation.column];
		// Walks back from the target and stops before the source. For S->A->B->T this collects T,
		// B, A, and the source itself is never included.
		while(theTarget != nodes[sourceLocation.row][sourceLocation.column] && theTarget != null){
			pathLocations.add(theTarget.getTile());
			theTarget = theTarget.getPreviousStep(); // go backwards
		}
		

		
		int locSize = pathLocations.size();
		TileLocation[] correctPathLocs = new TileLocation[pathLocations.size()];
		int index = 0;
		// Reverses the collected tiles, so the result is ordered from the first step to the
		// target, [A, B, T].
		for(int backwards2frontIDX = locSize - 1; backwards2frontIDX > -1; backwards2frontIDX--){
			correctPathLocs[index] = pathLocations.get(backwards2frontIDX);
			index++;
		}

		return correctPathLocs;
	}

	protected boolean isValidLocation(TileLocation sourceLocation, TileLocation targetLocation, 
			boolean checkingTarget, boolean calculateWithUnits) {
		
		if(!map.isTileInMap(targetLocation.row, targetLocation.column)){
			return false;
		}
		
		int canStepOnTile = unit.canStepOnTile(map, targetLocation.row, targetLocation.column, blockType, true, calculateWithUnits, false);
		
		// Out-of-map targets and a target identical to the source are rejected. Intermediate tiles
		// accept any canStepOnTile result above 1 (2, 3 or 4), but the final tile only accepts 2
		// or 3.
		return sourceLocation != targetLocation && 
			(
				!checkingTarget && canStepOnTile > 1  // 4&3&2
				||
				checkingTarget && (canStepOnTile == 2 || canStepOnTile == 3) // 2&3
			); 
	}

	

	private class AutoSortLost {
		private LinkedList<Node> list = new LinkedList<Node>();

		/**
		 * Inserts before the first node with a strictly higher cost, so nodes with equal cost keep
		 * their arrival order. A node that is not placed this way goes to the end.
		 */
		public void add(Node element) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).compareTo(element) > 0) {
					list.add(i, element);
					break;
				}
			}
			if (!list.contains(element)) {
				list.add(element);
			}
		}

		public void remove(Node element) {
			list.remove(element);
		}


		public Node first() {
			return list.get(0); // list is kept sorted, lowest cost first
		}

		public int size() {
			return list.size();
		}
	}

	private class Node {
		private TileLocation tile;
		private double cost;
		private boolean open;
		private boolean closed;

		private int depth;

		private Node previousNode;

		public Node(TileLocation tile) {
			this.tile = tile;
		}

		public int compareTo(Node other) {
			if (this.cost < other.getCost()) {
				return -1;
			} else if (this.cost > other.getCost()) {
				return 1;
			}
			return 0;
		}

		public void reset() {
			closed = false;
			open = false;
			depth = 0;
			previousNode = null;
			cost = 0;
		}

		public TileLocation getTile() {
			return tile;
		}

		public double getCost() {
			return cost;
		}

		public void setCost(double cost) {
			this.cost = cost;
		}

		public int getDepth() {
			return depth;
		}

		public void setPreviousStep(Node node) {
			// The source keeps depth 0, and each step adds one.
			this.depth = node.getDepth() + 1;
			previousNode = node;
		}

		public Node getPreviousStep() {
			return previousNode;
		}

		public void setOpen(boolean open) {
			this.open = open;
		}

		public boolean isOpen() {
			return open;
		}

		public void setClosed(boolean closed) {
			this.closed = closed;
		}

		public boolean isClosed() {
			return closed;
		}
		
		
	}
}
