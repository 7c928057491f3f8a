/*
 * Defines the kinds of subscription selector, with TAG as its only constant.
 */
package com.calnotor.rocketmq.spring.starter.enums;

/**
 * 订阅类型
 *
 */
public enum  SelectorType {

    /**
     * This is the sole constant, so every SelectorType value is TAG.
     */
    TAG;

}
