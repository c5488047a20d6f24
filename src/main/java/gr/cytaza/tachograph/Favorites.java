/*
 * Holds one favourite station as a plain record of six strings, set in the constructor and read
 * back through getters. Latitude and longitude stay strings, so callers must convert them before
 * any numeric use.
 */
package gr.cytaza.tachograph;

public class Favorites {

    String station_id;
    String station_label;
    String client;
    String lat;
    String lng;
    String address;

    public Favorites(String station_id, String station_label, String client, String lat, String lng, String address){
        this.station_id = station_id;
        this.station_label = station_label;
        this.client = client;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public String getStationID(){
        return this.station_id;
    }
    public String getStationLabel(){
        return this.station_label;
    }
    public String getClient(){
        return this.client;
    }
    public String getStationLat(){
        return this.lat;
    }
    public String getStationLng(){
        return this.lng;
    }
    public String getStationAddress() { return this.address; }

}
