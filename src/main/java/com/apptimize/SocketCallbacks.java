/*
 * Forwards each socket event to the Sender it was built with.
 */
package com.apptimize;

class SocketCallbacks implements RequestConfig {
  private final Sender sender;

  SocketCallbacks(Sender sender) {
    this.sender = sender;
  }

  @Override
  public void onOpen() {
    sender.handleOpen();
  }

  @Override
  public void onText(String text) {
    sender.handleText(text);
  }

  @Override
  public void onBinary(byte[] data) {
      Sender.handleBinary(sender, data);
  }

  @Override
    public void onClose(int code, String reason) {
      // Only the reason is passed on, and the close code is dropped.
      Sender.handleClose(sender, reason);
  }

  @Override
  public void onFailure(Exception err) {
      Sender.handleFailure(sender, err);
      // Cleanup runs after failure handling, so the sender sees the error first.
      sender.cleanup();
  }
}
