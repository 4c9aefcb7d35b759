/*
 * GET_RECEPTION_CHANNEL_ACTIVE query, not tied to a channel, yielding an Integer result.
 */
package fr.m2m.bart.actions;

public class ActionGetReceptionChannelActive extends ActionBaseGet<Integer>{

    public ActionGetReceptionChannelActive() {
        super(EActionType.GET_RECEPTION_CHANNEL_ACTIVE);
    }
    
}
