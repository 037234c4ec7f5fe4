package kd.bos.nocode.restapi.common.constant;

/**
 * Where a list config is read: the designer (shared by all users) or the runtime (per user).
 */
public enum NoCodeEnvironmentEnum {
    DESIGN("design"), RUNTIME("runtime");

    private final String code;

    NoCodeEnvironmentEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the code in any case; an unknown or null code gives null.
     */
    public static NoCodeEnvironmentEnum getByCode(String code) {
        for (NoCodeEnvironmentEnum e : values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }
}
