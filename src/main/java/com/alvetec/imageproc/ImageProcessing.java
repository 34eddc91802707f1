package com.alvetec.imageproc;

/**
 * Image processing results of a deposit.
 */
public class ImageProcessing {

    /** Outcome of the rear endorsement test; a new deposit has not been tested. */
    public enum IURearEndorsement {
        VIP_ENDORSEMENT_TEST_NOT_TESTED
    }
}
