/*
 * Holds a yes/no answer and the row and column it refers to.
 */
package com.tellevan.strategylibrary.ai;

public class CanMoveAdjacentOrToTileExtraResult {

    boolean can;
    int row;
    int column;
}
