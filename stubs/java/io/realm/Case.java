// Stand-in for the Realm database library: case handling of string queries.
package io.realm;

/**
 * Whether a string comparison in a query minds letter case.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
