/*
 * Numbered control actions that a rule can apply; of maps a stored number back to its constant.
 */
package kd.bos.nocode.rule;

/**
 * 规则动作类型
 */
public enum ActionTypeEnum {
    Normal(0),
    MustInput(1),
    NonMustInput(2),
    Readonly(3),
    Hidden(4),
    Disabled(5);

    private final int value;

    ActionTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ActionTypeEnum of(int value) {
        for (ActionTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        // An unknown number gives null, which NoCodeBR.applyAction treats as "do nothing".
        return null;
    }
}
