package com.fr.decision.authority.controller.personnel;

/**
 * Host stand-in: the BI platform's PersonnelController, with only the members the plug-in calls.
 */
public class PersonnelController {
}
