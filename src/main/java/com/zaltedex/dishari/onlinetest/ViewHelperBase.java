package com.zaltedex.dishari.onlinetest;

/**
 * Empty abstract base; it gives subclasses no fields or methods.
 */
public abstract class ViewHelperBase {
}
