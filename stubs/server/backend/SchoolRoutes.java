package backend;

/** The backend stand-in's paths for the app's school screens. */
class SchoolRoutes {

    static void register(Backend b) {
    }
}
