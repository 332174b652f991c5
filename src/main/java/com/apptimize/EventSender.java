package com.apptimize;

class EventSender {
    public String lastEventName;
    final EventLogger2 owner;

    private EventSender(EventLogger2 eventLogger2) {
        owner = eventLogger2;
        lastEventName = null;
    }

    public void send(final String eventName, final String hashSalt) {
        if (eventName == null) {
            return;
        }
        lastEventName = eventName;
        String hashedSalt;
        if ("".equals(hashSalt)) {
            hashedSalt = "";
        } else {
            hashedSalt = HashHelper.hash(hashSalt);
        }
        owner.submit(ErrorCode.EVENT_SENT, new SendEventTask(this, eventName, hashedSalt));
    }
}
