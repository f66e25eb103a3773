/*
 * Abstract base type that is empty: it declares no members here.
 */
package com.galvetia.bizmob.plugin.base;

public abstract class PluginBase {
}
