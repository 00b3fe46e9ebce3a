package com.calvodex.servicedesk.release.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Names the release module shares: the stage and status fields of a release, the status types that end
 * a release, and the stages that keep no stage data.
 */
public class ReleaseConstants {

    /** The fields a release template gives defaults for. */
    public static final List<String> STAGE_STATUS_FIELDS = Arrays.asList("stage", "status");

    /** The status types of a finished release (the second also names the status of a cancelled task). */
    public static final String[] COMPLETED_STATUS_TYPES = {"Success", "Cancelled", "Failed"};

    /** The status types of a release that was carried out, well or not. */
    public static final String[] COMPLETED_SUCCESS_FAILED_STATUS_TYPES = {"Success", "Failed"};

    /** The stages whose stage data (description, times) offers no notification variables. */
    public static final List<String> EXCLUDE_STAGE_DATA_FOR_STAGES = Arrays.asList("submission", "close");
}
