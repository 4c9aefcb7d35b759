/*
 * GET_TRANSMISSION_DELAY query for one channel; its Double[] result is null until setResult.
 */
package fr.m2m.bart.actions;

public class ActionGetTransmissionDelay extends ActionBaseChannelGet<Double[]>{

    public ActionGetTransmissionDelay(final int channelIdx) {
        super(EActionType.GET_TRANSMISSION_DELAY, channelIdx);
    }
    
}
