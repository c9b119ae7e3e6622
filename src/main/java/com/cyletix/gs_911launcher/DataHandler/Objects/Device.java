package com.cyletix.gs_911launcher.DataHandler.Objects;

/**
 * A device found on the network, or the demo entry: its address (host part of its page's URL),
 * its serial ("GS<model> <number>") and its name.
 */
public class Device {
    private String address;
    private String serial;
    private String name;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setName(String name) {
        this.name = name;
    }
}
