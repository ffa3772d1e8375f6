// Stand-in for the Realm database library: schema migration callback.
package io.realm;

/**
 * Moves a stored schema from one version to the next. The in-memory stand-in never calls it.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
