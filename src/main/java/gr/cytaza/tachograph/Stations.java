/*
 * Holds one station's fields as strings, exactly as taken from the server's JSON, and returns them
 * through getters; nothing is parsed or checked here.
 */
package gr.cytaza.tachograph;

public class Stations {
    String station_id;
    String station_label;
    String client;
    String available_vehicles;
    /**
     * Latitude and longitude stay text, so any numeric use has to parse them first.
     */
    String lat;
    String lng;
    /**
     * StationsActivity always passes "0" here and "1" for available_vehicles.
     */
    String station_favorite;
    String address;

    public Stations(String _station_id, String _station_label, String _client, String _available_vehicles, String _lat, String _lng, String _station_favorite, String _address) {
        station_id = _station_id;
        station_label = _station_label;
        client = _client;
        available_vehicles = _available_vehicles;
        lat = _lat;
        lng = _lng;
        station_favorite = _station_favorite;
        address = _address;
    }

    public String getStationID() { return station_id; }
    public String getStationLabel() { return station_label; }
    public String getClient() { return client; }
    public String getStationAvailableVehicles() { return available_vehicles; }
    public String getStationLat() {return lat; }
    public String getStationLng() {return lng; }
    public String getStationFavorite() {return station_favorite; }
    public String getStationAddress() {return address; }
}
