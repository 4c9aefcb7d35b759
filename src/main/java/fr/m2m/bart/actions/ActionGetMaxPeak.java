/*
 * GET_MAX_PEAK query for one channel; its Double[] result is null until setResult.
 */
package fr.m2m.bart.actions;

public class ActionGetMaxPeak extends ActionBaseChannelGet<Double[]>{

    public ActionGetMaxPeak(final int channelIdx) {
        super(EActionType.GET_MAX_PEAK, channelIdx);
    }
    
}
