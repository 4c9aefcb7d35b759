/*
 * SET_TRANSMISSION_CHANNEL_ACTIVE action; the channel index is the Integer parameter, not
 * getChannelIndex.
 */
package fr.m2m.bart.actions;

public class ActionSetTransmissionChannelActive extends ActionBaseSet<Integer> {

    public ActionSetTransmissionChannelActive(final int channelIdx) {
        super(EActionType.SET_TRANSMISSION_CHANNEL_ACTIVE, channelIdx);
    }

}
