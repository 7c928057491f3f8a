/*
 * Binds the consumer lifecycle hook to a Properties configuration object.
 */
package com.calnotor.rocketmq.spring.starter.core;

import java.util.Properties;

public interface AliyunRocketMQPushConsumerLifecycleListener extends RocketMQConsumerLifecycleListener<Properties> {
}
