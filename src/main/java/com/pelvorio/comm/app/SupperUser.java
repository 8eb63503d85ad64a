package com.pelvorio.comm.app;

import com.pelvorio.comm.utils.Param;

/**
 * Root check; the work is done by Root.is_rooted.
 */
public class SupperUser {
    public static boolean hasRooted(Param<String> path) {
        return Root.is_rooted(path);
    }
}
