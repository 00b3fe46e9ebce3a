/*
 * Values recording which reply header threaded a mail to an existing request.
 */
package com.calvodex.servicedesk.mail.bean;

/** Why an incoming mail was threaded to an existing request. */
public enum MailThreadedReason {
    IRT_NOTIFY, REFERENCES_NOTIFY
}
