package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IActionChannel;

/**
 * All actions are attached to ONE channel, specified by the field {@link #channelIdx}
 * @param <Result> The type of the 'result' object. Some actions have a void result
 * @param <Param>  The type of the 'arg' object. Some actions have no parameter.
 */
public abstract class ActionBaseChannel<Result,Param> extends ActionBase<Result, Param> implements IActionChannel<Result, Param>{
    
    /**
     * Index of the one channel this action applies to; fixed at construction and not range-checked
     * here.
     */
    private final int channelIdx;

    
    /**
     * The parameter may be null, as channel 'get' actions pass none.
     */
    public ActionBaseChannel(final EActionType type, final int channelIdx, final Param parameter) {
        super(type, parameter);
        this.channelIdx = channelIdx;
    }

    @Override
    public final int getChannelIndex() {
        return this.channelIdx;
    }
    
}
