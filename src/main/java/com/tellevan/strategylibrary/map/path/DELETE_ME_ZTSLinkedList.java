/*
 * Declares an empty generic class with no fields or methods.
 */
package com.tellevan.strategylibrary.map.path;

public class DELETE_ME_ZTSLinkedList<E> {
}
