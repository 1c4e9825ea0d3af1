/*
 * Guards the packet chain by dropping null input and packets under three bytes, passing everything
 * else on unchanged.
 */
package cn.renrador.pen.packet;

import cn.renrador.pen.packet.PacketHandler;
import cn.renrador.pen.service.connection.Channel;

/**
 * 长度不少于3字节的数据包交给下一个 handler 处理
 */
public class PayloadForwarder extends PacketHandler<byte[]> {
    public PayloadForwarder(Channel channel) {
        super(channel);
    }

    @Override
    public void handle(byte[] source) {
        // Three bytes cover start, command and length, which later handlers index directly.
        if (null == source || source.length < 3) { //表示长度小于3就认为是非法命令
            return;
        }
        //传给下一个 handler 处理
        if (next != null) {
            next.handle(source);
        }
    }
}
