// Stand-in for the Realm database library: superclass of the model classes.
package io.realm;

/**
 * Superclass of the models. It has no instance fields, so Gson can parse subclasses and the
 * store copies only the models' own fields.
 */
public abstract class RealmObject implements RealmModel {
}
