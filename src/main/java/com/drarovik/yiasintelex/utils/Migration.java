/*
 * A Realm migration callback whose migrate reads the schema and changes nothing. equals and
 * hashCode treat every Migration instance as equal to any other.
 */
package com.drarovik.yiasintelex.utils;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class Migration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
    }

    @Override
    public int hashCode() { return 38; }
    @Override
    public boolean equals (Object o) { return (o instanceof Migration); }
}
