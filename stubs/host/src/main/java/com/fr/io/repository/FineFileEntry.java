package com.fr.io.repository;

/**
 * Host stand-in: the BI platform's FineFileEntry, with only the members the plug-in calls.
 */
public class FineFileEntry {
}
