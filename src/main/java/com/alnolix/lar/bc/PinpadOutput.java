/*
 * Holds one immutable result from a pinpad operation: the command it answers, an int status from
 * the Pinpad PP_ codes, and an output string. There are no setters, so values are fixed at
 * construction. The three-letter constants name the command; APOSEventController, for example,
 * reports card events as CKE and card removal as RMC.
 */
package com.alnolix.lar.bc;

public class PinpadOutput
{
    public static final String GPN = "GPN";
    public static final String CKE = "CKE";
    public static final String FNC = "FNC";
    public static final String OPN = "OPN";
    public static final String CLO = "CLO";
    public static final String TLI = "TLI";
    public static final String TLR = "TLR";
    public static final String TLE = "TLE";
    public static final String GDU = "GDU";
    public static final String GIN = "GIN";
    public static final String ENB = "ENB";
    public static final String DWK = "DWK";
    public static final String GOC = "GOC";
    public static final String GTS = "GTS";
    public static final String RMC = "RMC";
    public static final String GCR = "GCR";

    private String command;
    private int resultCode;
    private String output;

    /**
     * Sets output to the empty string rather than null, so getOutput is safe to use on status-only
     * results such as errors.
     */
    public PinpadOutput(String command, int resultCode)
    {
        this(command, "", resultCode);
    }

    public PinpadOutput(String command, String output, int resultCode)
    {
        this.command = command;
        this.resultCode = resultCode;
        this.output = output;
    }

    public String getCommand()
    {
        return this.command;
    }

    public int getResultCode()
    {
        return this.resultCode;
    }

    public String getOutput()
    {
        return this.output;
    }
}
