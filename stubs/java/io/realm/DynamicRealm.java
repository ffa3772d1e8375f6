// Stand-in for the Realm database library: the untyped Realm handed to migrations.
package io.realm;

/**
 * Gives a migration access to the schema.
 */
public final class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    /**
     * Returns an empty schema here, unlike Realm, whose schema lists and edits the stored classes.
     */
    public RealmSchema getSchema() {
        return schema;
    }
}
