package cn.draravik.enums;

// stored in MobileOrder.status by name()
public enum OrderStatus {
    unpaid,
    paid,
    not_shipped,
    shipped,
    received,
    commented,
    verified,
    unverified,
    request_refund,
    refunded,
    canceled
}
