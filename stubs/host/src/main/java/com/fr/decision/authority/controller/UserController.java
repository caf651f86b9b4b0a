package com.fr.decision.authority.controller;

/**
 * Host stand-in: the BI platform's UserController, with only the members the plug-in calls.
 */
public class UserController {
}
