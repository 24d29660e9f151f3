package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager;

import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevStateEnum;
import com.raltafen.traffic.management.service.provider.resource.externalDev.TYBLMExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler.TYBLMInBoundHandler;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message.TKPLCResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.FixedLengthFrameDecoder;

import java.io.IOException;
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
@ConditionalOnProperty(name = "lanxin.external.tysocket",havingValue = "true")
public class TYBLMExternalDevManager implements ExternalDevManager<TYBLMExternalDev>, InitializingBean {

    @Resource
    RedisTemplate<String,ExternalDev> externalDevRedisTemplate;
    /**
     * One worker thread runs every open and status command in turn, and sendCommand is
     * synchronized, so only one reply is ever pending on the shared future. A command still
     * waiting for its reply, at most 1000 ms, delays all later ones.
     */
    private ExecutorService es = Executors.newFixedThreadPool(1);
    /**
     * One resend loop per device in use.
     */
    private ExecutorService keepRunningEs = Executors.newCachedThreadPool();
    private Bootstrap bootstrap;
    private EventLoopGroup group;
    /**
     * Ids of the devices whose open command is resent. It is written by request threads and read
     * by the resend loops on keepRunningEs. A loop stops at its next check once its device is gone.
     */
    private final Set<String> keepRunning = ConcurrentHashMap.newKeySet();
    /**
     * This is the reply slot for the command in flight. Each sendCommand replaces it before
     * writing, and getFuture exposes it.
     */
    private volatile SyncFuture<TKPLCResponse> future;
    private Logger logger = LoggerFactory.getLogger(TYBLMExternalDevManager.class);
    @Override
    public void afterPropertiesSet() {
        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .option(ChannelOption.SO_REUSEADDR,true)
                .channel(NioSocketChannel.class)
                .handler(new FixedLengthFrameDecoder(16))
                .handler(new TYBLMInBoundHandler(this));
    }

    @PreDestroy
    public void destroy() {
        es.shutdownNow();
        keepRunningEs.shutdownNow();
        group.shutdownGracefully();
    }

    @Override
    public boolean applyExternalDev(TYBLMExternalDev externalDev) {
        // A device with no Redis entry is stored as OFF here and handled as OFF.
        ExternalDevStateEnum state = getExternalDevState(externalDev);
        logger.info("External-Dev:"+externalDev.getId() +" ; state->"+state);
        // OFF sends the open command. If a reply comes within 1000 ms, the state becomes PERPARING
        // and the command is resent every 500 ms. Without a reply the device is not added to
        // keepRunning, so the submitted loop exits at once.
        switch (state){
            case OFF:
                // 1.写入指令
                // 2.等待返回
                sendOpenDoorCommand(externalDev,true);
                // 3.定时执行该任务
                keepRunningEs.submit(()->{while (keepRunning.contains(externalDev.getId())) {
                    sendOpenDoorCommand(externalDev,false);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }});
                break;
            // A matching status reply stores ON, but this call still returns false because the
            // state was read before polling. The next call returns true.
            case PERPARING:
                sendQryDoorStatusCommand(externalDev);
                break;
            default:
        }
        // This is true only when the stored state was already ON when the call began.
        return state == ExternalDevStateEnum.ON;
    }

    @Override
    public boolean releaseExternalDev(TYBLMExternalDev externalDev) {
        // 0.先置为OFF
        externalDev.setState(ExternalDevStateEnum.OFF);
        // OFF is stored first, so Redis shows OFF even if the close command never gets a reply.
        // Removing the device from keepRunning then ends its resend loop after the current pass.
        updateExternalDevState(externalDev);
        // 1.停止定时任务
        keepRunning.remove(externalDev.getId());
        // 2.发送关闭指令
        sendCloseDoorCommand(externalDev);
        return true;
    }

    /**
     * A missing key is created from the passed object with its state set to OFF, so this read can
     * also write.
     */
    public ExternalDevStateEnum getExternalDevState(TYBLMExternalDev externalDev){
        String id = externalDev.getId();
        String key = "External-Dev:" + id;
        ExternalDev redisVal = externalDevRedisTemplate.opsForValue().get(key);
        ExternalDevStateEnum ret = ExternalDevStateEnum.OFF;
        if(redisVal==null){
            externalDev.setState(ret);
            externalDevRedisTemplate.opsForValue().set(key,externalDev);
        }else{
            ret = redisVal.getState();
        }
        return ret;
    }

    /**
     * This overwrites the whole stored object, not only its state, under the same key format as
     * getExternalDevState.
     */
    private void updateExternalDevState(TYBLMExternalDev externalDev){
        String id = externalDev.getId();
        String key = "External-Dev:" + id;
        externalDevRedisTemplate.opsForValue().set(key,externalDev);
    }



