/*
 * Declares an empty abstract base class; it has no fields or methods.
 */
package com.zaltedex.dishari.onlinetest;

public abstract class ContentHolderBase {
}
