// Stand-in for the activation platform's workflow context (the platform is not part of this project):
// it prints each log message with its level and hands out the etc folder it was given.
package com.hp.ov.activator.mwfm.component;

public class WFContext {
    private final String mwfmEtc;

    public WFContext(String mwfmEtc) {
        this.mwfmEtc = mwfmEtc;
    }

    public String getMwfmEtc() {
        return mwfmEtc;
    }

    public void logDebug(String message) {
        log("DEBUG", message);
    }

    public void logDebug2(String message) {
        log("DEBUG2", message);
    }

    public void logInfo(String message) {
        log("INFO", message);
    }

    public void logWarning(String message) {
        log("WARNING", message);
    }

    private void log(String level, String message) {
        System.err.println("[" + level + "] " + message);
    }
}
