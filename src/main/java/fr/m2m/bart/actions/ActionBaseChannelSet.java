package fr.m2m.bart.actions;

/**
 * The set updates the state of the system.
 */
public class ActionBaseChannelSet<Param> extends ActionBaseChannel<Void,Param> {
    
    public ActionBaseChannelSet(final EActionType type, final int channelIdx, final Param parameter) {
        super(type,channelIdx, parameter);
    }

    /**
     * A 'set' has no result, so reading it always throws UnsupportedOperationException.
     */
    @Override
    public final Void getResult() {
        throw new UnsupportedOperationException();
    }
    
}
