package kd.bos.nocode.ext.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.BillFormAp;

/**
 * The root control of a no-code form. The designer's page setting, system setting and bill number
 * setting are kept on it as JSON text; plugins are the form plug-ins it registers.
 */
public class NoCodeBillFormAp extends BillFormAp {
    private String setting;
    private String sysSetting;
    private String billNoSetting;
    private List<Plugin> plugins = new ArrayList<>();

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getSysSetting() {
        return sysSetting;
    }

    public void setSysSetting(String sysSetting) {
        this.sysSetting = sysSetting;
    }

    public String getBillNoSetting() {
        return billNoSetting;
    }

    public void setBillNoSetting(String billNoSetting) {
        this.billNoSetting = billNoSetting;
    }
}
