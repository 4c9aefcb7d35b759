/*
 * SET_RECEPTION_DELAY for one channel: the index comes from getChannelIndex and the boxed Double
 * value is the parameter.
 */
package fr.m2m.bart.actions;

public class ActionSetReceptionDelay extends ActionBaseChannelSet<Double>{
    
    public ActionSetReceptionDelay(final int channelIdx, final double value) {
        super(EActionType.SET_RECEPTION_DELAY,channelIdx,value);
    }
    
}
