package com.fr.stable.query.restriction;

/**
 * Host stand-in: the BI platform's RestrictionType, the kind of a query restriction. The in-memory
 * DB layer (host.MemoryQuery) evaluates each kind.
 */
public enum RestrictionType {
    EQ,
    NEQ,
    GTE,
    LTE,
    IN,
    NOT_IN,
    LIKE,
    AND,
    OR,
    NOT
}
