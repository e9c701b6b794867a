package com.dorvano.myfuellog2.oggetti;

/**
 * A paired Bluetooth device offered for linking to a vehicle: its name, MAC address and whether it is picked.
 */
public class BluetoothCar {
    private String name;
    private String address;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
