/*
 * Declares an abstract class with an empty body and no behavior.
 */
package com.zaltedex.dishari.activity;

public abstract class UnusedStubK2 {}
