package com.calnotor.rocketmq.stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Stand-in for Alibaba Cloud's message queue service, which can't be had here: a real Apache RocketMQ
 * name server and broker started in-process on 127.0.0.1, with their store in a new folder under
 * target/ and topics created on first use. The ONS client talks to it as to the cloud service.
 */
public final class LocalBroker {

    private static NamesrvController namesrv;

    private static BrokerController broker;

    /**
     * Runs the stand-in, name server on 127.0.0.1:9876, until stopped.
     */
    public static void main(String[] args) throws Exception {
        start(9876);
        Runtime.getRuntime().addShutdownHook(new Thread(LocalBroker::stop));
        System.out.println("Local broker stand-in running, name server 127.0.0.1:9876; stop it with Ctrl+C");
        Thread.currentThread().join();
    }

    public static synchronized void start(int namesrvPort) throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        Path home = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "broker");
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setRocketmqHome(home.toString());
        namesrvConfig.setKvConfigPath(home.resolve("kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(home.resolve("namesrv.properties").toString());
        NettyServerConfig namesrvServer = new NettyServerConfig();
        namesrvServer.setListenPort(namesrvPort);
        namesrv = new NamesrvController(namesrvConfig, namesrvServer);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setRocketmqHome(home.toString());
        brokerConfig.setNamesrvAddr("127.0.0.1:" + namesrvPort);
        brokerConfig.setBrokerIP1("127.0.0.1");
        // Topics that don't exist are created here on their first send, whereas the cloud service
        // only takes topics created beforehand.
        brokerConfig.setAutoCreateTopicEnable(true);
        brokerConfig.setMessageStorePlugIn(StartDeliverTimePlugIn.class.getName());
        NettyServerConfig brokerServer = new NettyServerConfig();
        brokerServer.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(home.resolve("store").toString());
        storeConfig.setStorePathCommitLog(home.resolve("store/commitlog").toString());
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setMessageDelayLevel("1s 2s 3s 4s 5s 6s 7s 8s 9s 10s 15s 20s 30s 1m 2m 5m 10m 30m 1h 2h");
        broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();
    }

    /**
     * Creates the topics now, as the cloud service's console does before they are used.
     */
    public static void createTopics(String... topics) {
        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic));
        }
        broker.registerBrokerAll(true, false, true);
    }

    public static synchronized void stop() {
        if (broker != null) {
            broker.shutdown();
            namesrv.shutdown();
            broker = null;
        }
    }

    public static BrokerController getBroker() {
        return broker;
    }
}
