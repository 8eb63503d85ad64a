/*
 * Declares an empty interface with no methods, so implementing it only marks a type.
 */
package com.pelvorio.comm.session.connection;

public interface IUploader {}
