/*
 * Runs the starter end to end: a broker is started in-process, Spring Boot brings up the
 * auto-configuration with six annotated listeners, and each test sends through the shared
 * RocketMQTemplate and reads what arrives from the listener beans' queues. The context and
 * template are static, so all tests share one set of producers and consumers. A message a test
 * leaves unread stays in its listener's queue for the next test on that topic. The broker must be
 * up before the context starts, because the containers subscribe and start while the context
 * refreshes, and the shutdown test is ordered last since it closes the shared context.
 */
package com.calnotor.rocketmq.spring.starter.autoconfigure;

import com.aliyun.openservices.ons.api.*;
import com.calnotor.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import com.calnotor.rocketmq.spring.starter.core.*;
import com.calnotor.rocketmq.spring.starter.enums.ConsumeMode;
import com.calnotor.rocketmq.stub.LocalBroker;

import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.messaging.MessagingException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job of the starter through the auto-configuration, against the local broker stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RocketMQAutoConfigurationTest {

    private static ConfigurableApplicationContext context;

    private static RocketMQTemplate template;

    @BeforeAll
    static void start() throws Exception {
        // Port 9876 is the name server address the client properties hold, as
        // prepareStartGetsTheConsumerPropertiesBeforeStart asserts.
        LocalBroker.start(9876);
        LocalBroker.createTopics("text", "json", "delayed", "ordered", "batch", "retry", "prepared");
        context = SpringApplication.run(TestApplication.class);
        template = context.getBean(RocketMQTemplate.class);
    }

    @AfterAll
    static void stop() {
        // The last test has already closed the context; closing it again does nothing.
        context.close();
        LocalBroker.stop();
    }

    /**
     * Takes the next message recorded by that listener bean, waiting up to 20 seconds. It gives
     * null when nothing arrives, which then fails the caller's assertion.
     */
    private static Object next(Class<? extends Recorder<?>> listener) throws InterruptedException {
        return context.getBean(listener).received.poll(20, TimeUnit.SECONDS);
    }

    @Test
    void syncSendDeliversTextJsonUserPropertiesAndStartDeliverTime() throws Exception {
        // Non-ASCII text checks that the body round-trips as UTF-8.
        assertNotNull(template.syncSend("text", "TagA", "你好").getMessageId());
        assertEquals("你好", next(TextListener.class));
        Item item = new Item();
        item.amount = 3;
        // ItemListener's container parses the body as JSON into Item, its type argument, so amount
        // arrives as 3.
        template.syncSend("json", "tag", "key-1", item);
        assertEquals(3, ((Item) next(ItemListener.class)).amount);

        // No annotated listener covers the delayed topic, so the test builds a plain ONS consumer
        // under its own group from a copy of the shared properties.
        Properties properties = new Properties();
        properties.putAll(context.getBean("aliyunRocketMQProperties", Properties.class));
        properties.setProperty(PropertyKeyConst.GROUP_ID, "GID_plain");
        Consumer consumer = ONSFactory.createConsumer(properties);
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        consumer.subscribe("delayed", "*", (message, consumeContext) -> {
            received.add(message);
            return Action.CommitMessage;
        });
        consumer.start();
        // The broker turns this into a delay level. Of its 1 s to 5 s levels, the first that
        // reaches the time is the 5 s level, so delivery comes at least 5 seconds later, as
        // asserted below.
        long startDeliverTime = System.currentTimeMillis() + 5000;
        SendResult result = template.syncSend("delayed", "tag", "key-2", "later",
                Collections.singletonMap("color", "red"), startDeliverTime);
        Message message = received.poll(20, TimeUnit.SECONDS);
        assertTrue(System.currentTimeMillis() >= startDeliverTime);
        assertEquals(result.getMessageId(), message.getMsgID());
        assertEquals("red", message.getUserProperties("color"));
        consumer.shutdown();
    }

    @Test
    void syncSendRejectsMissingTopicOrPayloadAndWrapsProducerFailure() {
        // A null topic or payload is rejected with IllegalArgumentException; a topic name the
        // producer cannot send to surfaces as MessagingException.
        assertThrows(IllegalArgumentException.class, () -> template.syncSend(null, "tag", "x"));
        assertThrows(IllegalArgumentException.class, () -> template.syncSend("text", "tag", null));
        assertThrows(MessagingException.class, () -> template.syncSend("no such topic!", "tag", "x"));
    }

    @Test
    void syncOrderedSendKeepsOrderPerShardingKey() throws Exception {
        // Interleaves two sequences: the a messages share the sharding key shard-a, and the b
        // messages use the overload without one. The test expects each sequence back in its own
        // order.
        for (int i = 0; i < 10; i++) {
            template.syncOrderedSend("ordered", "tag", "shard-a", "a" + i);
            template.syncOrderedSend("ordered", "tag", "b" + i);
        }
        List<Object> a = new ArrayList<>();
        List<Object> b = new ArrayList<>();
        // The 20 arrivals are split by first letter before order is checked.
        for (int i = 0; i < 20; i++) {
            Object message = next(OrderedListener.class);
            (message.toString().startsWith("a") ? a : b).add(message);
        }
        for (int i = 0; i < 10; i++) {
            assertEquals("a" + i, a.get(i));
            assertEquals("b" + i, b.get(i));
        }
    }

    @Test
    void asyncSendCallsBackAndDelivers() throws Exception {
        CompletableFuture<SendResult> future = new CompletableFuture<>();
        template.asyncSend("text", "TagB", "async", new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                future.complete(sendResult);
            }

            @Override
            public void onException(OnExceptionContext exceptionContext) {
                future.completeExceptionally(exceptionContext.getException());
            }
        });
        assertNotNull(future.get(10, TimeUnit.SECONDS).getMessageId());
        assertEquals("async", next(TextListener.class));
    }

    @Test
    void sendOneWayDelivers() throws Exception {
        template.sendOneWay("text", "TagA", "one-way");
        assertEquals("one-way", next(TextListener.class));
    }

    @Test
    void listenersGetSelectedTagsBatchesAndRetries() throws Exception {
        // TagC is outside TextListener's TagA||TagB, so only the second message arrives and the
        // 2-second poll must find nothing more.
        template.syncSend("text", "TagC", "not selected");
        template.syncSend("text", "TagA", "selected");
        assertEquals("selected", next(TextListener.class));
        assertNull(context.getBean(TextListener.class).received.poll(2, TimeUnit.SECONDS));

        // A set, because the three batch messages may arrive in any order.
        Set<Object> batch = new HashSet<>(Arrays.asList("b1", "b2", "b3"));
        for (Object payload : batch) {
            template.syncSend("batch", "tag", payload);
        }
        assertEquals(batch, new HashSet<>(Arrays.asList(next(BatchListener.class), next(BatchListener.class),
                next(BatchListener.class))));

        // FailingOnceListener throws on the first delivery, the container answers ReconsumeLater,
        // and the message comes back; the 60-second wait covers the redelivery delay.
        template.syncSend("retry", "tag", "again");
        assertEquals("again", context.getBean(FailingOnceListener.class).received.poll(60, TimeUnit.SECONDS));
    }

    @Test
    void prepareStartGetsTheConsumerPropertiesBeforeStart() throws Exception {
        template.syncSend("prepared", "tag", "ready");
        assertEquals("ready", next(PreparedListener.class));
        // The copy taken inside prepareStart shows GROUP_ID from the annotation and NAMESRV_ADDR
        // from the shared properties. The group the broker knows, though, is the one prepareStart
        // set, which shows the change reached the consumer.
        Properties prepared = context.getBean(PreparedListener.class).prepared.get(0);
        assertEquals(1, context.getBean(PreparedListener.class).prepared.size());
        assertEquals("GID_prepared", prepared.getProperty(PropertyKeyConst.GROUP_ID));
        assertEquals("127.0.0.1:9876", prepared.getProperty(PropertyKeyConst.NAMESRV_ADDR));
        assertNotNull(LocalBroker.getBroker().getConsumerManager().getConsumerGroupInfo("GID_prepared_changed"));
    }

    /**
     * Unannotated tests get OrderAnnotation's default order, which is below Integer.MAX_VALUE, so
     * this one runs last.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void closingTheContextShutsDownProducersAndConsumers() {
        context.close();
        assertTrue(template.getAliyunProducer().isClosed());
        assertTrue(template.getAliyunOrderedProducer().isClosed());
        // GID_prepared_changed rather than GID_prepared, since that is the group the container
        // really used; GID_plain was already shut down in the first test.
        for (String group : Arrays.asList("GID_text", "GID_json", "GID_ordered", "GID_batch", "GID_retry",
                "GID_prepared_changed")) {
            assertNull(LocalBroker.getBroker().getConsumerManager().getConsumerGroupInfo(group), group);
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({TextListener.class, ItemListener.class, OrderedListener.class, BatchListener.class,
            FailingOnceListener.class, PreparedListener.class})
    static class TestApplication {
    }

    /**
     * The container resolves T from each subclass's type argument. The blocking queue takes adds
     * from consumer threads while the test thread polls it.
     */
    static class Recorder<T> implements RocketMQListener<T> {

        final BlockingQueue<T> received = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(T message) {
            received.add(message);
        }
    }

    @RocketMQMessageListener(topic = "text", consumerGroup = "GID_text", selectorExpression = "TagA||TagB")
    static class TextListener extends Recorder<String> {
    }

    @RocketMQMessageListener(topic = "json", consumerGroup = "GID_json")
    static class ItemListener extends Recorder<Item> {
    }

    @RocketMQMessageListener(topic = "ordered", consumerGroup = "GID_ordered", consumeMode = ConsumeMode.ORDERLY)
    static class OrderedListener extends Recorder<String> {
    }

    @RocketMQMessageListener(topic = "batch", consumerGroup = "GID_batch", consumeMode = ConsumeMode.BATCH)
    static class BatchListener extends Recorder<String> {
    }

    @RocketMQMessageListener(topic = "retry", consumerGroup = "GID_retry")
    static class FailingOnceListener extends Recorder<String> {

        /**
         * Set on the first call, which throws; every later call records the message.
         */
        boolean failed;

        @Override
        public void onMessage(String message) {
            if (!failed) {
                failed = true;
                throw new IllegalStateException("first delivery fails");
            }
            super.onMessage(message);
        }
    }

    @RocketMQMessageListener(topic = "prepared", consumerGroup = "GID_prepared")
    static class PreparedListener extends Recorder<String> implements AliyunRocketMQPushConsumerLifecycleListener {

        /**
         * Each entry is a clone taken before the GROUP_ID change, so it shows exactly what the
         * container passed in.
         */
        final List<Properties> prepared = new ArrayList<>();

        @Override
        public void prepareStart(Properties consumerProperties) {
            prepared.add((Properties) consumerProperties.clone());
            consumerProperties.setProperty(PropertyKeyConst.GROUP_ID, "GID_prepared_changed");
        }
    }

    static class Item {

        /**
         * Public so that Jackson can read and write it without accessors.
         */
        public int amount;
    }
}
