/*
 * Declares one callback that receives a consumer's configuration of type T.
 */
package com.calnotor.rocketmq.spring.starter.core;

public interface RocketMQConsumerLifecycleListener<T> {
    void prepareStart(final T consumerProperties);
}
