package com.calnotor.rocketmq.spring.starter.autoconfigure;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.calnotor.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import com.calnotor.rocketmq.spring.starter.core.DefaultRocketMQListenerContainer;
import com.calnotor.rocketmq.spring.starter.core.RocketMQListener;
import com.calnotor.rocketmq.spring.starter.core.RocketMQTemplate;

import java.util.Properties;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Creates the producers and the RocketMQTemplate from aliyun.rocketmq.*, and a listener container for
 * each RocketMQListener bean annotated with {@link RocketMQMessageListener}.
 **/
@Configuration
public class RocketMQAutoConfiguration {

    /**
     * The ONS client's properties; keys are PropertyKeyConst names, e.g. aliyun.rocketmq.NAMESRV_ADDR.
     */
    @Bean
    @ConfigurationProperties(prefix = "aliyun.rocketmq")
    public Properties aliyunRocketMQProperties() {
        return new Properties();
    }

    @Bean
    public RocketMQTemplate rocketMQTemplate() {
        RocketMQTemplate rocketMQTemplate = new RocketMQTemplate();
        // Inside a @Configuration class this call returns the bound properties bean, not a new
        // empty Properties.
        rocketMQTemplate.setAliyunProducer(ONSFactory.createProducer(aliyunRocketMQProperties()));
        rocketMQTemplate.setAliyunOrderedProducer(ONSFactory.createOrderProducer(aliyunRocketMQProperties()));
        return rocketMQTemplate;
    }

    /**
     * Registers the containers as beans, so that the context starts them now and destroys them when
     * it closes.
     */
    @Bean
    public SmartInitializingSingleton rocketMQListenerContainers(GenericApplicationContext applicationContext) {
        // Runs once all singletons exist, so every annotated listener bean is found.
        return () -> applicationContext.getBeansWithAnnotation(RocketMQMessageListener.class).forEach((name, bean) -> {
            DefaultRocketMQListenerContainer container = new DefaultRocketMQListenerContainer(aliyunRocketMQProperties(),
                    applicationContext.findAnnotationOnBean(name, RocketMQMessageListener.class));
            // An annotated bean that is not a RocketMQListener fails here with ClassCastException
            // and stops startup.
            container.setupMessageListener((RocketMQListener<?>) bean);
            applicationContext.registerBean(name + "Container", DefaultRocketMQListenerContainer.class, () -> container);
            // The container is registered after singletons were pre-instantiated, so without this
            // lookup it would never be created, and its consumer never started.
            applicationContext.getBean(name + "Container");
        });
    }
}
