/*
 * SET_RECEPTION_CHANNEL_ACTIVE action; the channel index travels as the Integer parameter, not
 * through getChannelIndex.
 */
package fr.m2m.bart.actions;

public class ActionSetReceptionChannelActive extends ActionBaseSet<Integer>{
    
    public ActionSetReceptionChannelActive(final int channelIdx) {
        super(EActionType.SET_RECEPTION_CHANNEL_ACTIVE,channelIdx);
    }
    
}
