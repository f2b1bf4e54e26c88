package com.torterex.smarty;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Uses the package.permission.C2D_MESSAGE form that restricts push message delivery.
         */
        public static final String C2D_MESSAGE="com.torterex.smarty.permission.C2D_MESSAGE";
    }
    
}
