// Stand-in for the Realm database library: field accessors of the Question model that
// the library generates; the model implements them on its plain fields.
package io.realm;

/**
 * Accessors of com.drarovik.yiasintelex.models.Question.
 */
public interface com_drarovik_yiasintelex_models_QuestionRealmProxyInterface {
    int realmGet$equivalentPoints();
    String realmGet$essayKeywordHitRequired();
    String realmGet$fillInTheBlankAnswer();
    String realmGet$image();
    String realmGet$name();
    String realmGet$questionType();
    String realmGet$uuid();
    void realmSet$equivalentPoints(int value);
    void realmSet$essayKeywordHitRequired(String value);
    void realmSet$fillInTheBlankAnswer(String value);
    void realmSet$image(String value);
    void realmSet$name(String value);
    void realmSet$questionType(String value);
    void realmSet$uuid(String value);
}
