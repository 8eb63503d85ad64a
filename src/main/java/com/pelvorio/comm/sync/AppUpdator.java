/*
 * Declares an empty class with no fields or methods.
 */
package com.pelvorio.comm.sync;

public class AppUpdator {
}
