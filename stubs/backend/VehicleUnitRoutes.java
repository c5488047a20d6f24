package backend;

/**
 * Part of the stand-in backend (see Backend).
 */
class VehicleUnitRoutes {
    static void register(Backend b) {
    }
}
