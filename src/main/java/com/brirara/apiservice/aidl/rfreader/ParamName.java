package com.brirara.apiservice.aidl.rfreader;

/**
 * The communication parameter name.
 * 
 */
public interface ParamName {
    
    /**
     * Interface constants are inlined into callers at compile time, so changing 14 needs callers
     * rebuilt.
     */
    int PARAM_EMVCONFIG = 14;
}
