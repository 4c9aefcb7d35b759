/*
 * SET_TRANSMISSION_DELAY for one channel: the index comes from getChannelIndex and the boxed
 * Double value is the parameter.
 */
package fr.m2m.bart.actions;

public class ActionSetTransmissionDelay extends ActionBaseChannelSet<Double> {

    public ActionSetTransmissionDelay(final int channelIdx, final double value) {
        super(EActionType.SET_TRANSMISSION_DELAY, channelIdx, value);
    }

}
