/*
 * Exposes a platform permission name as a string constant for code to reference.
 */
package com.dorrobex.A6945322793846;

public final class Manifest {
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
