/*
 * Two immutable maps keyed by the same locales; Map.of makes any write throw, so adding a language
 * means editing both maps.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.Map;

/**
 * The languages the approval-mail classifier has datasets for: locale to language name, and locale
 * to the i18n key of the name.
 */
public class AIConstants {

    public static final Map<String, String> MLAP_SUPPORTED_LANGUAGES = Map.of("en_US", "english");

    public static final Map<String, String> MLAP_SUPPORTED_LANGUAGES_I18N = Map.of("en_US", "zia.language.english");
}
