/*
 * GET_SYSTEM_STATUS query, with no channel index or parameter, yielding a Boolean.
 */
package fr.m2m.bart.actions;

public class ActionGetSystemStatus extends ActionBaseGet<Boolean>{

    public ActionGetSystemStatus() {
        super(EActionType.GET_SYSTEM_STATUS);
    }
    
}
