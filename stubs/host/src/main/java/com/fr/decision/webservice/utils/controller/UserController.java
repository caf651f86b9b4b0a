package com.fr.decision.webservice.utils.controller;

/**
 * Host stand-in: the BI platform's UserController, with only the members the plug-in calls.
 */
public class UserController {
}
