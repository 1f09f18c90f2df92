/*
 * Collection and text helpers: intersecting integer lists, testing string lists for overlap,
 * looking up a gem income by its source, and bidi-wrapping text for display.
 */
package com.tellevan.strategylibrary.core

import android.text.BidiFormatter
import com.tellevan.strategylibrary.account.shop.GemIncome

object KtTools {
    fun filterArrayListByArrayList(arrayToFilter: java.util.ArrayList<Int>, arrayFilter: java.util.ArrayList<Int>): java.util.ArrayList<Int> {
        val tmpArray = java.util.ArrayList<Int>()
        // Keeps the order and duplicates of arrayToFilter, so [1,2,2,3] filtered by [2,3] gives
        // [2,2,3].
        arrayToFilter.filterTo(tmpArray) {
            arrayFilter.contains(it)
        }
        return java.util.ArrayList(tmpArray)
    }

    fun arraysHaveCommonElement(array1: java.util.ArrayList<String>, array2: java.util.ArrayList<String>): Boolean {
        val tmpArray = java.util.ArrayList<String>()
        array1.filterTo(tmpArray) {
            array2.contains(it)
        }
        // An empty array1 yields false.
        return !java.util.ArrayList(tmpArray).isEmpty()
    }

    fun findInGemSourceArray(arrayToFindIn: java.util.ArrayList<GemIncome>, srcMy: GemIncome.EGemSources): GemIncome? {
        // Returns the first entry with that source, or null when none matches.
        return arrayToFindIn.find {
            it.source == srcMy
        }
    }

    fun localeSafeTextKt(fromStr: String): String {
        // Wraps text whose direction differs from the formatter's context so it does not reorder
        // surrounding text.
        return BidiFormatter.getInstance().unicodeWrap(fromStr)
    }
}
