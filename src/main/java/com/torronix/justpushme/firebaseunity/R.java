package com.torronix.justpushme.firebaseunity;

public final class R {
    private R() {}
}
