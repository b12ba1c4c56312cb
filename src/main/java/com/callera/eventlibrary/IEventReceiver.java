package com.callera.eventlibrary;

/**
 * A receiver on the mail bus. It gets the mails whose address is its own class name.
 */
public interface IEventReceiver {
    void MailBox(EventMail mail);
}
