package backend;

/** The backend stand-in's paths for the app's account screens. */
class AccountRoutes {

    static void register(Backend b) {
    }
}
