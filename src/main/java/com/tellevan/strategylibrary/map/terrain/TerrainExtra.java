/*
 * Declares an empty class with no fields or methods.
 */
package com.tellevan.strategylibrary.map.terrain;

public class TerrainExtra {
}
