package fr.m2m.bart.actions;

/**
 * Get a specific value, not attached to any channel
 */
public abstract class ActionBaseGet<Result> extends ActionBase<Result, Void> {

    private Result result;

    public ActionBaseGet(final EActionType type) {
        super(type, null);
    }

    @Override
    public Result getResult() {
        return this.result;
    }

    public void setResult(final Result result) {
        this.result = result;
    }

}
