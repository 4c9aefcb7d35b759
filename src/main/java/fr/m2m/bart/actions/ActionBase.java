package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * The base class for all actions
 *
 * @param <Result>
 *            The type of the 'result' object. Some actions have a void result
 * @param <Param>
 *            The type of the 'arg' object. Some actions have no parameter.
 */
public abstract class ActionBase<Result, Param> implements IAction<Result, Param> {

    private final EActionType type;
    /**
     * Null for actions built without a parameter, such as void and channel 'get' actions; set once
     * and never changed.
     */
    private final Param parameter;

    public ActionBase(final EActionType type, final Param parameter) {
        this.type = type;
        this.parameter = parameter;
    }

    /**
     * Final, so no subclass can change the type given to the constructor.
     */
    @Override
    public final EActionType getActionType() {
        return this.type;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code null } if no parameter has been registered.
     */
    @Override
    public Param getParameter() {
        return this.parameter;
    }
}
