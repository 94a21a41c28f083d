package com.zaltedex.dishari;

public final class BuildConfig {
}
