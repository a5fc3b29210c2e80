/*
 * Empty marker type; its one shown user casts it to DispatchHandler before calling it.
 */
package com.fendetor.client;

public interface ActionCallback {
}
