/*
 * Wraps a public list of map creation parameters, with no behavior.
 */
package com.tellevan.strategylibrary.map;

import com.tellevan.strategylibrary.GameForm;

import java.util.ArrayList;

public class GameTemplates {

    public ArrayList<GameForm.MapCreateParam> templates;
}
