/*
 * Holds a public, mutable list of AI difficulty entries.
 */
package com.tellevan.strategylibrary.ai.difficulty;

import java.util.ArrayList;

public class AiDifficulties {
    public ArrayList<AiDifficulty> items = new ArrayList<>();
}
