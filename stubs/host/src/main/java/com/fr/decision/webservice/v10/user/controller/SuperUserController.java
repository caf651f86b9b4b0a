package com.fr.decision.webservice.v10.user.controller;

/**
 * Host stand-in: the BI platform's SuperUserController, with only the members the plug-in calls.
 */
public class SuperUserController {
}
