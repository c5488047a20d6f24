/*
 * Plain value holder for one project: the constructor sets eight strings once and matching getters
 * return them, with the coordinates kept as text.
 */
package gr.cytaza.tachograph;

public class Projects {
    String id;
    String label;
    String logo;
    String invoice_logo;
    String white_logo;
    String color;
    String lat;
    String lng;

    /**
     * Arguments map to fields by position, so swapping two String arguments, such as lat and lng,
     * still compiles but fills the wrong fields.
     */
    public Projects(String _id, String _label, String _logo, String _invoice_logo, String _white_logo, String _color, String _lat, String _lng) {
        this.id = _id;
        this.label = _label;
        this.logo = _logo;
        this.invoice_logo = _invoice_logo;
        this.white_logo = _white_logo;
        this.color = _color;
        this.lat = _lat;
        this.lng = _lng;
    }

    public String getProjectID() {
        return id;
    }
    public String getProjectLabel() {
        return label;
    }
    public String getProjectLogo() { return logo; }
    public String getProjectInvoiceLogo() { return invoice_logo; }
    public String getProjectWhiteLogo() { return white_logo; }
    public String getProjectColor() {
        return color;
    }
    public String getProjectLat() {
        return lat;
    }
    public String getProjectLng() {
        return lng;
    }
}
