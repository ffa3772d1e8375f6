package backend;

/** The backend stand-in's paths for the app's session screens. */
class SessionRoutes {

    static void register(Backend b) {
    }
}
