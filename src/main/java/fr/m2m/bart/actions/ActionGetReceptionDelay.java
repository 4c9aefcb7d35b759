/*
 * GET_RECEPTION_DELAY query for one channel; its Double[] result is null until setResult.
 */
package fr.m2m.bart.actions;

public class ActionGetReceptionDelay extends ActionBaseChannelGet<Double[]>{

    public ActionGetReceptionDelay(final int channelIdx) {
        super(EActionType.GET_RECEPTION_DELAY, channelIdx);
    }
    
}
