package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager;

import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevStateEnum;
import com.raltafen.traffic.management.service.provider.resource.externalDev.TKJLMExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler.TKJLMInBoundHandler;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message.TKPLCResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "lanxin.external.tkplc", havingValue = "true")
public class TKJLMExternalDevManager implements ExternalDevManager<TKJLMExternalDev>, InitializingBean {

    @Resource
    RedisTemplate<String, ExternalDev> externalDevRedisTemplate;

    /**
     * A single worker thread runs every queued command in turn. sendCommand is also synchronized,
     * so the shared future field is only ever used for one request at a time.
     */
    private ExecutorService es = Executors.newFixedThreadPool(1);
    /**
     * These separate threads run the repeat-open loops, one per gate in use, so a loop never
     * occupies the command thread for more than one queued command at a time.
     */
    private ExecutorService keepRunningEs = Executors.newCachedThreadPool();

    private Bootstrap bootstrap;
    private EventLoopGroup group;
    /**
     * Ids of the gates whose open command is repeated.
     */
    private final Set<String> keepRunning = ConcurrentHashMap.newKeySet();
    private volatile SyncFuture<TKPLCResponse> future;
    private Logger logger= LoggerFactory.getLogger(TKJLMExternalDevManager.class);

    @Override
    public void afterPropertiesSet() {
        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        // Frames are passed on whole, header included, as isDoorAvailable compares them.
        bootstrap.group(group)
                .option(ChannelOption.SO_REUSEADDR, true)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) {
                        socketChannel.pipeline()
                                .addLast(new LengthFieldBasedFrameDecoder(1024, 4, 2, 0, 0))
                                .addLast(new TKJLMInBoundHandler(TKJLMExternalDevManager.this));
                    }
                });
    }

    @PreDestroy
    public void destroy() {
        es.shutdownNow();
        keepRunningEs.shutdownNow();
        group.shutdownGracefully();
    }

    /**
     * 应用设备，开闸
     * @param dev
     * @return
     */
    @Override
    public boolean applyExternalDev(TKJLMExternalDev dev) {
        ExternalDevStateEnum state = getExternalDevState(dev);
        logger.info("External-Dev:"+ dev.getId() + " ; state->" + state);
        /**
         * 如果off，则发送开闸命令；如果preparing，则查询状态
         */
        switch (state) {
            case OFF:
                sendOpenDoorCommand(dev, true);
                // The loop only runs while keepRunning holds this gate. The gate is added only after
                // the first open command got a response within 1000 ms. If that first command timed
                // out, the loop exits at once, unless an earlier application left the gate there.
                keepRunningEs.submit(()->{
                    /**
                     * 当且且仅当 keepRunning为true的时候，向闸机发送开闸指令
                     * 释放设备的时候要终止keepRunning
                     */
                    while (keepRunning.contains(dev.getId())) {
                        // False means the result is not awaited and the state is not changed. Each
                        // call queues one more command on the command thread, about every 500 ms.
                        sendOpenDoorCommand(dev, false);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case PERPARING:
                sendQryDoorStatusCommand(dev);
                break;
            default: break;
        }
        // This returns true only if the cached state was already ON when this call started. A
        // switch to ON made by the query above is reported on the next call.
        return state == ExternalDevStateEnum.ON;
    }

    /**
     * 释放设备，停止持续发送开闸命令
     * @param dev
     * @return
     */
    @Override
    public boolean releaseExternalDev(TKJLMExternalDev dev) {
        dev.setState(ExternalDevStateEnum.OFF);
        updateExternalDevState(dev);
        // Only this gate's repeat loop stops.
        keepRunning.remove(dev.getId());
        return true;
    }

    /**
     * 从redis缓存中获取状态
     * @param dev
     * @return
     */
    private ExternalDevStateEnum getExternalDevState(TKJLMExternalDev dev) {
        String id = dev.getId();
        // This uses the same key format as updateExternalDevState. For example, id "7" gives the
        // key "External-Dev:7".
        String key = "External-Dev:" + id;
        ExternalDev redisVal = externalDevRedisTemplate.opsForValue().get(key);
        ExternalDevStateEnum ret = ExternalDevStateEnum.OFF;
        // If there is no cached entry, the device is stored as OFF, so the next call reads OFF
        // from the cache instead of null.
        if (redisVal == null) {
            dev.setState(ret);
            externalDevRedisTemplate.opsForValue().set(key, dev);
        } else {
            ret = redisVal.getState();
        }
        return ret;
    }

    /**
     * 更新设备状态
     * @param dev
     */
    private void updateExternalDevState(TKJLMExternalDev dev) {
        String id = dev.getId();
        String key = "External-Dev:" + id;
        externalDevRedisTemplate.opsForValue().set(key, dev);
    }

    /**
     * 发送开闸命令，如果是重新申请一个设备或则仍在使用的设备，需修改设备状态
     * @param dev
     * @param needUpdateState
     */
    private void sendOpenDoorCommand(TKJLMExternalDev dev, boolean needUpdateState) {
        byte[] src = new byte[] {0x10, (byte)0x9A, 0x00, 0x00, 0x00, 0x08, 0x01, 0x0F, 0x00, 0x14, 0x00, 0x01, 0x01, 0x01};
        Future<TKPLCResponse> future = es.submit(new TKMessageCallable(dev.getIp(), dev.getPort(), src));
        TKPLCResponse response = null;
        if (needUpdateState) {
            try {
                // The caller waits at most 1000 ms. On timeout the queued task is not cancelled
                // and still runs on the command thread.
                response = future.get(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } finally {
                if (response == null) {
                    logger.warn("get response time out");
                } else {
                    logger.info(DatatypeConverter.printHexBinary(response.getData()));
                    // Any non-null response moves the device to PERPARING. The response bytes are
                    // logged but not checked.
                    dev.setState(ExternalDevStateEnum.PERPARING);
                    updateExternalDevState(dev);
                    keepRunning.add(dev.getId());
                }
            }
        }
    }

    /**
     * 发送查询命令，设备可用时将状态改为ON
     * @param dev
     */
    private void sendQryDoorStatusCommand(TKJLMExternalDev dev) {
        byte[] src = new byte[] {0x10, (byte)0x9A, 0x00, 0x00, 0x00, 0x06, 0x01, 0x01, 0x60, 0x01, 0x00, 0x01};
        Future<TKPLCResponse> future = es.submit(new TKMessageCallable(dev.getIp(), dev.getPort(), src));
        TKPLCResponse response = null;
        try {
            response = future.get(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } finally {
            if (response == null) {
                logger.warn("get response time out");
            } else {
                logger.info(DatatypeConverter.printHexBinary(response.getData()));
                if (isDoorAvailable(response.getData())) {
                    dev.setState(ExternalDevStateEnum.ON);
                    updateExternalDevState(dev);
                } else {
                    logger.info("External Dev:" + dev.getId() + " not available yet");
                }
            }
        }
    }

    /**
     * 是否准备好了接收开闸命令
     * @param data
     * @return
     */
    private boolean isDoorAvailable(byte[] data) {
        byte[] doorAvailableCmd = new byte[] {0x10, (byte)0x9A, 0x00, 0x00, 0x00, 0x04, 0x01, 0x01, 0x01, 0x01};
        // The whole response must match byte for byte. A different length or any differing byte
        // counts as not available.
        return Arrays.equals(doorAvailableCmd, data);
    }

    /**
     * 发送关闸命令，当需要关闸时
     * @param dev config
     */
    private void sendCloseDoorCommand(TKJLMExternalDev dev) {
        byte[] src = new byte[] {0x10, (byte)0x9A, 0x00, 0x00, 0x00, 0x08, 0x01, 0x0F, 0x00, 0x15, 0x00, 0x01, 0x01, 0x01};
        // This runs on the caller's thread and waits as sendCommand does, at most 1000 ms.
        TKPLCResponse response = sendCommand(dev.getIp(), dev.getPort(), src);
        if (response == null) {
            logger.warn("get response time out");
        } else {
            logger.info(DatatypeConverter.printHexBinary(response.getData()));
            dev.setState(ExternalDevStateEnum.OFF);
            updateExternalDevState(dev);
        }
    }

    /**
     * 发送组装好的命令
     *
     * @param ip config
     * @param port config
     * @param data 需要发送的命令
     * @return
     */
    private synchronized TKPLCResponse sendCommand(String ip, int port, byte[] data) {
        TKPLCResponse response = null;
        Channel channel = getPLCClient(ip, port);
        ByteBuf buf = Unpooled.buffer();
        buf.writeBytes(data);
        // The inbound handler completes this instance through getFuture(). Each command replaces
        // the field with a new one before writing.
        future = new SyncFuture<>();
        channel.writeAndFlush(buf).addListener(channelFuture -> {
            logger.info("Write ByteBuf successful:" + DatatypeConverter.printHexBinary(data));
        });
        try {
            // This waits at most 1000 ms. Without a reply, or if interrupted, it returns null and
            // the channel is still closed.
            response = future.get(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Each command opens and closes its own connection.
        channel.close();
        return response;
    }

    /**
     * 消息处理（Handler）在获取到同步结果后往这个FUTURE里面put
     * @return
     */
    public SyncFuture<TKPLCResponse> getFuture() {
        return future;
    }

    /**
     * 获取客户端连接
     *
     * @param ip
     * @param port
     * @return
     */
    private Channel getPLCClient(String ip, int port) {
        Channel channel = null;
        // The loop retries only when interrupted. Other connect failures are rethrown by sync()
        // and end the command.
        while (channel == null) {
            try {
                channel = bootstrap.connect(ip, port).sync().channel();
            } catch (InterruptedException e) {
                e.printStackTrace();
                channel = null;
            }
        }
        return channel;
    }

    /**
     * This wraps sendCommand so it runs on the command thread and callers can bound their wait
     * with Future.get.
     */
    private class TKMessageCallable implements Callable<TKPLCResponse> {
        private String ip;
        private int port;
        private byte[] data;

        public TKMessageCallable(String ip, int port, byte[] data) {
            this.data = data;
            this.ip = ip;
            this.port = port;
        }

        @Override
        public TKPLCResponse call() throws Exception {
            return sendCommand(ip, port, data);
        }
    }
}
