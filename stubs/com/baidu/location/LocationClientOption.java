// Stand-in for the Baidu location SDK (see LocationClient): what a fix is asked to hold.
package com.baidu.location;

public class LocationClientOption {
    private String coorType = "gcj02";

    public String getCoorType() {
        return coorType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean needAddress) {
        // The stand-in client looks up no address.
    }
}
