package backend;

/** The backend stand-in's paths for the app's exam screens. */
class ExamRoutes {

    static void register(Backend b) {
    }
}
