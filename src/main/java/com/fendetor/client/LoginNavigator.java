/*
 * Single callback that sends the user back to the login screen.
 */
package com.fendetor.client;

public interface LoginNavigator {
    void navigateToLogin();
}
