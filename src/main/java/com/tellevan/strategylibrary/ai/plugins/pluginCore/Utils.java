/*
 * Static helpers that share no state: copying a float grid, listing index combinations, joining
 * arrays, intersecting collections and filtering with an index-aware predicate, the last of which
 * passes each index and element to a Function through DoubleParameter.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * This is a static class that contains several utility methods that can be used where appropriate.
 */
public final class Utils
{
	/**
	 * Returns null for null input and keeps null or ragged rows as they are; each row is cloned,
	 * so writing to the copy never touches the original.
	 */
	public static float[][] deepCopy(float[][] original)
	{
		if (original == null)
			return null;

		final float[][] result;

		if (original.length == 0)
		{
			result = new float[0][0];
		}
		else
		{
			result = new float[original.length][];

			for (int i = 0; i < original.length; i++)
			{
				final float[] original_i = original[i];

				if (original_i == null)
					result[i] = null;
				else
					result[i] = original_i.clone();
			}
		}

		return result;
	}

	/**
	 * Either places currentInt at the current index and moves to the next index, or skips
	 * currentInt. For values 0..2 and size 2, this yields [0,1], [0,2], [1,2] in that order.
	 */
	public static void getCombinationsRecursive(ArrayList<int[]> currentList,
												 int[] currentCombination,
												 int currentInt,
												 int maxInt,
												 int currentCombinationIndex)
	{

		if (currentCombinationIndex == currentCombination.length)
		{
			// The same buffer is overwritten by later branches, so each finished combination is
			// stored as a clone.
			currentList.add(currentCombination.clone());
			return;
		}

		// This runs after the length check, so a full combination is still recorded when
		// currentInt has passed maxInt.
		if (currentInt > maxInt)
			return;

		currentCombination[currentCombinationIndex] = currentInt;

		getCombinationsRecursive(currentList, currentCombination, currentInt + 1, maxInt, currentCombinationIndex + 1);
		getCombinationsRecursive(currentList, currentCombination, currentInt + 1, maxInt, currentCombinationIndex);
	}

	/**
	 * Gets combinations of size combinationSize of the sequence of integers from 0 to maxInt - 1.
	 * For example, getCombinations(4, 2) returns {0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}
	 * In the returned set, the values of each array are in increasing order
	 */
	public static ArrayList<int[]> getCombinations(int maxInt, int combinationSize)
	{
		ArrayList<int[]> result = new ArrayList<>();
		// maxInt - 1 is the inclusive top value. A size of 0 gives one empty array, and a size
		// above maxInt gives an empty list.
		getCombinationsRecursive(result, new int[combinationSize], 0, maxInt - 1, 0);

		return result;
	}

	public static <T> T[] concat(T[] first, T[] second)
	{
		// copyOf keeps the runtime component type of first, so every element of second must fit
		// that type.
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Returns the intersection of a list of collections.
	 */
	public static <CollectionClass extends Collection<ElementClass>, ElementClass> List<ElementClass> getIntersection(Collection<CollectionClass> collections)
	{
		// A single collection yields all its elements, and an empty input yields an empty list.
		List<ElementClass> returnedList = new ArrayList<>();

		for (CollectionClass checkedCollection: collections)
			elementLoop:
					for (ElementClass element: checkedCollection)
					{
						for (CollectionClass otherCollection: collections)
							if ((otherCollection != checkedCollection) && (!otherCollection.contains(element)))
							{
								continue elementLoop;
							}

						returnedList.add(element);
					}

		return returnedList;
	}

	public static <CollectionClass extends Collection<ElementClass>, ElementClass> List<ElementClass> filter(CollectionClass collection, Function<Function.DoubleParameter<Integer, ElementClass>, Boolean> comparator)
	{
		List<ElementClass> returnedCollection = new LinkedList<>();

		int elementIndex = 0;
		for (ElementClass element: collection)
		{
			// The index counts every element in iteration order, whether kept or not.
			if (comparator.run(new Function.DoubleParameter<Integer, ElementClass>(elementIndex, element)))
			{
				returnedCollection.add(element);
			}

			elementIndex++;
		}

		return returnedCollection;
	}
}
