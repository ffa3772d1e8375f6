// Stand-in for the Realm database library: field accessors of the QuestionChoice model that
// the library generates; the model implements them on its plain fields.
package io.realm;

/**
 * Accessors of com.drarovik.yiasintelex.models.QuestionChoice.
 */
public interface com_drarovik_yiasintelex_models_QuestionChoiceRealmProxyInterface {
    String realmGet$image();
    boolean realmGet$isCorrect();
    String realmGet$name();
    String realmGet$questionId();
    String realmGet$uuid();
    void realmSet$image(String value);
    void realmSet$isCorrect(boolean value);
    void realmSet$name(String value);
    void realmSet$questionId(String value);
    void realmSet$uuid(String value);
}
