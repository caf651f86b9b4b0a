package com.fr.collections.api;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in: the BI platform's cluster-shared list. On a single node it is a concurrent list in
 * this process.
 */
public class FineList<T> extends CopyOnWriteArrayList<T> {
}
