/*
 * Declares no members, so implementing it only marks a type as an IPuller.
 */
package com.renmera.store.ui;

public interface IPuller {
}
