package com.ibm.iot.electronics.object;

import java.io.Serializable;

/**
 * One appliance, as the form edits it and as the MQTT status frames describe it.
 */
public class ApplianceObject implements Serializable {
    public String applianceId;
    public String applianceName;
    public String applianceType;
    public String serialNo;
    public String make;
    public String model;
    public String dateOfPurchase;
    /**
     * The last three are filled from the device's last frame by UserSingleton.getApplianceObject.
     */
    public String status;
    public String currentCycle;
    public String failureType;
}
