/*
 * Base for actions that carry a parameter but return nothing; getResult is final and always throws
 * UnsupportedOperationException.
 */
package fr.m2m.bart.actions;

/**
 * The 'set' does not have any return.
 */
public abstract class ActionBaseSet<Param> extends ActionBase<Void,Param>{

    public ActionBaseSet(final EActionType type, final Param parameter) {
        super(type, parameter);
    }
    
    @Override
    public final Void getResult() {
        throw new UnsupportedOperationException();
    }
    
    
}
