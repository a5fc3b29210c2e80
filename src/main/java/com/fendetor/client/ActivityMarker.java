/*
 * Empty marker type for the listeners that ActivityRegistry holds and casts to MainActivity.
 */
package com.fendetor.client;

public interface ActivityMarker {  }
