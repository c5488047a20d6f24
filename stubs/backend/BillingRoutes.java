package backend;

/**
 * Part of the stand-in backend (see Backend).
 */
class BillingRoutes {
    static void register(Backend b) {
    }
}
