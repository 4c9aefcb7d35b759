package fr.m2m.bart.actions;

/**
 * An action without parameter and without return.
 */
public abstract class ActionBaseVoid extends ActionBase<Void, Void> {

    public ActionBaseVoid(final EActionType type) {
        super(type, null);
    }
    
    /**
     * Always throws: a void action has no result, and its parameter is null.
     */
    @Override
    public Void getResult() {
        throw new UnsupportedOperationException();
    }
}
