/*
 * Turns one listener bean into a running ONS consumer. The auto-configuration passes in the shared
 * client properties and the annotation, calls setupMessageListener, then registers the container
 * as a bean. The context then runs afterPropertiesSet, which builds and starts the consumer, and
 * destroy, which shuts it down when the context closes. setupMessageListener has to come first,
 * since afterPropertiesSet and every delivery use the listener and its type. Each delivered body
 * is read as UTF-8 and, unless the listener takes String, parsed as JSON; a listener exception
 * becomes the consumer's redelivery answer.
 */
package com.calnotor.rocketmq.spring.starter.core;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Admin;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.batch.BatchConsumer;
import com.aliyun.openservices.ons.api.order.OrderAction;
import com.aliyun.openservices.ons.api.order.OrderConsumer;
import com.calnotor.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.ResolvableType;

/**
 * Creates, starts and shuts down the ONS consumer of one listener.
 **/
public class DefaultRocketMQListenerContainer implements RocketMQListenerContainer, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(DefaultRocketMQListenerContainer.class);

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final Properties properties;

    private final RocketMQMessageListener annotation;

    private RocketMQListener<Object> rocketMQListener;

    /**
     * The listener's T.
     */
    private Class<?> messageType;

    /**
     * Held as Admin, the common type of the three consumer kinds, since only start and shutdown
     * are needed here; null until afterPropertiesSet assigns it.
     */
    private Admin consumer;

    /**
     * @param properties the ONS client's properties; the annotation's consumerGroup replaces GROUP_ID
     */
    public DefaultRocketMQListenerContainer(Properties properties, RocketMQMessageListener annotation) {
        this.properties = properties;
        this.annotation = annotation;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setupMessageListener(final RocketMQListener<?> messageListener) {
        this.rocketMQListener = (RocketMQListener<Object>) messageListener;
        // Resolves T as the listener class implements RocketMQListener: TextListener extends
        // Recorder<String>, so it gives String. A class whose T cannot be resolved gets Object, so
        // its bodies are parsed into whatever Jackson makes of the JSON.
        this.messageType = ResolvableType.forClass(messageListener.getClass())
                .as(RocketMQListener.class).getGeneric(0).resolve(Object.class);
    }

    /**
     * Creates the consumer of the consume mode, subscribes it by tag expression and starts it.
     */
    @Override
    public void afterPropertiesSet() {
        // Copies the properties because the same object is handed to every container and to the
        // producers; setting GROUP_ID on it directly would leak one listener's group into the
        // others.
        Properties consumerProperties = new Properties();
        consumerProperties.putAll(properties);
        consumerProperties.setProperty(PropertyKeyConst.GROUP_ID, annotation.consumerGroup());
        // Runs after GROUP_ID is set and before the consumer is created, so the listener sees the
        // final values and any change it makes is what the consumer is built with.
        if (rocketMQListener instanceof AliyunRocketMQPushConsumerLifecycleListener) {
            ((AliyunRocketMQPushConsumerLifecycleListener) rocketMQListener).prepareStart(consumerProperties);
        }
        switch (annotation.consumeMode()) {
            case ORDERLY:
                OrderConsumer orderConsumer = ONSFactory.createOrderedConsumer(consumerProperties);
                orderConsumer.subscribe(annotation.topic(), annotation.selectorExpression(),
                        (message, context) -> consume(message) ? OrderAction.Success : OrderAction.Suspend);
                consumer = orderConsumer;
                break;
            case BATCH:
                BatchConsumer batchConsumer = ONSFactory.createBatchConsumer(consumerProperties);
                // allMatch stops at the first failure: with b1, b2, b3 in a batch and b2 throwing,
                // b3 is never handed over and the whole batch is reconsumed, so b1 reaches the
                // listener twice.
                batchConsumer.subscribe(annotation.topic(), annotation.selectorExpression(), (messages, context) ->
                        messages.stream().allMatch(this::consume) ? Action.CommitMessage : Action.ReconsumeLater);
                consumer = batchConsumer;
                break;
            // CONCURRENTLY, and any other mode, gets an ordinary push consumer.
            default:
                Consumer pushConsumer = ONSFactory.createConsumer(consumerProperties);
                pushConsumer.subscribe(annotation.topic(), annotation.selectorExpression(),
                        (message, context) -> consume(message) ? Action.CommitMessage : Action.ReconsumeLater);
                consumer = pushConsumer;
        }
        log.info("启动消费者: {}", annotation);
        consumer.start();
    }

    /**
     * Hands the message, converted to T, to the listener; false when the listener threw, so that the
     * message is delivered again later.
     */
    private boolean consume(Message message) {
        try {
            String body = new String(message.getBody(), StandardCharsets.UTF_8);
            // A String listener gets the raw body, with no JSON quoting. A body that is not valid
            // JSON for the type throws here and is retried just like a listener failure.
            rocketMQListener.onMessage(messageType == String.class ? body : objectMapper.readValue(body, messageType));
            return true;
        } catch (Exception e) {
            log.warn("消费失败，稍后重新投递. msgId:{}", message.getMsgID(), e);
            return false;
        }
    }

    @Override
    public void destroy() {
        // The consumer is still null if afterPropertiesSet never ran or failed before assigning
        // it.
        if (Objects.nonNull(consumer)) {
            log.info("关闭消费者: {}", annotation);
            consumer.shutdown();
        }
    }
}
