/*
 * Lets a store write itself to a stream, reporting failures as CheckedExceptionDecorator.
 */
package com.torterex.smarty.domain.model.fileStore;

import com.torterex.common.exception.CheckedExceptionDecorator;

import java.io.OutputStream;

public interface IFileStore {

	 void save(OutputStream out) throws CheckedExceptionDecorator;

}
