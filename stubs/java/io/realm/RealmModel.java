// Stand-in for the Realm database library: marker interface of every storable model class.
package io.realm;

/**
 * Marks a class whose instances the in-memory Realm stand-in can store.
 */
public interface RealmModel {
}
