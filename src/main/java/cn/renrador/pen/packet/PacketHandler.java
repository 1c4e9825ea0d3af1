package cn.renrador.pen.packet;

import cn.renrador.pen.service.connection.Channel;

/**
 * A link of the packet handler chain: handles a packet or passes it to the next link.
 */
public abstract class PacketHandler<T> {
    protected final Channel channel;
    protected PacketHandler<T> next;

    public PacketHandler(Channel channel) {
        this.channel = channel;
    }

    public PacketHandler<T> setNext(PacketHandler<T> next) {
        this.next = next;
        return next;
    }

    public abstract void handle(T source);
}
