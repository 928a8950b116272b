package com.apptimize;

import java.lang.reflect.Method;

/**
 * Gives the value a hooked call returns in place of the original one.
 */
interface MethodReplacement {
    Object replace(Method method, Object receiver, Object originalReturn);
}
