/*
 * An empty abstract class; it declares no fields, constructors or methods.
 */
package com.zaltedex.dishari.activity;

public abstract class UnusedStubV {}
