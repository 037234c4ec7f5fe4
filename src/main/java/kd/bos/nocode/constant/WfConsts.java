/*
 * Constants of the no-code workflow: the input types a flow node can set on a field, and the key
 * of the lock status field.
 */
package kd.bos.nocode.constant;

/**
 * 无代码工作流常量
 */
public final class WfConsts {

    private WfConsts() {
    }

    /**
     * 流程节点录入配置的字段录入类型
     */
    public enum UserInputContentType {
        MUSTINPUT("MUSTINPUT"),
        READONLY("READONLY"),
        HIDDEN("HIDDEN"),
        DISABLED("DISABLED"),
        DEFAULT("DEFAULT");

        /**
         * Each constant carries its own name as its value, so READONLY.getValue() gives
         * "READONLY".
         */
        private final String value;

        UserInputContentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 流程锁定状态
     */
    public static final class WfLockStatusEnum {
        /**
         * 锁定状态字段标识
         */
        public static final String LOCK_STATUS_KEY = "nc_wflockstatus";

        private WfLockStatusEnum() {
        }
    }
}
