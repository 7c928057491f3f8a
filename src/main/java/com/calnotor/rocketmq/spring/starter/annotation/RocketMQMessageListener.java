package com.calnotor.rocketmq.spring.starter.annotation;

import com.calnotor.rocketmq.spring.starter.enums.ConsumeMode;
import com.calnotor.rocketmq.spring.starter.enums.SelectorType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a RocketMQListener bean; the auto-configuration starts a listener container for it.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RocketMQMessageListener {

    /**
     * Each annotated bean gets its own consumer, subscribed to this topic under consumerGroup as
     * its GROUP_ID.
     */
    String topic();

    /**
     * The consumer's GROUP_ID.
     */
    String consumerGroup();

    SelectorType selectorType() default SelectorType.TAG;

    /**
     * Tag expression, e.g. "TagA||TagB".
     */
    String selectorExpression() default "*";

    /**
     * ORDERLY and BATCH choose other ONS consumers; one failed message in a batch redelivers the
     * whole batch.
     */
    ConsumeMode consumeMode() default ConsumeMode.CONCURRENTLY;
}
