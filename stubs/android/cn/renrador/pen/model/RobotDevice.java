// Stands in for the smart-pen SDK's device record (cn.renrador.pen.model.RobotDevice, not served): j() is the
// device type code.
package cn.renrador.pen.model;

public class RobotDevice {
    private final String address;
    private final int type;
    private String name;

    public RobotDevice(String address, int type) {
        this.address = address;
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int j() {
        return type;
    }
}
