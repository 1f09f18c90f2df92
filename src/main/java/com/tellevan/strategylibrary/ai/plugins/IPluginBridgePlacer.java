/*
 * Declares an empty interface that only this package can see.
 */
package com.tellevan.strategylibrary.ai.plugins;

interface IPluginBridgePlacer {
}
