// Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption). It records
// what the callers set; the LocationClient stand-in uses the scan span (ms between results, 0 = one
// result per start or requestLocation). Coordinates are handed on as the device gives them.
package com.baidu.location;

public class LocationClientOption {
    public static final int GpsFirst = 1;

    public enum LocationMode {
        Hight_Accuracy
    }

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private String coorType = "gcj02";
    private int priority = GpsFirst;
    private int scanSpan = 0;
    private boolean isNeedAddress = false;
    private boolean ignoreKillProcess = false;

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
        this.ignoreKillProcess = ignoreKillProcess;
    }

    int getScanSpan() {
        return scanSpan;
    }
}
