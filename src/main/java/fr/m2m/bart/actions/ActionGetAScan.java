/*
 * GET_ASCAN query for one channel; its Double[] result is null until setResult.
 */
package fr.m2m.bart.actions;

public class ActionGetAScan extends ActionBaseChannelGet<Double[]>{

    public ActionGetAScan(final int channelIdx) {
        super(EActionType.GET_ASCAN, channelIdx);
    }
    
}
