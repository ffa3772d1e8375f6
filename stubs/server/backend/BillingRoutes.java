package backend;

/** The backend stand-in's paths for the app's billing screens. */
class BillingRoutes {

    static void register(Backend b) {
    }
}
