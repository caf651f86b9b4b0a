package com.fr.stable.db.transaction;

/**
 * Host stand-in: the BI platform's TransactionProvider, with only the members the plug-in calls.
 */
public class TransactionProvider {
}
