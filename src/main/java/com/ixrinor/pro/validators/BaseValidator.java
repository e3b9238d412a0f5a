package com.ixrinor.pro.validators;

public abstract class BaseValidator<T> {

    protected boolean highlightOnEdit = false;

    /**
     * Sets highlightOnEdit for good, so subclasses that read the flag mark errors from then on,
     * then runs the subclass check.
     */
    public boolean highlightIfNotValid() {
        this.highlightOnEdit = true;
        return checkAndHighLight();
    }

    public abstract T getValue();

    protected abstract boolean checkAndHighLight();

    public abstract void error(String error);
}
