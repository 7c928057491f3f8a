/*
 * Container contract that accepts a message listener and is released through Spring's
 * DisposableBean destroy.
 */
package com.calnotor.rocketmq.spring.starter.core;

import org.springframework.beans.factory.DisposableBean;

public interface RocketMQListenerContainer extends DisposableBean {
    void setupMessageListener(final RocketMQListener<?> messageListener);
}
