package com.ixnenex.droidutils.api.mdrscommons;

import java.util.List;

/**
 * One set of setup instructions: the URLs of its pages, in order.
 */
public class MDRSSetupInstruction {
    private List<String> stepUrls;

    public List<String> getStepUrls() {
        return stepUrls;
    }
}
