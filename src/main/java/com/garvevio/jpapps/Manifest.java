/*
 * Exposes the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.garvevio.jpapps;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garvevio.jpapps.permission.C2D_MESSAGE";
    }
}
