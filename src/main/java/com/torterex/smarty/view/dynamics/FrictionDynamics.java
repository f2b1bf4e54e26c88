/*
 * Advances position and velocity over each step given in milliseconds, under a drag proportional
 * to velocity, so motion decays smoothly toward rest.
 */
package com.torterex.smarty.view.dynamics;

public class FrictionDynamics extends DynamicsBase
{
    private float mFriction;
    
    @Override
    protected void onUpdate( int dt )
    {
        float dt_s = dt / 1000.0f;
        float acceleration = calculateAcceleration();
        mPosition += mVelocity*dt_s + 0.5f*acceleration*dt_s*dt_s;
        mVelocity += acceleration*dt_s;
    }
    
    public void setFriction( float friction )
    {
        this.mFriction = friction;
    }
    
    private float calculateAcceleration()
    {
        return -mFriction * mVelocity;
    }
}
