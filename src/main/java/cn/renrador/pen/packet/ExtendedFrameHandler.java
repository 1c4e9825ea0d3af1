package cn.renrador.pen.packet;

import cn.renrador.pen.packet.PacketHandler;
import cn.renrador.pen.service.connection.Channel;

/**
 * 命令字为 0x81 的数据包，取出内容交给通道处理，其余转给下一个 handler
 */

public class ExtendedFrameHandler extends PacketHandler<byte[]> {

    /**
     * @param channel {@link Channel}
     */
    public ExtendedFrameHandler(Channel channel) {
        super(channel);
    }

    @Override
    public void handle(byte[] source) {
        //byte[0] is start of frame
        //byte[1] is command
        //byte[2] content length
        //byte[3- length+3] is content
        if (source[1] == (byte)0x81) {
            // Masking keeps the length in 0 to 255; without it 0x90 would give -112.
            int length = source[2] & 0xFF;
            // A length equal to the remaining bytes is accepted, and any trailing bytes beyond it
            // are ignored.
            if (length > source.length - 3) { //内容长度超出数据包实际长度，视为非法命令
                return;
            }
            byte[] content = new byte[length];
            System.arraycopy(source, 3, content, 0, length);
            channel.onExtendedContent(content);
        } else {
            if (next != null) {
                next.handle(source);
            }
        }
    }


}
