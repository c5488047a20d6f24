/*
 * Holds one vehicle's fields as strings set in the constructor and returned unchanged by the
 * getters; no value is parsed or checked.
 */
package gr.cytaza.tachograph;

public class Vehicles {
    String id;
    String make;
    String model;
    String model_version;
    /**
     * Range and plug are kept as text, so any numeric or typed use has to parse them first.
     */
    String range;
    String plug;
    String image;
    String ev_db_id;

    public Vehicles(String _id, String _make, String _model, String _model_version, String _range, String _plug, String _image, String _ev_db_id) {
        id = _id;
        make = _make;
        model = _model;
        model_version = _model_version;
        range = _range;
        plug = _plug;
        image = _image;
        ev_db_id = _ev_db_id;
    }

    public String getVehicleID() { return id; }
    public String getVehicleMake() { return make; }
    public String getVehicleModel() { return model; }
    public String getVehicleModelVersion() {return model_version; }
    public String getVehicleRange() { return range; }
    public String getVehiclePlug() { return plug; }
    public String getVehicleImage() { return image; }
    public String getVehicleEVDBID() { return ev_db_id; }
}
