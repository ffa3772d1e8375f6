// Stand-in for the Realm database library: field accessors of the QuestionType model that
// the library generates; the model implements them on its plain fields.
package io.realm;

/**
 * Accessors of com.drarovik.yiasintelex.models.QuestionType.
 */
public interface com_drarovik_yiasintelex_models_QuestionTypeRealmProxyInterface {
    String realmGet$name();
    String realmGet$uuid();
    void realmSet$name(String value);
    void realmSet$uuid(String value);
}
