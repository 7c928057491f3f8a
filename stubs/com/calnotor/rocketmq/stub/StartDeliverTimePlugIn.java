package com.calnotor.rocketmq.stub;

import java.util.concurrent.CompletableFuture;

import org.apache.rocketmq.broker.plugin.AbstractPluginMessageStore;
import org.apache.rocketmq.broker.plugin.MessageStorePluginContext;
import org.apache.rocketmq.common.message.MessageExtBatch;
import org.apache.rocketmq.store.DefaultMessageStore;
import org.apache.rocketmq.store.MessageExtBrokerInner;
import org.apache.rocketmq.store.MessageStore;
import org.apache.rocketmq.store.PutMessageResult;
import org.apache.rocketmq.store.config.BrokerRole;
import org.apache.rocketmq.store.schedule.ScheduleMessageService;

/**
 * Part of the local broker stand-in: gives a message with an ONS start-deliver time the shortest
 * delay level not shorter than the time left, so the broker delivers it then, not at once.
 */
public class StartDeliverTimePlugIn extends AbstractPluginMessageStore {

    public StartDeliverTimePlugIn(MessageStorePluginContext context, MessageStore next) {
        super(context, next);
    }

    @Override
    public CompletableFuture<PutMessageResult> asyncPutMessage(MessageExtBrokerInner msg) {
        String property = msg.getProperty("__STARTDELIVERTIME");
        long now = System.currentTimeMillis();
        long startDeliverTime = property == null ? now : Long.parseLong(property);
        // Delivery comes at the next whole delay level, at most the longest one, not at the exact
        // time set as on the cloud service; batches sent through putMessages get no delay.
        if (startDeliverTime > now) {
            ScheduleMessageService schedule = ((DefaultMessageStore) next).getScheduleMessageService();
            int level = 1;
            while (level < schedule.getMaxDelayLevel()
                    && schedule.computeDeliverTimestamp(level, now) < startDeliverTime) {
                level++;
            }
            msg.setDelayTimeLevel(level);
        }
        return next.asyncPutMessage(msg);
    }

    @Override
    public PutMessageResult putMessages(MessageExtBatch messageExtBatch) {
        return next.putMessages(messageExtBatch);
    }

    @Override
    public void handleScheduleMessageService(BrokerRole brokerRole) {
        next.handleScheduleMessageService(brokerRole);
    }
}
