package com.calvodex.servicedesk.mvc;

/**
 * The form of an MVC action: a bean whose String setters are filled from the call's parameters
 * before the action runs.
 */
public class ActionForm {
}
