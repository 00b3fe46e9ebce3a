package com.calvodex.servicedesk.mvc;

/**
 * The form bean of an MVC action. The actions of actions.xml take no form, so they are handed null.
 */
public class ActionForm {
}
