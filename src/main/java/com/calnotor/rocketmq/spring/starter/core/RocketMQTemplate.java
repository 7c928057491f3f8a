/*
 * Wraps the Aliyun ONS client's normal and ordered producers behind Spring bean lifecycle hooks
 * and offers sync, ordered-sync, async and one-way send methods. Each full-argument send method
 * validates topic and payload, turns the payload into bytes, and builds a Message with tag, keys,
 * user properties and an optional delivery time. It then hands that message to one producer. The
 * shorter overloads fill the missing arguments, mostly with null. The producers must be injected
 * through the setters before afterPropertiesSet starts them, and destroy shuts them down.
 */
package com.calnotor.rocketmq.spring.starter.core;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.order.OrderProducer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.messaging.MessagingException;

/**
 * 阿里云消息发送模版
 **/
public class RocketMQTemplate implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(RocketMQTemplate.class);

    /**
     * Normal producer used by syncSend, asyncSend and sendOneWay; it is started and shut down only
     * if it was set.
     */
    private Producer aliyunProducer;

    /**
     * Ordered producer used only by syncOrderedSend; it may stay null when only the normal
     * producer is injected.
     */
    private OrderProducer aliyunOrderedProducer;

    /**
     * Serializes every non-String payload to JSON; it can be replaced through setObjectMapper.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * 消息编码格式，默认UTF-8
     */
    private String charset = "UTF-8";

    private String environmentPrefix;

    /**
     * 同步发送消息
     * @param topic 主题
     * @param tag 标签
     * @param keys 消息唯一索引，作为消息发送失败场景下补偿的重要字段，建议使用业务唯一字段作为生产者索引key，没有的话用uuid代替
     * @param payload 消息体
     * @param userProperties 用户自定义属性
     * @param startDeliverTime 起始投递时间
     */
    public SendResult syncSend(String topic, String tag, String keys, Object payload, Map<String, String> userProperties,
            Long startDeliverTime) {
        // Only topic and payload are required; tag, keys, userProperties and startDeliverTime may
        // be null. This check sits outside the try, so the caller gets the
        // IllegalArgumentException directly rather than a MessagingException.
        if (Objects.isNull(topic) || Objects.isNull(payload)) {
            log.info("同步消息发送失败，主题和消息不能为空");
            throw new IllegalArgumentException("同步消息发送失败，主题和消息不能为空");
        }
        // Any failure inside is rethrown as a Spring MessagingException carrying the original
        // cause. This covers a payload that cannot be serialized, an unknown charset name, or a
        // producer that was never set.
        try {
            long now = System.currentTimeMillis();
            Message rocketMsg = new Message(topic, tag, keys, convertToRocketMsg(payload));
            // Each entry is copied onto the message as a user property; a null or empty map adds
            // none.
            if (userProperties != null && !userProperties.isEmpty()) {
                for (Entry<String, String> userProp : userProperties.entrySet()) {
                    rocketMsg.putUserProperties(userProp.getKey(), userProp.getValue());
                }
            }
            // Null leaves the delivery time unset; any other value is passed to the message
            // unchanged.
            if (startDeliverTime != null) {
                rocketMsg.setStartDeliverTime(startDeliverTime);
            }

            SendResult sendResult = aliyunProducer.send(rocketMsg);
            // The elapsed time covers serialization plus the blocking send; for example, starting
            // at 1000 ms and returning at 1012 ms logs 12 ms.
            long costTime = System.currentTimeMillis() - now;
            log.debug("发送消息耗时： {} ms, msgId:{}", costTime, sendResult.getMessageId());
            return sendResult;
        } catch (Exception e) {
            log.info("同步发送失败. topic:{}, message:{} ", topic, payload);
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * Shorthand with no user properties and no delivery time.
     */
    public SendResult syncSend(String topic, String tag, String keys, Object payload) {
        return syncSend(topic, tag, keys, payload, null, null);
    }

    public SendResult syncSend(String topic, String tag, Object payload) {
        return syncSend(topic, tag, null, payload);
    }

    /**
     * 同步发送消息
     * @param topic 主题
     * @param tag 标签
     * @param keys 消息唯一索引，作为消息发送失败场景下补偿的重要字段，建议使用业务唯一字段作为生产者索引key，没有的话用uuid代替
     * @param shardingKey 顺序发送分区键
     * @param payload 消息体
     * @param userProperties 用户自定义属性
     * @param startDeliverTime 起始投递时间
     */
    public SendResult syncOrderedSend(String topic, String tag, String keys, String shardingKey, Object payload,
            Map<String, String> userProperties, Long startDeliverTime) {
        // Same validation as syncSend; shardingKey is not checked here.
        if (Objects.isNull(topic) || Objects.isNull(payload)) {
            log.info("同步顺序消息发送失败，主题和消息不能为空");
            throw new IllegalArgumentException("同步顺序消息发送失败，主题和消息不能为空");
        }
        try {
            long now = System.currentTimeMillis();
            Message rocketMsg = new Message(topic, tag, keys, convertToRocketMsg(payload));

            if (userProperties != null && !userProperties.isEmpty()) {
                for (Entry<String, String> userProp : userProperties.entrySet()) {
                    rocketMsg.putUserProperties(userProp.getKey(), userProp.getValue());
                }
            }
            if (startDeliverTime != null) {
                rocketMsg.setStartDeliverTime(startDeliverTime);
            }

            // The sharding key picks the ordered partition, so messages sent with the same key
            // keep their order relative to one another.
            SendResult sendResult = aliyunOrderedProducer.send(rocketMsg, shardingKey);
            long costTime = System.currentTimeMillis() - now;
            log.debug("发送消息耗时： {} ms, msgId:{}", costTime, sendResult.getMessageId());
            return sendResult;
        } catch (Exception e) {
            log.info("同步顺序消息发送失败. topic:{}, message:{} ", topic, payload);
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public SendResult syncOrderedSend(String topic, String tag, String keys, String shardingKey, Object payload) {
        return syncOrderedSend(topic, tag, keys, shardingKey, payload, null, null);
    }

    public SendResult syncOrderedSend(String topic, String tag, String shardingKey, Object payload) {
        return syncOrderedSend(topic, tag, null, shardingKey, payload);
    }

    public SendResult syncOrderedSend(String topic, String tag, Object payload) {
        // Uses one fixed sharding key for every call, so all messages sent through this overload
        // share a single ordered partition.
        return syncOrderedSend(topic, tag, null, "全局", payload);
    }

    /**
     * 异步发送消息
     * @param topic 主题
     * @param tag 标签
     * @param keys 消息唯一索引，作为消息发送失败场景下补偿的重要字段，建议使用业务唯一字段作为生产者索引key，没有的话用uuid代替
     * @param payload 消息体
     * @param userProperties 用户自定义属性
     * @param startDeliverTime 起始投递时间
     * @param sendCallback 异步执行回调函数
     */
    public void asyncSend(String topic, String tag, String keys, Object payload, Map<String, String> userProperties,
            Long startDeliverTime, SendCallback sendCallback) {
        if (Objects.isNull(topic) || Objects.isNull(payload)) {
            log.info("异步消息发送失败，主题和消息不能为空");
            throw new IllegalArgumentException("异步消息发送失败，主题和消息不能为空");
        }
        try {
            long now = System.currentTimeMillis();
            Message rocketMsg = new Message(topic, tag, keys, convertToRocketMsg(payload));
            if (userProperties != null && !userProperties.isEmpty()) {
                for (Entry<String, String> userProp : userProperties.entrySet()) {
                    rocketMsg.putUserProperties(userProp.getKey(), userProp.getValue());
                }
            }
            if (startDeliverTime != null) {
                rocketMsg.setStartDeliverTime(startDeliverTime);
            }

            // Returns once the message is handed over; the outcome arrives later through
            // sendCallback, so failures reported there never reach the catch below.
            aliyunProducer.sendAsync(rocketMsg, sendCallback);
            // Measures only serialization and the hand-off, not the broker's reply.
            long costTime = System.currentTimeMillis() - now;
            log.debug("发送消息耗时： {} ms", costTime);
        } catch (Exception e) {
            log.info("异步发送失败. topic:{}, message:{} ", topic, payload);
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void asyncSend(String topic, String tag, String keys, Object payload, SendCallback sendCallback) {
        asyncSend(topic, tag, keys, payload, null, null, sendCallback);
    }

    public void asyncSend(String topic, String tag, Object payload, SendCallback sendCallback) {
        asyncSend(topic, tag, null, payload, sendCallback);
    }

    /**
     * 单向发送
     * @param topic 主题
     * @param tag 标签
     * @param keys 消息唯一索引，作为消息发送失败场景下补偿的重要字段，建议使用业务唯一字段作为生产者索引key，没有的话用uuid代替
     * @param payload 消息体
     * @param userProperties 用户自定义属性
     * @param startDeliverTime 起始投递时间
     */
    public void sendOneWay(String topic, String tag, String keys, Object payload, Map<String, String> userProperties,
            Long startDeliverTime) {
        if (Objects.isNull(topic) || Objects.isNull(payload)) {
            log.info("sendOneWay消息发送失败，主题和消息不能为空");
            throw new IllegalArgumentException("sendOneWay消息发送失败，主题和消息不能为空");
        }
        try {
            long now = System.currentTimeMillis();
            Message rocketMsg = new Message(topic, tag, keys, convertToRocketMsg(payload));

            if (userProperties != null && !userProperties.isEmpty()) {
                for (Entry<String, String> userProp : userProperties.entrySet()) {
                    rocketMsg.putUserProperties(userProp.getKey(), userProp.getValue());
                }
            }
            if (startDeliverTime != null) {
                rocketMsg.setStartDeliverTime(startDeliverTime);
            }

            // Nothing is returned and no callback is given, so a delivery failure after the
            // hand-off cannot be observed by the caller.
            aliyunProducer.sendOneway(rocketMsg);
            long costTime = System.currentTimeMillis() - now;
            log.debug("发送消息耗时： {} ms", costTime);
        } catch (Exception e) {
            log.info("sendOneWay发送失败. topic:{}, message:{} ", topic, payload);
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void sendOneWay(String topic, String tag, String keys, Object payload) {
        sendOneWay(topic, tag, keys, payload, null, null);
    }

    public void sendOneWay(String topic, String tag, Object payload) {
        sendOneWay(topic, tag, null, payload);
    }

    /**
     * Spring calls this after the setters have run. Each injected producer is started and a
     * missing one is skipped, so a template holding only one of the two producers still starts.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (aliyunProducer != null) {
            log.info("开始启动阿里云普通生产者");
            aliyunProducer.start();
        }
        if (aliyunOrderedProducer != null) {
            log.info("开始启动阿里云顺序生产者");
            aliyunOrderedProducer.start();
        }
    }

    /**
     * A String is encoded directly in the configured charset, so "abc" under UTF-8 becomes 3 bytes
     * with no JSON quotes. Any other object goes through objectMapper first, so a map {a=1}
     * becomes the bytes of {"a":1}. A serialization error is wrapped in a RuntimeException.
     */
    private byte[] convertToRocketMsg(Object msgObj) {
        byte[] payloads;
        if (msgObj instanceof String) {
            payloads = ((String) msgObj).getBytes(Charset.forName(charset));
        } else {
            try {
                String jsonObj = objectMapper.writeValueAsString(msgObj);
                payloads = jsonObj.getBytes(Charset.forName(charset));
            } catch (Exception e) {
                throw new RuntimeException("convert to RocketMQ message failed.", e);
            }
        }
        return payloads;
    }

    /**
     * Shuts down each producer that was set and skips any that are null.
     */
    @Override
    public void destroy() {
        if (Objects.nonNull(aliyunProducer)) {
            log.info("开始关闭阿里云生产者");
            aliyunProducer.shutdown();
        }
        if (Objects.nonNull(aliyunOrderedProducer)) {
            aliyunOrderedProducer.shutdown();
        }
    }

    public Producer getAliyunProducer() {
        return aliyunProducer;
    }

    public void setAliyunProducer(final Producer aliyunProducer) {
        this.aliyunProducer = aliyunProducer;
    }

    public OrderProducer getAliyunOrderedProducer() {
        return aliyunOrderedProducer;
    }

    public void setAliyunOrderedProducer(final OrderProducer aliyunOrderedProducer) {
        this.aliyunOrderedProducer = aliyunOrderedProducer;
    }

    /**
     * Replacing the mapper changes the JSON form of every later non-String payload.
     */
    public void setObjectMapper(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * The name is resolved with Charset.forName on each send, so an unknown name makes each send
     * fail rather than failing here.
     */
    public void setCharset(final String charset) {
        this.charset = charset;
    }

    public void setEnvironmentPrefix(final String environmentPrefix) {
        this.environmentPrefix = environmentPrefix;
    }
}
