package backend;

/** The backend stand-in's paths for the app's class screens. */
class ClassRoutes {

    static void register(Backend b) {
    }
}
