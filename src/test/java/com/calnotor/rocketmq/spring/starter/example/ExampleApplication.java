/*
 * Once the context is up, sends every command-line argument synchronously to example-topic with
 * tag example and logs each send result. ExampleListener, started in the same process by the
 * auto-configuration, consumes that topic in group GID_example_consumer and logs what it gets.
 */
package com.calnotor.rocketmq.spring.starter.example;

import com.calnotor.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import com.calnotor.rocketmq.spring.starter.core.RocketMQListener;
import com.calnotor.rocketmq.spring.starter.core.RocketMQTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Example: sends each argument to example-topic; its listener logs what it receives.
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public ApplicationRunner sender(RocketMQTemplate rocketMQTemplate) {
        return args -> {
            // getSourceArgs gives the raw arguments, including options such as --x=y, and each one
            // is sent as its own message.
            for (String arg : args.getSourceArgs()) {
                log.info("发送结果: {}", rocketMQTemplate.syncSend("example-topic", "example", arg));
            }
        };
    }

    @Component
    @RocketMQMessageListener(topic = "example-topic", consumerGroup = "GID_example_consumer")
    public static class ExampleListener implements RocketMQListener<String> {

        @Override
        public void onMessage(String message) {
            log.info("收到消息: {}", message);
        }
    }
}
