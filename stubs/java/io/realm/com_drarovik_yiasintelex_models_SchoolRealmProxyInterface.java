// Stand-in for the Realm database library: field accessors of the School model that
// the library generates; the model implements them on its plain fields.
package io.realm;

/**
 * Accessors of com.drarovik.yiasintelex.models.School.
 */
public interface com_drarovik_yiasintelex_models_SchoolRealmProxyInterface {
    String realmGet$address();
    String realmGet$companyType();
    String realmGet$description();
    int realmGet$id();
    String realmGet$logo();
    String realmGet$name();
    String realmGet$website();
    void realmSet$address(String value);
    void realmSet$companyType(String value);
    void realmSet$description(String value);
    void realmSet$id(int value);
    void realmSet$logo(String value);
    void realmSet$name(String value);
    void realmSet$website(String value);
}
