/*
 * Host stand-in: a function packet (business unit) of an app's metadata; a plain bean.
 */
package kd.bos.entity.devportal;

public class AppFunctionPacketElement {
    private String id;
    private String number;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
