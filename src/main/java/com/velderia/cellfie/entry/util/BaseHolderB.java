/*
 * Empty abstract base type with no members, so subclasses inherit nothing.
 */
package com.velderia.cellfie.entry.util;

public abstract class BaseHolderB {
}
