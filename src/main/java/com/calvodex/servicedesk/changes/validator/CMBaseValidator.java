package com.calvodex.servicedesk.changes.validator;

/**
 * A stage plug-in of a change that the stage registry (ChangeODAPIUtil) holds by stage name.
 */
public interface CMBaseValidator {
}
