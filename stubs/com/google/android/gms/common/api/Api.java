package com.google.android.gms.common.api;

/** Stand-in for Play services' Api (Google sign-in stand-in): names an API and its options type. */
public class Api<O> {
}
