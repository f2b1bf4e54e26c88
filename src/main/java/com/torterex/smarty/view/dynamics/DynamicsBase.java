package com.torterex.smarty.view.dynamics;

/**
 * Base of a one-dimensional motion model: subclasses advance the position and velocity in
 * onUpdate.
 */
public abstract class DynamicsBase {

    protected float mPosition;
    protected float mVelocity;

    /**
     * @param dt time step in milliseconds
     */
    protected abstract void onUpdate(int dt);
}
