/*
 * SET_FIR_ENABLE action carrying a boxed, never-null Boolean parameter.
 */
package fr.m2m.bart.actions;

public class ActionSetFIREnable extends ActionBaseSet<Boolean>{
    
    public ActionSetFIREnable(final boolean enabled) {
        super(EActionType.SET_FIR_ENABLE,enabled);        
    }
    
}
