/*
 * Per-channel query with no parameter: its result stays null until setResult stores a value, which
 * getResult then returns unchanged.
 */
package fr.m2m.bart.actions;

/**
 * Get a specific value, pertaining to one channel
 */
public abstract class ActionBaseChannelGet<Result> extends ActionBaseChannel<Result,Void> {
    
    /**
     * Null until setResult runs.
     */
    private Result result;
    
    public ActionBaseChannelGet(final EActionType type, final int channelIdx) {
        super(type,channelIdx, null);
    }

    @Override
    public Result getResult() {
        return this.result;
    }
    
    public void setResult(final Result result) {
        this.result = result;
    }
    
}
