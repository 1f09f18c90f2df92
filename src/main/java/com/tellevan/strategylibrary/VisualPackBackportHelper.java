/*
 * Declares an empty, final class that has no members at all.
 */
package com.tellevan.strategylibrary;

public final class VisualPackBackportHelper {  }
