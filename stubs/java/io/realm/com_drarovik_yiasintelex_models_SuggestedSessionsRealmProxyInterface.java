// Stand-in for the Realm database library: field accessors of the SuggestedSessions model that
// the library generates; the model implements them on its plain fields.
package io.realm;

/**
 * Accessors of com.drarovik.yiasintelex.models.SuggestedSessions.
 */
public interface com_drarovik_yiasintelex_models_SuggestedSessionsRealmProxyInterface {
    String realmGet$description();
    String realmGet$name();
    String realmGet$uuid();
    void realmSet$description(String value);
    void realmSet$name(String value);
    void realmSet$uuid(String value);
}
