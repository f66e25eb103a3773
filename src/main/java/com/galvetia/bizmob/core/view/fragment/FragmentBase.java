/*
 * Abstract base type that declares no members or behavior of its own.
 */
package com.galvetia.bizmob.core.view.fragment;

public abstract class FragmentBase {
}
