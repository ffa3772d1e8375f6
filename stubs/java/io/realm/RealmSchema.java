// Stand-in for the Realm database library: schema of a Realm (no members are used).
package io.realm;

/**
 * Schema of a Realm. The in-memory store needs none, so this has no members.
 */
public final class RealmSchema {
    RealmSchema() {
    }
}
