/*
 * Holds one rental record as strings passed to the constructor and returns them through getters.
 * Only the four date getters reshape their value. They take the start and end strings as a date
 * and a time joined by one character, like "YYYY-MM-DD HH:MM:SS". The date comes from characters
 * 0-9 and the time from characters 11-18.
 */
package gr.cytaza.tachograph;

public class Rentals {
    String driver_id;
    String start_date;
    String end_date;
    String start_station;
    String end_station;
    String duration;
    String cost;
    String consumption;
    String rentalID;
    String connector_image;
    String connector_label;
    String connector_plates;
    String connector_type;
    String connector_type_power;
    String km;


    public Rentals(String
                           _driver_id,
                   String _start_date,
                   String _end_date,
                   String _start_station,
                   String _end_station,
                   String _duration,
                   String _cost,
                   String _consumption,
                   String _rentalID,
                   String _connector_image,
                   String _connector_label,
                   String _connector_plates,
                   String _connector_type,
                   String _connector_type_power,
                   String _km) {
        this.driver_id = _driver_id;
        this.start_date = _start_date;
        this.end_date = _end_date;
        this.start_station = _start_station;
        this.end_station = _end_station;
        this.duration = _duration;
        this.cost = _cost;
        this.consumption = _consumption;
        this.rentalID = _rentalID;
        this.connector_image = _connector_image;
        this.connector_label = _connector_label;
        this.connector_plates = _connector_plates;
        this.connector_type = _connector_type;
        this.connector_type_power = _connector_type_power;
        this.km = _km;
    }


    public String getDriverID() {
        return driver_id;
    }

    public String getStartDate() {
        // The date part is the first 10 characters. A null value throws NullPointerException, and
        // a string shorter than 10 throws StringIndexOutOfBoundsException.
        return start_date.substring(0,10);
    }

    public String getStartDateTime() {
        // The time part is characters 11 to 18, so "YYYY-MM-DD HH:MM:SS" gives "HH:MM:SS". The
        // string needs at least 19 characters.
        return start_date.substring(11,19);
    }

    public String getEndDate() {
        // Same rule as getStartDate, applied to the end date.
        return end_date.substring(0,10);
    }

    public String getEndDateTime() {
        // Same rule as getStartDateTime, applied to the end date; it needs 19 or more characters.
        return end_date.substring(11,19);
    }

    public String getStartStation() {
        return start_station;
    }

    public String getEndStation() {
        return end_station;
    }

    public String getDuration() {
        return duration;
    }

    public String getCost() {
        return cost;
    }

    public String getConsumption() {
        return consumption;
    }

    public String getRentalID() {
        return rentalID;
    }

    public String getConnectorImage() {
        return connector_image;
    }

    public String getConnectorLabel() {
        return connector_label;
    }

    public String getConnectorPlates() {
        return connector_plates;
    }

    public String getConnectorType() {
        return connector_type;
    }

    public String getConnectorTypePower() {
        return connector_type_power;
    }

    public String getKm() {
        return km;
    }
}
