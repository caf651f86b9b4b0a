/*
 * Exposes the name of the user performing a search through a single getter.
 */
package com.solberix.plugin.chat.dashboard.api.searching.user;

public interface SearchingUserProfile {
    String getUserName();
}
