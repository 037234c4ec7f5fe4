/*
 * Host stand-in: an app's metadata (its function packets and menus); a plain bean stored as JSON by
 * AppMetaServiceHelper.
 */
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {
    private String id;
    private String number;
    private String name;
    private List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();
    private List<AppMenuElement> appMenus = new ArrayList<>();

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

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }

    public void setAppFunctionPackets(List<AppFunctionPacketElement> appFunctionPackets) {
        this.appFunctionPackets = appFunctionPackets;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }

    public void setAppMenus(List<AppMenuElement> appMenus) {
        this.appMenus = appMenus;
    }
}
