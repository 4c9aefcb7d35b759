/*
 * GET_TRANSMISSION_CHANNEL_ACTIVE query, not tied to a channel, yielding an Integer result.
 */
package fr.m2m.bart.actions;

public class ActionGetTransmissionChannelActive extends ActionBaseGet<Integer> {

    public ActionGetTransmissionChannelActive() {
        super(EActionType.GET_TRANSMISSION_CHANNEL_ACTIVE);
    }
    
}
