package backend;

/**
 * Part of the stand-in backend (see Backend).
 */
class LeftoverRoutes {
    static void register(Backend b) {
    }
}
