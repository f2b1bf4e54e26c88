/*
 * Receives progress, as bytes read, and a cancel signal while a request body is written.
 */
package com.torterex.smarty.service.upload;

public interface IRequestBodyCallbacks {
    void bytesRead(int bytesRead);
    void cancel();
}
