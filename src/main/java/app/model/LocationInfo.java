package app.model;

/**
 * 孩子设备的一个位置记录
 */
public class LocationInfo {
    public String name;
    public double lat;
    public double lng;

    public LocationInfo(String name, double lat, double lng) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
    }
}
