package kd.bos.nocode.restapi.common.constant;

/**
 * Version prefixes of the REST api paths, "v1/" and "v2/".
 */
public enum ApiVersion {
    ONE("v1/"), TWO("v2/");

    private final String name;

    ApiVersion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
