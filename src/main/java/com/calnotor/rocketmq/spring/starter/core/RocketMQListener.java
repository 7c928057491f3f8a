package com.calnotor.rocketmq.spring.starter.core;

/**
 * Receives each consumed message already converted to type T.
 */
public interface RocketMQListener<T> {

    /**
     * 消息消费方法
     * @param message 消息体
     */
    void onMessage(T message);
}
