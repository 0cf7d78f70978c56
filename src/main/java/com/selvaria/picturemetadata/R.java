package com.selvaria.picturemetadata;

public final class R {
    private R() {}
}
