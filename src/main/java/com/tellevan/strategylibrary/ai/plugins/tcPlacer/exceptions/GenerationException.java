/*
 * Checked exception that carries only an error message; the catch of Exception in run would also
 * catch it.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.exceptions;

public class GenerationException extends Exception{
    public GenerationException(String errorMessage){
        super(errorMessage);
    }
}
