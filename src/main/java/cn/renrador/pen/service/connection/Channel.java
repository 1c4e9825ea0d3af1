package cn.renrador.pen.service.connection;

/**
 * Receiver of what the packet handlers take out of the pen's data.
 */
public interface Channel {
    void onUnframedData(byte[] data);

    void onExtendedContent(byte[] content);
}
