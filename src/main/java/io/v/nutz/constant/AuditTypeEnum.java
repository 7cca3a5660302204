/*
 * Names the audit_state.stateAuditType codes; getValue gives the number bound into SQL.
 */
package io.v.nutz.constant;

/**
 * audit_state.stateAuditType
 */
public enum AuditTypeEnum {
    // 待审核
    AUDIT(0),
    // 驳回
    REJECT(2),
    // 通过
    SUCCESS(3);

    private final int value;

    AuditTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
