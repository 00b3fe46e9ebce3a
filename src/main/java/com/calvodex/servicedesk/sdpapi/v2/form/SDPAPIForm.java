package com.calvodex.servicedesk.sdpapi.v2.form;

/**
 * The input of a call of the older (v2) API, as the approval checks receive it.
 */
public class SDPAPIForm {
}
