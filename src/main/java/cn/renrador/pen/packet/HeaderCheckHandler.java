/*
 * Routes each packet by its first byte: input not starting with 0xAA goes to the channel as
 * unframed data, while framed input continues down the handler chain.
 */
package cn.renrador.pen.packet;

import cn.renrador.pen.packet.PacketHandler;
import cn.renrador.pen.service.connection.Channel;

/**
 * <p>
 *     对包头进行检查，如果不是包头交给通道处理，</br>
 *     否则转给下一个 handler
 * </p>
 *
 */
public class HeaderCheckHandler extends PacketHandler<byte[]> {

    /**
     * @param channel {@link Channel}
     */
    public HeaderCheckHandler(Channel channel) {
        super(channel);
    }

    @Override
    public void handle(byte[] source) {
        // Precondition: source holds at least one byte.
        if (source[0] != (byte) 0xAA) { //如果不是包头，交给通道处理
            channel.onUnframedData(source);
        } else {
            if (next != null) {
                next.handle(source);
            }
        }
    }

}
