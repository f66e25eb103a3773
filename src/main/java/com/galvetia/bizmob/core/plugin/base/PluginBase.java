package com.galvetia.bizmob.core.plugin.base;

/**
 *
 * <h1>Plugin Base class</h1>
 */
public abstract class PluginBase {
}
