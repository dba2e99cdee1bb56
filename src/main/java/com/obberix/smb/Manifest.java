package com.obberix.smb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Custom permission string, scoped under the app's own package name.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.obberix.smb.permission.C2D_MESSAGE";
    }

}
