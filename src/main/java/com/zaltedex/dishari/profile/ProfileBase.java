/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.zaltedex.dishari.profile;

public abstract class ProfileBase {
}
