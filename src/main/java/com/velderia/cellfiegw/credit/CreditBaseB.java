package com.velderia.cellfiegw.credit;

/**
 * Empty abstract base; declares no fields or methods for subclasses.
 */
public abstract class CreditBaseB {
}
