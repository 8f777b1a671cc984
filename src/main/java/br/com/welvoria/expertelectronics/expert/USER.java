/*
 * Mutable holder for a device and app description plus a latitude and longitude, with a getter and
 * setter for each field.
 */
package br.com.welvoria.expertelectronics.expert;

public class USER {

    private String uniqueID;
    private String device;
    private String deviceID;
    private String manufacture;
    private String model;
    private String app;
    private String appVersion;
    /**
     * Coordinates default to 0.0 until set, and unset strings stay null.
     */
    private double latitude;
    private double longitude;

    public String getUniqueID(){
        return uniqueID;
    }

    public String getDevice(){
        return device;
    }

    public String getDeviceID(){
        return deviceID;
    }

    public String getManufacture(){
        return manufacture;
    }

    public String getModel(){
        return model;
    }

    public String getApp() {
        return app;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Prints six labelled lines: the unique ID, device, device ID, manufacturer, model and app. It
     * leaves out appVersion, latitude and longitude, and any unset string appears as "null".
     */
    @Override
    public String toString() {
        return "UniqueID : "  + getUniqueID() +
                "\nDevice    : " + getDevice() +
                "\nDevice ID : " + getDeviceID() +
                "\nFabricante: " + getManufacture() +
                "\nModel     :" + getModel() +
                "\nApp       : " + getApp();
    }
}
