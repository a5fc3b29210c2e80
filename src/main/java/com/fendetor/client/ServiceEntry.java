/*
 * Immutable holder for one service row: a type code, a display title and a raw details map read by
 * key.
 */
package com.fendetor.client;

import java.util.HashMap;
import java.util.Map;

public final class ServiceEntry {
    public final String type;
    public final String title;
    public final Map details;

    public ServiceEntry(String type, String title, HashMap details) {
        this.type = type;
        this.title = title;
        this.details = details;
    }
}
