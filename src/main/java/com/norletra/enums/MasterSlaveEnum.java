/*
 * Two roles: master for writes, slave for reads.
 */
package com.norletra.enums;

/**
 * 主[写]|从[读]
 */
public enum MasterSlaveEnum {
    master,
    slave
}
