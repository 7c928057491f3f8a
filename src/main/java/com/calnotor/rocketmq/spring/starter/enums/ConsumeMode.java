package com.calnotor.rocketmq.spring.starter.enums;

/**
 * 消息模式枚举
 *
 */
public enum ConsumeMode {
    /**
     * 并行
     */
    CONCURRENTLY,

    /**
     * 串行
     */
    ORDERLY,

    /**
     * 批量
     */
    BATCH;

}
