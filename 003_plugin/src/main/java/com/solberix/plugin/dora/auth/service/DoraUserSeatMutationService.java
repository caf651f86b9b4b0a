/*
 * Runs a Callable as a seat mutation, either unchecked or checked against a user type's seats; the
 * two-argument checked form passes a seat increment of one.
 */
package com.solberix.plugin.dora.auth.service;

import java.util.concurrent.Callable;

public interface DoraUserSeatMutationService {
    default <T> T executeSeatCheckedMutation(String userType, Callable<T> action) throws Exception {
        return executeSeatCheckedMutation(userType, 1, action);
    }

    <T> T executeSeatMutation(Callable<T> action) throws Exception;

    <T> T executeSeatCheckedMutation(String userType, int seatIncrement, Callable<T> action) throws Exception;
}
