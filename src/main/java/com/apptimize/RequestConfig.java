/*
 * Socket callbacks for the open, each text or binary message, the close and any failure.
 */
package com.apptimize;

/**
 * Receives the events of one socket connection.
 */
interface RequestConfig {

    void onOpen();

    void onText(String text);

    void onBinary(byte[] data);

    void onClose(int code, String reason);

    void onFailure(Exception err);
}
