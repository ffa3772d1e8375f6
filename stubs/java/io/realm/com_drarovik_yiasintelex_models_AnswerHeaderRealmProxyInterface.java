// Stand-in for the Realm database library: field accessors of the AnswerHeader model that
// the library generates; the model implements them on its plain fields.
package io.realm;

/**
 * Accessors of com.drarovik.yiasintelex.models.AnswerHeader.
 */
public interface com_drarovik_yiasintelex_models_AnswerHeaderRealmProxyInterface {
    int realmGet$correctTotalPoints();
    String realmGet$courseProgramUuid();
    int realmGet$enrollmentId();
    int realmGet$exerciseTotalPoints();
    boolean realmGet$isAssessmentTest();
    boolean realmGet$isDisqualified();
    boolean realmGet$isEntranceExam();
    boolean realmGet$isPassed();
    boolean realmGet$isSubjectEntranceExam();
    boolean realmGet$isSynced();
    boolean realmGet$isTimerExpired();
    double realmGet$percentage();
    String realmGet$programSessionUuid();
    String realmGet$sessionExerciseUuid();
    int realmGet$studentId();
    String realmGet$timeEnd();
    String realmGet$timeFinished();
    String realmGet$timeStart();
    int realmGet$totalCorrect();
    int realmGet$totalItems();
    String realmGet$uuid();
    void realmSet$correctTotalPoints(int value);
    void realmSet$courseProgramUuid(String value);
    void realmSet$enrollmentId(int value);
    void realmSet$exerciseTotalPoints(int value);
    void realmSet$isAssessmentTest(boolean value);
    void realmSet$isDisqualified(boolean value);
    void realmSet$isEntranceExam(boolean value);
    void realmSet$isPassed(boolean value);
    void realmSet$isSubjectEntranceExam(boolean value);
    void realmSet$isSynced(boolean value);
    void realmSet$isTimerExpired(boolean value);
    void realmSet$percentage(double value);
    void realmSet$programSessionUuid(String value);
    void realmSet$sessionExerciseUuid(String value);
    void realmSet$studentId(int value);
    void realmSet$timeEnd(String value);
    void realmSet$timeFinished(String value);
    void realmSet$timeStart(String value);
    void realmSet$totalCorrect(int value);
    void realmSet$totalItems(int value);
    void realmSet$uuid(String value);
}
