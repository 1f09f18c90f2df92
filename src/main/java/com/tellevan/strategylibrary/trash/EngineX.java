/*
 * Holds an AndEngine Engine in a public field.
 */
package com.tellevan.strategylibrary.trash;

import org.andengine.engine.Engine;

public class EngineX {
    public Engine engine;

    public EngineX(Engine engine) {
        this.engine = engine;
    }
}
