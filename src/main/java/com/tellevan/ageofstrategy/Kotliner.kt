/*
 * Declares an empty class named Kotliner with no members.
 */
package com.tellevan.ageofstrategy

class Kotliner
