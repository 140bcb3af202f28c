/*
 * Holds descriptive fields about a device as public mutable state, written through setters and
 * read directly or, for address and name, through getters. The no-argument constructor leaves
 * every string null and type at 0, so each field stays unset until a caller sets it.
 */
package app.model2;

public class DeviceInfo {
    public String address;

    public String name;
    public String model;
    public String manufacturer;
    public String description;
    public int type;
    public String serial;
    public String version;
    public String url;

    public DeviceInfo() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