    public void sendOpenDoorCommand(TYBLMExternalDev externalDev,boolean needUpdateState){
        // 先发送开门指令
        byte[] src = externalDev.getOpenOrder().getBytes();
        // The command is submitted even when the caller does not wait. The resend loop relies on
        // this, queuing one open command per pass behind the single worker.
        Future<TKPLCResponse> future = es.submit(new TKMessageCallable(externalDev.getIp(), externalDev.getPort(), src));
        if(needUpdateState) {
            TKPLCResponse response = null;
            try {
                // 1.发消息给PLC，包装指令
                response = future.get(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } finally {
                // 2.更新状态
                if (response == null) {
                    logger.warn("get response time out");
                } else {
                    logger.info(DatatypeConverter.printHexBinary(response.getData()));
                    externalDev.setState(ExternalDevStateEnum.PERPARING);
                    updateExternalDevState(externalDev);
                    // 3.启动定时器，定时器会不断实现发指令的功能
                    keepRunning.add(externalDev.getId());
                }
            }
        }
    }


    public void sendQryDoorStatusCommand(TYBLMExternalDev externalDev){
        // 先发送查询状态指令
        byte[] src = externalDev.getStatusOrder().getBytes();
        Future<TKPLCResponse> future = es.submit(new TKMessageCallable(externalDev.getIp(), externalDev.getPort(), src));
        TKPLCResponse response = null;
        try {
            // 1.发消息给PLC，包装指令
            response = future.get(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } finally {
            // 2.更新状态
            if (response == null) {
                logger.warn("get response time out");
            } else {
                logger.info(DatatypeConverter.printHexBinary(response.getData()));
                // A non-matching reply leaves the state at PERPARING, so the next apply polls
                // again.
                if(isDoorAvailable(response.getData())){
                    externalDev.setState(ExternalDevStateEnum.ON);
                    updateExternalDevState(externalDev);
                }else{
                    logger.info("External Dev:"+externalDev.getId()+" not available yet");
                }
            }
        }
    }

    private boolean isDoorAvailable(byte[] data){
        // This is a byte-for-byte comparison with a fixed reply, including the trailing carriage
        // return. Any other content or length counts as not available.
        byte[] doorAvailableCmd = "%01$RD1E00000062\r".getBytes();
        return Arrays.equals(doorAvailableCmd,data);
    }

    /**
     * This runs on the calling thread, unlike open and status, and waits as sendCommand does.
     */
    public void sendCloseDoorCommand(TYBLMExternalDev externalDev){
        // 先发送关门指令
        byte[] src = externalDev.getCloseOrder().getBytes();
        TKPLCResponse response = sendCommand(externalDev.getIp(),externalDev.getPort(),src);
        if(response==null){
            logger.warn("get response time out");
        }else{
            logger.info(DatatypeConverter.printHexBinary(response.getData()));
            externalDev.setState(ExternalDevStateEnum.OFF);
            updateExternalDevState(externalDev);
        }
    }

    /**
     * Each command opens a new connection and closes it after the reply. The wait lasts at most
     * 1000 ms; no reply or an interruption returns null.
     */
    private synchronized TKPLCResponse sendCommand(String ip,int port,byte[] data) {
        TKPLCResponse response = null;
        Channel channel = getPLCClient(ip,port);
        ByteBuf buf = Unpooled.buffer();
        buf.writeBytes(data);
        // 记录到成员变量中
        future = new SyncFuture<>();
        channel.writeAndFlush(buf).addListener(
                (ChannelFuture) -> {
                    logger.info("Write ByteBuf successful:"+ DatatypeConverter.printHexBinary(data));
                }
        );
        try {
            response = future.get(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        channel.close();
        return response;
    }


    public SyncFuture<TKPLCResponse> getFuture() {
        return future;
    }

    /**
     * The loop retries only when interrupted during connect. A failed connect is rethrown by
     * sync() and leaves the loop with that exception.
     */
    private Channel getPLCClient(String ip,int port) {
        Channel channel = null;
        while(channel==null) {
            try {
                channel = bootstrap.connect(ip,port).sync().channel();
            } catch (InterruptedException e) {
                e.printStackTrace();
                channel = null;
            }
        }
        return channel;
    }

    public static void main(String[] args)throws  IOException {


    }
    /**
     * This wraps sendCommand so that callers can bound the wait with a Future.get timeout.
     */
    private class TKMessageCallable implements Callable<TKPLCResponse> {

        private String ip;
        private int port;
        private byte[] data;

        public TKMessageCallable(String ip,int port,byte[] data) {
            this.data = data;
            this.ip = ip;
            this.port = port;
        }

        @Override
        public TKPLCResponse call() throws Exception {
            return sendCommand(ip,port,data);
        }
    }


}
