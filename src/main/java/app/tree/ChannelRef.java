/*
 * Value object that holds a lexer channel number and, through writeTo, sets that channel on a
 * lexer. Two instances are equal when their channel numbers match. hashCode mixes the fixed action
 * type with that number, so equal instances hash alike.
 */
package app.tree;

import com.github.jknack.handlebars.internal.antlr.Lexer;
import com.github.jknack.handlebars.internal.antlr.atn.LexerActionType;
import com.github.jknack.handlebars.internal.antlr.misc.MurmurHash;

public final class ChannelRef implements Key {
    private final int channelId;

    public ChannelRef(int channelId) {
        this.channelId = channelId;
    }

    public LexerActionType getType() {
        return LexerActionType.CHANNEL;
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
        // Two values are mixed, the type ordinal and channelId, hence the count 2 passed to
        // finish.
        return MurmurHash.finish(MurmurHash.update(MurmurHash.update(MurmurHash.initialize(), getType().ordinal()), channelId), 2);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void writeTo(Lexer writer) {
        writer.setChannel(channelId);
    }

    @Override
    public String toString() {
        // For example, channel 3 prints as "channel(3)".
        return String.format("channel(%d)", channelId);
    }
}
