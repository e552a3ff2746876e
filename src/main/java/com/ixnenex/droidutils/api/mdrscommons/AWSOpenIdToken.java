package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Result type of MDRSCommonsApi.generateAwsOpenIdToken. Nothing reads its fields.
 */
public class AWSOpenIdToken {
}
