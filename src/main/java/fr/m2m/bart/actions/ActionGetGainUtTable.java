/*
 * GET_UT_GAIN_TABLE query for one channel index; its Float[] result is null until setResult.
 */
package fr.m2m.bart.actions;

public class ActionGetGainUtTable extends ActionBaseChannelGet<Float[]> {

    public ActionGetGainUtTable(final int channelIdx) {
        super(EActionType.GET_UT_GAIN_TABLE, channelIdx);
    }
    
    
}
