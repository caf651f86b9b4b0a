package com.fr.decision.authority.session.controller;

/**
 * Host stand-in: the BI platform's ControllerSession, with only the members the plug-in calls.
 */
public class ControllerSession {
}
