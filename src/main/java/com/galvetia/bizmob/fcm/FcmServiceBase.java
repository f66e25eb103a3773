/*
 * Empty abstract base type with no fields, methods or behavior.
 */
package com.galvetia.bizmob.fcm;

public abstract class FcmServiceBase {
}
