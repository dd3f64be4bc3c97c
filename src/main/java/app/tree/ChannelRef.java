package app.tree;

import app.vocab.Writer2;
import hashing.HashUtils;

public final class ChannelRef implements Key {
    private final int channelId;

    public ChannelRef(int channelId) {
        this.channelId = channelId;
    }

    public ChannelType getType() {
        return ChannelType.CHANNEL;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ChannelRef)) {
            return false;
        }
        ChannelRef peer = (ChannelRef) o;
        return channelId == peer.channelId;
    }

    @Override
    public int hashCode() {
        return HashUtils.finish(HashUtils.update(HashUtils.update(HashUtils.initialize(), getType().ordinal()), channelId), 2);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void writeTo(Writer2 writer) {
        writer.setChannel(channelId);
    }

    @Override
    public String toString() {
        return String.format("channel(%d)", channelId);
    }
}
