package com.quabetra.solitaire;

public final class BuildConfig {
}
