/*
 * Maps four after-sale states to the integer keys 1 through 4, which getKey returns.
 */
package cn.draravik.enums;

// MobileOrder.afterSaleStatus; 0 means no after-sale
public enum OrderAfterSaleStatus {
    ONLY_TUI_KUAN(1),
    TUI_HUO_TUI_KUAN(2),
    TUI_KUAN_SUCCESS(3),
    TUI_HUO_TUI_KUAN_SUCCESS(4);

    private final Integer key;

    OrderAfterSaleStatus(Integer key) {
        this.key = key;
    }

    public Integer getKey() {
        return key;
    }
}
