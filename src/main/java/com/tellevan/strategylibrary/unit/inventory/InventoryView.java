/*
 * Declares an empty public class with no fields or methods.
 */
package com.tellevan.strategylibrary.unit.inventory;

public class InventoryView {
}
