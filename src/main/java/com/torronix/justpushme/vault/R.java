package com.torronix.justpushme.vault;

public final class R {
    private R() {}
}
